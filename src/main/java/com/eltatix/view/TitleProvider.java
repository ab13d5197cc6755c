package com.eltatix.view;

import android.graphics.drawable.Drawable;

/**
 * A title provider. The view pager adapter must provide a mechanism for
 * obtaining a title of a particular page.
 */
public interface TitleProvider {

    public String getTitle(int position);
    
    public int getIconResId(int position);
    
    public Drawable getIconDrawable(int position);
    
    public int getBackgroundResId(int position);
    
    /**
     * A non-null result takes precedence over the icon drawable and the background resource id.
     */
    public Drawable getBackDrawable(int position);
    
    public int getDivider();
    
    public int getTxtBg(int position);
}
