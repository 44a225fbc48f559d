package com.zenreria.zdzq.util;

import android.graphics.Bitmap;

import com.zenreria.zdzq.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pictures handed between the editors, and the sticker set. */
public class ThisUtils {
    /** Read and written back by the mosaic, sticker and text editors. */
    public static Bitmap mPictureBitmap;
    /** Read and written back by the filter and graffiti editors. */
    public static Bitmap pictureBitmap;
    /** The picture being saved by the filter and jigsaw screens. */
    public static Bitmap saveBitmap;
    /** Longest side, in px, of a picture preview. */
    public static final int SIZE = 1080;

    /** The sticker pictures (mipmap ids), a new list each call. */
    public static List<Integer> getSticker() {
        return new ArrayList<>(Arrays.asList(R.mipmap.ic_sticker1, R.mipmap.ic_sticker2,
                R.mipmap.ic_sticker3, R.mipmap.ic_sticker4, R.mipmap.ic_sticker5));
    }
}
