/*
 * Static helpers that read colors and resource ids from a context's theme, and that wrap a context
 * in another theme so views made from it use that theme.
 */
package com.evrarex.st;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    /**
     * The resource id an attribute of the context's theme points at, or 0 when it is not set.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at another attribute is followed to the
        // final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // Makes a new wrapper on each call and leaves the base context unchanged.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text color of the theme, used for the active controls.
     */
    static int getControlColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text color of the theme; the active color when the theme has none.
     */
    static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, activeColor);
        // A TypedArray must be recycled once read so it can be reused, which is why the color is
        // read first.
        a.recycle();
        return color;
    }

    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Gives 0 when the attribute is unset, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
