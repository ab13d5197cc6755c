package com.eltatix.ledi.fragment;

import com.eltatix.ledi.base.BaseFragment;

import org.codehaus.jackson.JsonNode;

// SKELETON: replaced by the real request detail page.
public class FragmentRequestDetail extends BaseFragment {
	public static FragmentRequestDetail newInstance(String data, int position, int requestType) {
		return new FragmentRequestDetail();
	}

	public void setRequestDetailData(JsonNode node) {
	}

	public void toggleStatus(int position) {
	}
}
