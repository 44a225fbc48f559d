package com.zenreria.zdzq.ad;

public class AdConfig {
    /** The app key given to the Umeng SDK. */
    public static final String UmengId = "";
}
