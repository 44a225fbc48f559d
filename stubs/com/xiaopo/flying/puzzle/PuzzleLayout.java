/** Replacement for the Puzzle library's PuzzleLayout, written from its callers in this app. */
package com.xiaopo.flying.puzzle;

/** A template: areas given as polygons in view fractions (0..1). */
public interface PuzzleLayout {
    int getAreaCount();

    /** Corners of area {@code index} as x,y pairs, in order around the area. */
    float[] getArea(int index);
}
