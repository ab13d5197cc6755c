/*
 * Shows one welcome-tour page as an ImageView holding the Consts.tour_img entry at the position
 * argument.
 */
package com.eltatix.ledi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eltatix.ledi.base.BaseFragment;
import com.eltatix.ledi.base.Consts;

/**
 * One page of the welcome tour: its picture from Consts.tour_img.
 */
public class TourImageFragment extends BaseFragment {

	private static final String POSITION = "position";

	/**
	 * The position must be a valid index into Consts.tour_img, or onCreateView throws.
	 */
	public static TourImageFragment newInstance(int position) {
		TourImageFragment f = new TourImageFragment();
		f.setIntArgument(POSITION, position);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = new ImageView(getActivity());
		// FIT_XY stretches the picture to the page without keeping its aspect ratio.
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setImageResource(Consts.tour_img[getIntArgument(POSITION)]);
		return image;
	}
}
