/** Replacement for the Puzzle library's PuzzleUtils, written from its callers in this app. */
package com.xiaopo.flying.puzzle;

import com.xiaopo.flying.puzzle.layout.slant.NumberSlantLayout;
import com.xiaopo.flying.puzzle.layout.straight.NumberStraightLayout;

public class PuzzleUtils {
    /** type 0: slant, 1: straight; the same template the template list showed. */
    public static PuzzleLayout getPuzzleLayout(int type, int pieceSize, int themeId) {
        return type == 0 ? new NumberSlantLayout(pieceSize, themeId) : new NumberStraightLayout(pieceSize, themeId);
    }
}
