/*
 * Each reader resolves one attribute against the context's theme through a one-entry TypedArray
 * and recycles the array straight after use. getSecondaryColor builds on getAttributeColor to
 * derive a dimmed color for controls on a themed surface.
 */
package com.NorriRix.healty.chudev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from a context's theme.
 */
public class ThemeUtils {

    /**
     * The resource an attribute of the theme points at, 0 when it is unset.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        // Index 0 is the single attribute in the requested array.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resourceId = a.getResourceId(0, 0);
        a.recycle();
        return resourceId;
    }

    /**
     * The color an attribute of the theme holds, 0 when it is unset. A color state list gives its
     * default color.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Passing this wrapper to the readers below makes them resolve against themeRes instead of the
     * context's own theme.
     */
    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The active color dimmed the way the theme dims secondary text against primary text, or to
     * half when the theme sets no secondary text color.
     */
    public static int getSecondaryColor(Context themed, int activeColor) {
        int secondary = getAttributeColor(themed, android.R.attr.textColorSecondary);
        int alpha = secondary != 0 ? Color.alpha(secondary) : 0x80;
        // A secondary color of 0 counts as unset, giving alpha 0x80. Example: with secondary alpha
        // 0xB3 (179) and opaque white, 255 * 179 / 255 = 179 gives 0xB3FFFFFF. A half-transparent
        // active color 0x80 gives 128 * 179 / 255 = 89, which is 0x59.
        return ( Color.alpha(activeColor) * alpha / 255 ) << 24 | ( activeColor & 0xFFFFFF );
    }
}
