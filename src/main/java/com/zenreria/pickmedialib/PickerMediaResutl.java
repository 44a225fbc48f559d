package com.zenreria.pickmedialib;

import java.util.ArrayList;

/** The picker's answer: isPicker() is false when the user backed out. */
public class PickerMediaResutl {
    public ArrayList<MediaModel> resultData;
    private final boolean picker;

    public PickerMediaResutl(boolean picker, ArrayList<MediaModel> resultData) {
        this.picker = picker;
        this.resultData = resultData;
    }

    public boolean isPicker() {
        return picker;
    }

    @SuppressWarnings("unchecked")
    public <T> T getResultData() {
        return (T) resultData;
    }
}
