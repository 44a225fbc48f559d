/** Replacement for the MagicShow library's MagicFilterType, written from its callers in this app. */
package com.zero.magicshow.core.filter.utils;

import android.graphics.Bitmap;

/** Colour filters. Each row of a matrix gives one output channel: r, g, b weights and an offset. */
public enum MagicFilterType {
    NONE("原图", null),
    GRAYSCALE("黑白", new float[]{
            0.213f, 0.715f, 0.072f, 0,
            0.213f, 0.715f, 0.072f, 0,
            0.213f, 0.715f, 0.072f, 0}),
    SEPIA("怀旧", new float[]{
            0.393f, 0.769f, 0.189f, 0,
            0.349f, 0.686f, 0.168f, 0,
            0.272f, 0.534f, 0.131f, 0}),
    INVERT("底片", new float[]{
            -1, 0, 0, 255,
            0, -1, 0, 255,
            0, 0, -1, 255}),
    WARM("暖色", new float[]{
            1.15f, 0, 0, 10,
            0, 1.05f, 0, 0,
            0, 0, 0.85f, 0}),
    COOL("冷色", new float[]{
            0.85f, 0, 0, 0,
            0, 1.0f, 0, 0,
            0, 0, 1.15f, 10});

    private final String name;
    private final float[] m;

    MagicFilterType(String name, float[] m) {
        this.name = name;
        this.m = m;
    }

    public String getName() {
        return name;
    }

    /** A new ARGB_8888 bitmap of src through this filter (NONE: a plain copy). */
    public Bitmap filter(Bitmap src) {
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        if (m == null) return out;
        int w = out.getWidth(), h = out.getHeight();
        int[] px = new int[w * h];
        out.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            px[i] = (c & 0xFF000000) | channel(0, r, g, b) << 16 | channel(4, r, g, b) << 8 | channel(8, r, g, b);
        }
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private int channel(int row, int r, int g, int b) {
        float v = m[row] * r + m[row + 1] * g + m[row + 2] * b + m[row + 3];
        return v <= 0 ? 0 : v >= 255 ? 255 : (int) (v + 0.5f);
    }
}
