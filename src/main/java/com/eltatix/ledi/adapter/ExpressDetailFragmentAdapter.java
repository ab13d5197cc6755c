/*
 * Serves one detail page per string in a list to a view pager. Each page gets its string, its
 * index, and the express and source types fixed at construction, through
 * FragmentExpressDetail.newInstance.
 */
package com.eltatix.ledi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.eltatix.ledi.fragment.FragmentExpressDetail;

import java.util.ArrayList;

public class ExpressDetailFragmentAdapter extends BaseFragmentStatePagerAdapter {
	
	/**
	 * Held by reference; the page count is its size.
	 */
	private ArrayList<String> mData;
	private int express_type = 0;
	private int source_type = -1;

	public ExpressDetailFragmentAdapter(FragmentManager fragmentManager,
			ArrayList<String> data, int type, int sourcetype) {
		super(fragmentManager);
		this.mData = data;
		this.express_type = type;
		this.source_type = sourcetype;
	}

	@Override
	public Fragment getItem(int pos) {
		return FragmentExpressDetail.newInstance(mData.get(pos), pos,
				express_type, source_type);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

}
