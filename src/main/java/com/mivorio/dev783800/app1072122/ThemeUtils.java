/*
 * Reads booleans, sizes, colours and resource ids from the context's resources and theme. Each
 * theme lookup obtains a one-attribute TypedArray, reads index 0 and recycles it before returning.
 */
package com.mivorio.dev783800.app1072122;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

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

    /** The colour a theme attribute gives, or 0 when the theme sets none. */
    public static int getAttrColor(Context context, int attr) {
        // A fallback of 0 is also the value of a fully transparent colour, so callers cannot tell
        // an unset attribute from a transparent one.
        return getAttrColor(context, attr, 0);
    }

    /** The resource a theme attribute refers to, or 0 when the theme sets none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // getResourceId gives 0 when the attribute is unset or holds a plain value rather than a
        // resource reference.
        int id = values.getResourceId(0, 0);
        // Recycled right after the read; the TypedArray must not be touched afterwards.
        values.recycle();
        return id;
    }

    /** The context with a theme (for example the toolbar's) laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        // The given theme is applied on top of the base context's theme, so attributes it does not
        // set still resolve from the base.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context context) {
        // Unlike getSecondaryTextColor there is no caller fallback: an unset attribute gives 0.
        return getAttrColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when the theme sets none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // getColor resolves a colour state list to its default colour and returns fallback when
        // index 0 holds no value.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
