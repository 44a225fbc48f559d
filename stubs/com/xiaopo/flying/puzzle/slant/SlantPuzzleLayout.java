/** Replacement for the Puzzle library's SlantPuzzleLayout, written from its callers in this app. */
package com.xiaopo.flying.puzzle.slant;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/** Areas are polygons whose inner edges may be slanted. */
public class SlantPuzzleLayout implements PuzzleLayout {
    private final float[][] areas;

    public SlantPuzzleLayout(float[][] areas) {
        this.areas = areas;
    }

    @Override
    public int getAreaCount() {
        return areas.length;
    }

    @Override
    public float[] getArea(int index) {
        return areas[index];
    }
}
