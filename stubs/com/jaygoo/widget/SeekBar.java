/** Replacement for the RangeSeekBar library's SeekBar (one thumb), written from its callers in this app. */
package com.jaygoo.widget;

public class SeekBar {
    private final RangeSeekBar owner;
    String indicatorText;

    SeekBar(RangeSeekBar owner) {
        this.owner = owner;
    }

    /** The text drawn above the thumb. */
    public void setIndicatorText(String text) {
        indicatorText = text;
        owner.invalidate();
    }
}
