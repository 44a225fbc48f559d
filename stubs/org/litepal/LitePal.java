/**
 * Stand-in for the LitePal database library: the app initialises it and stores no records, so
 * there is nothing to set up.
 */
package org.litepal;

import android.content.Context;

public class LitePal {
    public static void initialize(Context context) {
    }
}
