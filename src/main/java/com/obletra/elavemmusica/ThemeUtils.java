package com.obletra.elavemmusica;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from themes for the player controls.
 */
final class ThemeUtils {

    private ThemeUtils() {}

    /** The resource an attribute of the context's theme points at, or 0. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the style laid over its theme. */
    static Context themeResource(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The colour of active controls in a themed context: its primary text colour. */
    static int colorOf(Context themed) {
        return attrColor(themed, android.R.attr.textColorPrimary);
    }

    /** color half way to the themed context's primary colour, for controls that are off. */
    static int blend(Context themed, int color) {
        int background = attrColor(themed, R.attr.colorPrimary);
        return Color.argb((Color.alpha(color) + Color.alpha(background)) / 2,
                (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2,
                (Color.blue(color) + Color.blue(background)) / 2);
    }

    /** The colour an attribute of the context's theme gives (a colour list's default), or black. */
    static int attrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }
}
