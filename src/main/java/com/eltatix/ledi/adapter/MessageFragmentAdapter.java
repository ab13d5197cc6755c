/*
 * Builds one FragmentMessage per title at construction, created with the title's index and text,
 * and serves them by pager position or by title. The other constructor arguments go to
 * BaseFragmentAdapter.
 */
package com.eltatix.ledi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.eltatix.ledi.fragment.FragmentMessage;

import java.util.ArrayList;

public class MessageFragmentAdapter extends BaseFragmentAdapter {

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private Drawable bgDrawable;
	private ArrayList<String> titles;

	public MessageFragmentAdapter(FragmentManager fm, Context context, ArrayList<String> titles, int toolbarIndex,
			ArrayList<Integer> backgrounds, ArrayList<Integer> icons) {
		super(fm, titles, toolbarIndex, backgrounds, icons, 0);
		this.titles = titles;
		initFragments();
	}

	private void initFragments() {
		fragments.clear();
		int titlesSize = titles.size();
		for (int i = 0; i < titlesSize; i++) {
			Fragment fragment;
			fragment = FragmentMessage.newInstance(i, titles.get(i));
			fragments.add(fragment);
		}
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = fragments.get(position);
		return fragment;
	}

	/**
	 * A linear search that compares each fragment's group_name argument with title and returns the
	 * first match, or null when none match. Every stored fragment is cast to FragmentMessage.
	 */
	public FragmentMessage getItem(String title) {
		FragmentMessage message;
		for (Fragment fragment : fragments) {
			message = (FragmentMessage) fragment;
			if (message.getStringArgument("group_name").equals(title)) {
				return message;
			}
		}

		return null;
	}

	@Override
	public Drawable getBackDrawable(int position) {
		return bgDrawable;
	}
}
