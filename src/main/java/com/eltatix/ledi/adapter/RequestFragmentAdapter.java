/*
 * Gives the base pager a fixed set of three pages built once in the constructor: two
 * FragmentRequestData pages created with 0 and 1, then a FragmentBaiduMapBase page.
 */
package com.eltatix.ledi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.eltatix.ledi.fragment.FragmentBaiduMapBase;
import com.eltatix.ledi.fragment.FragmentRequestData;

import java.util.ArrayList;

public class RequestFragmentAdapter extends BaseFragmentAdapter {
    private ArrayList<Fragment> fragments = new ArrayList<>();

    public RequestFragmentAdapter(FragmentManager fm, ArrayList<String> titles, int toolbarIndex, ArrayList<Integer> backgrounds, ArrayList<Integer> icons) {
        super(fm, titles, toolbarIndex, backgrounds, icons, 0);
        this.initFragments();
    }

    private void initFragments() {
        // Clearing first means a repeat call rebuilds the three pages rather than appending more.
        this.fragments.clear();
        Fragment fragment;

        fragment = FragmentRequestData.newInstance(0);
        this.fragments.add(fragment);

        fragment = FragmentRequestData.newInstance(1);
        this.fragments.add(fragment);

        // 地图
        fragment = FragmentBaiduMapBase.newInstance();
        this.fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 2 return null instead of throwing; position 3 gives null.
        return ((position < this.fragments.size()) && (position >= 0)) ? this.fragments.get(position) : null;
    }
}
