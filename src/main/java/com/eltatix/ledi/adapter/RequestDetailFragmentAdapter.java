/*
 * Pages a list of strings as detail fragments, one per entry, each built from the entry, its
 * position and the request type fixed at construction.
 */
package com.eltatix.ledi.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.eltatix.ledi.fragment.FragmentRequestDetail;

import java.util.ArrayList;

public class RequestDetailFragmentAdapter extends BaseFragmentStatePagerAdapter {
	private ArrayList<String> mData;

	private int request_type;

	public RequestDetailFragmentAdapter(FragmentManager fragmentManager, ArrayList<String> data, int request_type) {
		super(fragmentManager);
		this.mData = data;
		this.request_type = request_type;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions come from getCount, so each stays within mData's bounds; mData must be
		// non-null.
		return FragmentRequestDetail.newInstance(mData.get(position), position, request_type);
	}

	@Override
	public int getCount() {
		return mData.size();
	}
}
