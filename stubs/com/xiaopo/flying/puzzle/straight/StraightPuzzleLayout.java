/** Replacement for the Puzzle library's StraightPuzzleLayout, written from its callers in this app. */
package com.xiaopo.flying.puzzle.straight;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/** Areas are rectangles {left, top, right, bottom}, in view fractions. */
public class StraightPuzzleLayout implements PuzzleLayout {
    private final float[][] rects;

    public StraightPuzzleLayout(float[][] rects) {
        this.rects = rects;
    }

    @Override
    public int getAreaCount() {
        return rects.length;
    }

    @Override
    public float[] getArea(int index) {
        float[] r = rects[index];
        return new float[]{r[0], r[1], r[2], r[1], r[2], r[3], r[0], r[3]};
    }
}
