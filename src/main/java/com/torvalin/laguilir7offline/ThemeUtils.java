package com.torvalin.laguilir7offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Reads colours from themes and works out readable colours on top of them. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the current theme gives the attribute, or 0 when the theme sets none or
     * names no resource.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    static int getThemePrimaryColor(Context context, int theme) {
        TypedArray values = context.obtainStyledAttributes(theme, new int[]{R.attr.colorPrimary});
        // 0, which is transparent black, when the theme sets no colorPrimary.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** Dark text on a light colour, light text on a dark one, with the controls' 0xDF alpha. */
    static int getContrastColor(int color) {
        // A weighted sum on the 0 to 255 scale: pure yellow gives 0.299*255 + 0.587*255 = 226, so
        // it gets dark text.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? 0xDF000000 : 0xDFFFFFFF;
    }

    /** The colour of a mode indicator that is off: halfway between the control and the background. */
    static int getIndicatorColor(int background, int control) {
        return Color.argb(Color.alpha(control),
                (Color.red(background) + Color.red(control)) / 2,
                (Color.green(background) + Color.green(control)) / 2,
                (Color.blue(background) + Color.blue(control)) / 2);
    }
}
