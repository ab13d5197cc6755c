/*
 * Creates one FragmentRankingList page per title at construction and serves the pages by position
 * through the BaseFragmentAdapter it extends. The constructor passes the pager settings to the
 * base class with a literal 0, keeps only the title count, then fills the list once.
 */
package com.eltatix.ledi.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.eltatix.ledi.fragment.FragmentRankingList;

import java.util.ArrayList;

public class RankingListFragmentAdapter extends BaseFragmentAdapter {
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private int titlesSize;

    public RankingListFragmentAdapter(FragmentManager fm, Context context, ArrayList<String> titles,
                                   int toolBarIndex,
                                   ArrayList<Integer> pagerBackgrounds,
                                   ArrayList<Integer> pagerHeads
    ) {
        super(fm, titles, toolBarIndex, pagerBackgrounds, pagerHeads,0);
        titlesSize = titles.size();
        initFragments();
    }

    private void initFragments() {
        fragments.clear();
        for (int i = 0; i < titlesSize; i++)
        {
            Fragment f = FragmentRankingList.newInstance(i);
            fragments.add(f);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Valid positions are 0 to the title count minus one, and each index holds the fragment
        // built with that index.
        Fragment f = fragments.get(position);
        return f;
    }
}
