/*
 * Base activity for tabbed title screens that holds a ViewPager, its FragmentPagerAdapter, a
 * PageIndicator and four parallel lists of tab titles, backgrounds, text backgrounds and icons,
 * all for subclasses to fill. Its overrides of the parent's hooks return fixed defaults or do
 * nothing, and getCurrentTitle maps the pager's current page to an entry of titles.
 */
package com.eltatix.ledi.base;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.eltatix.ledi.R;
import com.eltatix.view.PageIndicator;

import java.util.ArrayList;

public class BaseTitleTabActivity extends BaseTitleActivity {

    protected FragmentPagerAdapter mAdapter;
    protected ViewPager mPager;
    protected PageIndicator mIndicator;
    protected int toolbarIndex = 0;
    protected ArrayList<String> titles;

    protected ArrayList<Integer> backgrounds;
    protected ArrayList<Integer> txtBgs;
    protected ArrayList<Integer> icons;

    /**
     * The lists are created here, so subclasses can add to them during setup without null checks.
     */
    public BaseTitleTabActivity() {
        titles = new ArrayList<String>();
        backgrounds = new ArrayList<Integer>();
        icons = new ArrayList<Integer>();
        txtBgs = new ArrayList<Integer>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean restoreState(Bundle savedInstanceState) {
        return true;
    }

    @Override
    protected void initContent() {
    }


    /**
     * Subclass hook; the base returns true without touching titles or toolbarIndex.
     */
    protected boolean setTabTitlesAndIndex() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_base_title_tab;
    }

    @Override
    protected int getTitleLayout() {
        return 0;
    }

    @Override
    protected int getTitleStrId() {
        return R.string.app_name;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns null while mPager is unset. A page index past the list is clamped to the last title:
     * with 3 titles and page 5, titles.get(2) is returned. The clamp needs titles to hold at least
     * one entry whenever mPager is set.
     */
    public String getCurrentTitle() {
        String title = null;
        if (mPager != null) {
            int position = mPager.getCurrentItem();
            if (position >= 0) {
                int size = titles.size();
                if (position > size - 1) {
                    position = size - 1;
                }
                title = titles.get(position);
            }
        }

        return title;
    }
}
