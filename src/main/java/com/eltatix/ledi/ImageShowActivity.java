/*
 * Shows a swipeable gallery of pictures passed in as a JSON array string in the "pictures" extra,
 * opening at the index given in the "addr" extra. initContent parses the array into the static
 * pics list. The pager adapter reads that list for the page count and for each page's "url",
 * loading the full-size image into a zoomable view.
 */
package com.eltatix.ledi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CirclePageIndicator;
import com.eltatix.view.HackyViewPager;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;

import uk.co.senab.photoview.PhotoView;

public class ImageShowActivity extends BaseTitleActivity {
	private ViewPager mViewPager;
	private CirclePageIndicator mIndicatorCircle;
	/**
	 * Static, so it is shared by every instance of this activity. initContent clears and refills
	 * it on each launch.
	 */
	private static ArrayList<JsonNode> pics = new ArrayList<JsonNode>();

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_image_show;
	}

	@Override
	protected int getTitleStrId() {
		Intent intent = getIntent();
		int type = intent.getIntExtra("type",-1);
		// Type 0 titles the screen as a QR code. Any other value, including a missing extra, gives
		// the goods-detail title.
		return (type == 0 ?R.string.str_qrcode_id:R.string.str_goods_detail);		
	}

	@Override
	protected void initContent() {
		Intent intent = getIntent();
		if (intent != null) {
			String picsStr = intent.getStringExtra("pictures");
			int position = intent.getIntExtra("addr", 0);
			JsonNode node = null;
			try {
				node = CommonUtil.jsonToNode(picsStr);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If the string fails to parse or is not an array, the pager is never set up and
			// nothing is shown.
			if (node != null && node.isArray()) {
				if (pics == null) {
					pics = new ArrayList<JsonNode>();
				} else {
					pics.clear();
				}
				for (JsonNode json : node) {
					pics.add(json);
				}
				// The pager and indicator are only wired when at least one picture exists.
				if (pics.size() > 0) {
					mViewPager = (HackyViewPager) findViewById(R.id.pager);
					mViewPager.setAdapter(new ImagePagerAdapter(this));
					mViewPager.setCurrentItem(position);
					mIndicatorCircle = (CirclePageIndicator) findViewById(R.id.indicator_circle);
					mIndicatorCircle.setViewPager(mViewPager);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		return;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	private class ImagePagerAdapter extends PagerAdapter {

		public ImagePagerAdapter(Context context) {

		}

		@Override
		public int getCount() {
			return pics.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each page is a fresh view that also serves as its own page key, so isViewFromObject
			// compares identity and destroyItem removes that same view.
			PhotoView photoView = new PhotoView(container.getContext());
			photoView.setBackgroundColor(getResources().getColor(
					android.R.color.black));
			String url = CommonUtil.getStringFieldValue(pics.get(position),
					"url", null);
			if (!TextUtils.isEmpty(url)) {
				// strip the size suffix to load the full-size image
				int index = url.indexOf("-thumb");
				// Only the first matching suffix is cut, and "-thumb" is tried before "-middle".
				// Everything from the suffix on is dropped, e.g. "a.jpg-middle" becomes "a.jpg".
				if (index != -1) {
					url = url.substring(0, index);
				} else {
					index = url.indexOf("-middle");
					if (index != -1) {
						url = url.substring(0, index);
					}
				}
				// The load is bound to the application context rather than this activity, so Glide
				// does not tie the request to the activity's lifecycle.
				Glide.with(LediApplication.getInstance()).load(url)
						.into(photoView);
			}

			container.addView(photoView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
