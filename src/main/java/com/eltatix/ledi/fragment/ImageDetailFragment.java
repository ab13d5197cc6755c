/*
 * Builds a full-page ImageView for one banner picture from the URL argument, and on tap opens
 * MarketDetailActivity for the goods id with type 1.
 */
package com.eltatix.ledi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eltatix.ledi.MarketDetailActivity;
import com.eltatix.ledi.base.BaseFragment;
import com.eltatix.util.ImageUtil;

/**
 * One picture of the mall's banner; a tap opens its goods as an official mall item.
 */
public class ImageDetailFragment extends BaseFragment {

	private static final String GOODS_ID = "goods_id";
	private static final String URL = "url";

	/**
	 * Both values go into arguments so a re-created fragment shows the same picture and goods.
	 */
	public static ImageDetailFragment newInstance(int goodsId, String url) {
		ImageDetailFragment f = new ImageDetailFragment();
		f.setIntArgument(GOODS_ID, goodsId);
		f.setStringArgument(URL, url);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built in code with no layout; CENTER_CROP fills the page and crops the overflow.
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageUtil.setImageView(image, getStringArgument(URL));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MarketDetailActivity.class);
				intent.putExtra("type", 1);
				// Read from the arguments at tap time.
				intent.putExtra("id", getIntArgument(GOODS_ID));
				startActivity(intent);
			}
		});
		return image;
	}
}
