/*
 * Holds the title and optional icon for one popup menu entry, and loads the icon from resources
 * only when the given resource id is zero or greater.
 */
package com.quanotra.mitube.components;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ActionBarItem {

    public Drawable mDrawable;
    public CharSequence mTitle;
    
    public ActionBarItem(Context context, CharSequence title, int iconResId) {
        mTitle = title;
        if (iconResId >= 0) {
          mDrawable = context.getResources().getDrawable(iconResId);
        }

    } // End of ActionBarItem()
    
} // End of ActionBarItem
