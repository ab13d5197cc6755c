package com.eltatix.ledi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * A state pager that remembers the fragment of each page while it is attached, so a screen can
 * hand a page the answer of its own request.
 */
public abstract class BaseFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Keyed by page position. It holds only pages attached now.
	 */
	private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	public BaseFragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super may hand back a fragment restored from saved state; it is registered either way.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		registeredFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removed before super destroys the page, so a detached fragment is never handed out.
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/** The page's fragment, or null when that page is not attached. */
	public Fragment getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}
}
