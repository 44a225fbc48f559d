/** Replacement for the Puzzle library's NumberSlantLayout, written from its callers in this app. */
package com.xiaopo.flying.puzzle.layout.slant;

import com.xiaopo.flying.puzzle.slant.SlantPuzzleLayout;

/** Slant templates for a number of pieces. Themes: 0 columns, 1 rows, split by slanted lines. */
public class NumberSlantLayout extends SlantPuzzleLayout {
    private final int theme;

    public NumberSlantLayout(int pieceSize, int theme) {
        super(build(pieceSize, theme));
        this.theme = theme;
    }

    public int getTheme() {
        return theme;
    }

    /** Both themes work for any piece count. */
    public static int getThemeCount(int pieceSize) {
        return 2;
    }

    private static float[][] build(int n, int theme) {
        float[][] r = new float[n][];
        float s = .2f / n;
        for (int i = 0; i < n; i++) {
            // a: where line i meets the top (or left) side, b: the bottom (or right) side
            float a0 = line(i, n, s), a1 = line(i + 1, n, s), b0 = line(i, n, -s), b1 = line(i + 1, n, -s);
            r[i] = theme == 1 ? new float[]{0, a0, 1, b0, 1, b1, 0, a1}
                    : new float[]{a0, 0, a1, 0, b1, 1, b0, 1};
        }
        return r;
    }

    private static float line(int i, int n, float slant) {
        return i == 0 || i == n ? (float) i / n : (float) i / n + slant;
    }
}
