/*
 * Builds the express tab pages once, at construction: FragmentExpressReceive.getInstance() comes
 * first only when there are exactly five titles, followed by FragmentExpress pages 1 to 4. The
 * title count given to the constructor is the page count.
 */
package com.eltatix.ledi.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.eltatix.ledi.fragment.FragmentExpress;
import com.eltatix.ledi.fragment.FragmentExpressReceive;

import java.util.ArrayList;

public class ExpressFragmentAdapter extends BaseFragmentAdapter {
	
	private static final int FRAGMENT_EXPRESS_BEGIN = 1;
	
	private static final int FRAGMENT_EXPRESS_END = 5;
	
	private static final int FRAGMENT_EXPRESS_ALL_COUNT = 5;
	
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private int titlesize = 0;
	
	public ExpressFragmentAdapter(FragmentManager fm, Context context, ArrayList<String> datas,
			int toolbarIndex, ArrayList<Integer> drawables,
			ArrayList<Integer> selectedDrawables, ArrayList<Integer> tabBgs) {
		super(fm, datas, toolbarIndex, drawables, selectedDrawables, 0, tabBgs);
		titlesize = datas.size();
		initFragments();
	}

	@Override
	public int getCount() {
		return titlesize;
	}
	
	private void initFragments() {
		fragments.clear();
		Fragment fragment = null;
		if (titlesize == FRAGMENT_EXPRESS_ALL_COUNT) {
			fragment = FragmentExpressReceive.getInstance();
			fragments.add(fragment);
		}
		// Always adds four pages, 1 to 4, since END is exclusive; with fewer than five titles they
		// start at index 0.
		for (int i = FRAGMENT_EXPRESS_BEGIN; i < FRAGMENT_EXPRESS_END; i++) {
			fragment = FragmentExpress.newInstance(i);
			fragments.add(fragment);
		}
	}

	@Override
	public Fragment getItem(int position) {
		int index = position;
		// A position equal to the count is clamped to the last page; with a count of 5, position 5
		// returns fragments.get(4).
		if (position == getCount()) {
			index = getCount() - 1;
		}
		Fragment fragment = fragments.get(index);
		return fragment;
	}

}
