/** Replacement for the Puzzle library's NumberStraightLayout, written from its callers in this app. */
package com.xiaopo.flying.puzzle.layout.straight;

import com.xiaopo.flying.puzzle.straight.StraightPuzzleLayout;

/**
 * Straight templates for a number of pieces. Themes: 0 columns, 1 rows, 2 one big left piece,
 * 3 one big top piece, 4 two rows (even counts from 4).
 */
public class NumberStraightLayout extends StraightPuzzleLayout {
    private final int theme;

    public NumberStraightLayout(int pieceSize, int theme) {
        super(build(pieceSize, theme));
        this.theme = theme;
    }

    public int getTheme() {
        return theme;
    }

    public static int getThemeCount(int pieceSize) {
        return pieceSize < 3 ? 2 : pieceSize % 2 == 0 ? 5 : 4;
    }

    private static float[][] build(int n, int theme) {
        float[][] r = new float[n][];
        switch (theme) {
            case 1: strips(r, 0, n, 0, 0, 1, 1, false); break;
            case 2: r[0] = new float[]{0, 0, .5f, 1}; strips(r, 1, n - 1, .5f, 0, 1, 1, false); break;
            case 3: r[0] = new float[]{0, 0, 1, .5f}; strips(r, 1, n - 1, 0, .5f, 1, 1, true); break;
            case 4: strips(r, 0, n / 2, 0, 0, 1, .5f, true); strips(r, n / 2, n / 2, 0, .5f, 1, 1, true); break;
            default: strips(r, 0, n, 0, 0, 1, 1, true);
        }
        return r;
    }

    /** Splits the rect l,t,rt,b into count columns (or rows), stored from r[from]. */
    private static void strips(float[][] r, int from, int count, float l, float t, float rt, float b, boolean columns) {
        for (int i = 0; i < count; i++) {
            float a = (float) i / count, z = (float) (i + 1) / count;
            r[from + i] = columns ? new float[]{l + (rt - l) * a, t, l + (rt - l) * z, b}
                    : new float[]{l, t + (b - t) * a, rt, t + (b - t) * z};
        }
    }
}
