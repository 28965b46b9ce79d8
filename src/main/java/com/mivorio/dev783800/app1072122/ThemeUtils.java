package com.mivorio.dev783800.app1072122;

import android.content.Context;

/**
 * Values the theme and resources decide.
 */
public class ThemeUtils {

    /** Whether grid cells keep a fixed width, so the column count follows the screen width. */
    public static boolean isFixedColumnWidth(Context context) {
        return context.getResources().getBoolean(R.bool.fixed_column_width);
    }

    /** The reference grid width in pixels: the desired cell width times the desired column count. */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
