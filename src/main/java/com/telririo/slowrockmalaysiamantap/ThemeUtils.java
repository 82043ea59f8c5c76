/*
 * Static helpers that read colours for the player controls from themes. getThemeResId finds the
 * toolbar theme, obtainStyle reads its text colour, and getTextColor and getInactiveColor derive
 * control colours from that value. resolveColor reads a single colour attribute of the current
 * theme.
 */
package com.telririo.slowrockmalaysiamantap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours of the player controls, taken from the activity theme and from the toolbar theme it
 * names (the toolbar_theme attribute).
 */
public final class ThemeUtils
{
    // The resource an attribute of the context's theme points to, e.g. the toolbar theme; 0 when
    // the theme does not set it.
    public static int getThemeResId(Context context, int attr)
    {
        // resolveAttribute is called with resolveRefs true, so a chain of attribute references is
        // followed to the final value before resourceId is read.
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }


    /**
     * The style values the controls take from a toolbar theme. The one they need is its text
     * colour (android:textColorPrimary, white when the theme has none), which is what is returned.
     */
    public static int obtainStyle(Context context, int themeResId)
    {
        // Only textColorPrimary is read from the given style. When themeResId is 0, the values
        // come from the context's own theme.
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
        int textColor = values.getColor(0, Color.WHITE);
        // The TypedArray goes back to the system pool here, so the colour is read before this line
        // and the array is not touched after it.
        values.recycle();
        return textColor;
    }


    /**
     * The style value from obtainStyle already is the text colour, so it is returned unchanged.
     */
    public static int getTextColor(int style)
    {
        return style;
    }


    // Shuffle and repeat while off: the active colour at half the opacity of the toolbar's text.
    public static int getInactiveColor(int style, int activeColor)
    {
        // This keeps the RGB of activeColor and sets its alpha to half of the style's alpha.
        // Example: style 0xFFFFFFFF and active 0xFF336699 give alpha 255/2 = 127, so the result is
        // 0x7F336699.
        return (activeColor & 0x00FFFFFF) | ((Color.alpha(style) / 2) << 24);
    }


    // A colour attribute of the context's theme, e.g. colorPrimary; 0 when the theme does not set it.
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // An inline colour literal, such as #RRGGBB, arrives with one of the colour types, and its
        // ARGB value sits in data.
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT))
            return value.data;
        // Any other value can only be used through its resource, for example a colour state list,
        // which ContextCompat resolves. Without a resource id the result is 0.
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
