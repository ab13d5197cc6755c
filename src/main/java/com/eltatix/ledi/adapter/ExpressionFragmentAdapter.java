/*
 * Supplies one FragmentEmotion page per emotion group of a LinkedHashMap, along with the tab icons
 * that a TitleProvider-driven tab strip draws. The constructor walks the map's keys in insertion
 * order, loading each group's cover drawable into mIcons and its name into mTitles. initFragments
 * then builds the pages from the titles in that same order, so index i of icons, titles and
 * fragments refers to the same group. The page count is fixed at construction, and the tabs show
 * icons only because both title methods return an empty string.
 */
package com.eltatix.ledi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.eltatix.ledi.R;
import com.eltatix.ledi.data.Emotion;
import com.eltatix.ledi.data.EmotionType;
import com.eltatix.ledi.fragment.FragmentEmotion;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.EmotionUtil;
import com.eltatix.view.TitleProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ExpressionFragmentAdapter extends FragmentPagerAdapter implements TitleProvider {
    private final static String TAG = ExpressionFragmentAdapter.class.getSimpleName();
    /**
     * Number of emotion groups, taken from the map size at construction.
     */
    private int count = 0;
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private LinkedHashMap<EmotionType, ArrayList<Emotion>> mEmotionMap;
    private ArrayList<Drawable> mIcons;
    private ArrayList<String> mTitles;

    public ExpressionFragmentAdapter(FragmentManager fm, Context context,
            LinkedHashMap<EmotionType, ArrayList<Emotion>> emotions) {
        super(fm);
        this.count = emotions.size();
        this.mEmotionMap = emotions;
        mIcons = new ArrayList<Drawable>();
        mTitles = new ArrayList<String>();
        for (EmotionType etype : emotions.keySet()) {
            Drawable d = EmotionUtil.getLocalEmotionDrawable(context, etype.goods_id, etype.cover);
            mIcons.add(d);
            CommonUtil.debug(TAG, "etype.name = " + etype.name);
            mTitles.add(etype.name);
        }
        initFragments();
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Searches the map's keys linearly by name and returns the first match, or null if none
     * matches. Two groups with the same name therefore both resolve to the first one.
     */
    private EmotionType getEmotionType(String name) {
        EmotionType etype = null;
        for (Iterator<EmotionType> iterator = mEmotionMap.keySet().iterator(); iterator.hasNext();) {
            EmotionType type = (EmotionType) iterator.next();
            if (type.name.equals(name)) {
                etype = type;
                break;
            }
        }
        return etype;
    }

    /**
     * For each title, the matching EmotionType's emotion list becomes a page. A name with no
     * matching key adds no page.
     */
    private void initFragments() {
        fragments.clear();
        for (int i = 0; i < count; i++) {
            String name = mTitles.get(i);
            EmotionType etype = getEmotionType(name);
            if (etype != null) {
                Fragment fragment = FragmentEmotion.newInstance(name, mEmotionMap.get(etype));
                fragments.add(fragment);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        // A position equal to the count is clamped to the last page. For example, with 3 groups,
        // position 3 returns the fragment at index 2.
        if (position == getCount()) {
            position = getCount() - 1;
        }
        Fragment fragment = fragments.get(position);
        return fragment;
    }

    @Override
    public String getTitle(int position) {
        return "";
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getBackgroundResId(int position) {
        // Every tab uses the same background drawable.
        return R.drawable.emotion_tab_btn_bg_1;
    }

    @Override
    public int getIconResId(int position) {
        return 0;
    }

    @Override
    public int getDivider() {
        return 0;
    }

    @Override
    public Drawable getIconDrawable(int position) {
        // The icon index follows the map's key order, which matches the page order.
        return mIcons.get(position);
    }

    @Override
    public Drawable getBackDrawable(int position) {
        return null;
    }

    @Override
    public int getTxtBg(int position) {
        return 0;
    }
}
