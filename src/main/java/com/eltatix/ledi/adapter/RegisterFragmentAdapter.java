package com.eltatix.ledi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.eltatix.ledi.RegisterActivity;
import com.eltatix.ledi.fragment.FragmentRegister;

/**
 * The registration pages, one FragmentRegister each. getItem hands back the same page each time,
 * so RegisterActivity can talk to the page on screen.
 */
public class RegisterFragmentAdapter extends FragmentPagerAdapter {

	private final Fragment[] pages = new Fragment[RegisterActivity.PAGE_COUNT];

	public RegisterFragmentAdapter(FragmentManager fm, RegisterActivity activity) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Built once per position and kept, so later calls return the page already on screen;
		// position must be below PAGE_COUNT.
		if (pages[position] == null) {
			pages[position] = FragmentRegister.newInstance(position);
		}
		return pages[position];
	}

	@Override
	public int getCount() {
		return pages.length;
	}
}
