package org.litepal;

import android.content.Context;

/**
 * Stand-in for the LitePal database library: the app only initialises it and stores no records,
 * so it keeps the application context and nothing more.
 */
public class LitePal {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
