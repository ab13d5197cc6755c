/*
 * Builds one MarketGridFragment per title, once, at construction, and hands them out by pager
 * position. The other arguments go to BaseFragmentAdapter with a trailing 0.
 */
package com.eltatix.ledi.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.eltatix.ledi.fragment.MarketGridFragment;

import java.util.ArrayList;

public class MarketFragmentAdapter extends BaseFragmentAdapter {
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private int titlesSize = 0;

	public MarketFragmentAdapter(FragmentManager fm, Context context, ArrayList<String> titles, int toolbarIndex,
			ArrayList<Integer> backgrounds, ArrayList<Integer> icons) {
		super(fm, titles, toolbarIndex, backgrounds, icons, 0);
		titlesSize = titles.size();
		initFragments();
	}

	private void initFragments() {
		fragments.clear();
		for (int i = 0; i < titlesSize; i++) {
			Fragment fragment = null;
			// Three titles build fragments with 1 as the first argument and two titles with 0,
			// each taking its index as the second. Any other count leaves the list empty.
			if (titlesSize == 3) {
				fragment = MarketGridFragment.newInstance(1, i);
				fragments.add(fragment);
			} else if (titlesSize == 2) {
				fragment = MarketGridFragment.newInstance(0, i);
				fragments.add(fragment);
			}
		}
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = fragments.get(position);
		return fragment;
	}
}
