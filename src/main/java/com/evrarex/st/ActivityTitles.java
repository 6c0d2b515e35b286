/*
 * Looks up a screen's title by its position in a resource list of class names, building a
 * string-resource name from the class name and falling back to the app's name.
 */
package com.evrarex.st;

import android.content.Context;

final class ActivityTitles {

    /**
     * The title of the screen at index in R.array.activity_000_classes, kept as the string
     * "<class>_activity_title"; the app's name when the index is not in the list.
     */
    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        // getIdentifier gives 0 when no such string exists; for example, the class "Audio590395"
        // needs a string named "Audio590395_activity_title".
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? context.getString(id) : context.getString(R.string.app_name);
    }
}
