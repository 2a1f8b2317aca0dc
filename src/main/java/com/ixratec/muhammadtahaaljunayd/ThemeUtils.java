/*
 * Reads values from a context's theme and names the dashboard's sections. The colour lookups share
 * attributeColor, which takes either a referenced colour resource's default colour or an inline
 * colour. resolveColor turns a miss into 0 and getSecondaryTextColor turns it into the caller's
 * fallback. createThemedContext lets the same lookups read another theme, such as the toolbar's.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens: attributes of the current theme, the text colours of a theme
 * such as the toolbar's, and the app's sections (as the dashboard lists them) by class and name.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme's window background colour (android:colorBackground), or 0 when it sets none. */
    public static int resolveWindowColor(Activity activity) {
        return resolveColor(activity, android.R.attr.colorBackground);
    }

    /** The resource an attribute of the context's theme refers to, e.g. a theme; 0 when none. */
    public static int getResourceIdForAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so value.resourceId names the
        // final resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The colour an attribute of the context's theme gives; 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        Integer color = attributeColor(context, attr);
        // 0 is also a fully transparent colour, so callers cannot tell a missing attribute from a
        // transparent one.
        return color != null ? color : 0;
    }

    /** The context with the theme applied over its own, for reading that theme's values. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour; 0 when it has none. */
    public static int getPrimaryTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryTextColor(Context themedContext, int fallback) {
        Integer color = attributeColor(themedContext, android.R.attr.textColorSecondary);
        return color != null ? color : fallback;
    }

    /**
     * The index of an app section among the dashboard's sections, from the section's class name
     * (with or without the app's package); -1 when it is none of them.
     */
    public static int getActivityIndex(Context context, String className) {
        // The text after the last dot is the simple name: com.ixratec.muhammadtahaaljunayd.Foo
        // gives Foo, and a name with no dot is used whole, since lastIndexOf returns -1.
        String name = className.substring(className.lastIndexOf('.') + 1);
        for (int i = 0; i < Dashboard_000.SECTION_CLASSES.length; i++) {
            // Matched exactly and case-sensitively against Dashboard_000.SECTION_CLASSES; the
            // first match wins.
            if (Dashboard_000.SECTION_CLASSES[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** A section's title by its index; the app's name for -1 or any other index out of range. */
    public static String getActivityName(Context context, int index) {
        // The bounds check makes -1 and any out-of-range index fall back to app_name instead of
        // throwing.
        if (index >= 0 && index < Dashboard_000.SECTION_TITLES.length) {
            return context.getString(Dashboard_000.SECTION_TITLES[index]);
        }
        return context.getString(R.string.app_name);
    }

    private static Integer attributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return null;
        }
        // A colour given as a resource, such as a selector, is read as its ColorStateList's
        // default colour.
        if (value.resourceId != 0) {
            ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
            return colors != null ? colors.getDefaultColor() : null;
        }
        // An inline colour value is used as it is; any other type, such as a dimension, counts as
        // no colour.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return null;
    }
}
