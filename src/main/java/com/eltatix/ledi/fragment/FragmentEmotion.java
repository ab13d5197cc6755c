/*
 * Shows one set of Emotion items as a ViewPager of grid pages with a circle indicator, and hands a
 * tapped item to the hosting ChatActivity through setEmotion. newInstance stores the list and
 * takes the type from its first item. onCreateView inflates or reuses the cached view v.
 * onActivityCreated then splits the list into grid pages and wires the pager and indicator. The
 * page size and the grid layout depend on emotionType.
 */
package com.eltatix.ledi.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.eltatix.ledi.ChatActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.adapter.EmotionAdapter;
import com.eltatix.ledi.adapter.ExpressionPagerAdapter;
import com.eltatix.ledi.base.BaseFragment;
import com.eltatix.ledi.data.Emotion;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CirclePageIndicator;
import com.eltatix.view.NestedGridView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class FragmentEmotion extends BaseFragment {

	private static final String PAGE_NAME = "page_name";
	private ArrayList<Emotion> reslist;
	private View v;// 缓存Fragment view
	private ViewPager expressionViewpager;
	private CirclePageIndicator mIndicator;
	private int emotionType = -1;// 0：小白脸，大于0：其他萌物

	/**
	 * reslist must be non-empty, because emotionType is read from its first element.
	 */
	public static FragmentEmotion newInstance(String pagename,
			ArrayList<Emotion> reslist) {
		FragmentEmotion f = new FragmentEmotion();
		f.setStringArgument(PAGE_NAME, pagename);
		f.reslist = reslist;
		// reslist and emotionType live only in fields, not in the argument bundle, so retaining
		// the instance is what keeps them across activity recreation.
		f.setRetainInstance(true);

		Emotion emoticons = reslist.get(0);
		f.emotionType = emoticons.type;

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup parent = null;
		// A cached view may still be attached; detach it from the old parent before returning it,
		// or adding it to the new container throws.
		if (v != null) {
			parent = (ViewGroup) v.getParent();
			if (parent != null) {
				parent.removeView(v);
			}
		} else {
			v = inflater.inflate(R.layout.fragment_expression, null);
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With v cleared, the next onCreateView inflates a fresh layout instead of reusing this
		// one.
		v = null;
		expressionViewpager = null;
		mIndicator = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Relies on v having been set by onCreateView, which runs before this callback.
		expressionViewpager = (ViewPager) v.findViewById(R.id.mPager);
		ArrayList<View> listViews = getGridChildren(reslist, emotionType);

		ExpressionPagerAdapter mGvPagerAdapter = new ExpressionPagerAdapter(listViews);

		expressionViewpager.setAdapter(mGvPagerAdapter);

		mIndicator = (CirclePageIndicator) v
				.findViewById(R.id.indicator_circle);
		mIndicator.setViewPager(expressionViewpager);
		// Multiplying by density turns dp into pixels: the dots get a 3dp radius and a 1dp stroke.
		float density = getResources().getDisplayMetrics().density;
		mIndicator.setRadius(3 * density);

		mIndicator.setPageColor(0x88FDFDFD);

		mIndicator.setFillColor(0xFFA2B1DA);
		mIndicator.setStrokeColor(0xFFE4E4E4);
		mIndicator.setStrokeWidth(density);
	}

	/**
	 * 根据表情数量以及GridView设置的行数和列数计算Pager数量，并对每个Pager 的GridView进行设置
	 */
	private ArrayList<View> getGridChildren(ArrayList<Emotion> reslist,
			int emotionType) {
		// A null list gives a null page list rather than an empty one.
		if (reslist == null) {
			return null;
		}
		
		ArrayList<View> views = new ArrayList<View>();
		int size = reslist.size();
		CommonUtil.debug(TAG, "getGridChildren size = " + size + ", emotionType = " + emotionType);
		if(size == 0 ){
			return views;
		}
		// 添加删除按钮
		Emotion mDeleteEfi = new Emotion();
		mDeleteEfi.name = "contact_icon_delete";
		mDeleteEfi.path_small = "contact_icon_delete.png";
		mDeleteEfi.path_big = "contact_icon_delete.png";
		mDeleteEfi.goods_id = reslist.get(0).goods_id;

		List<Emotion> data = new ArrayList<Emotion>();
		// Type 0 puts up to 17 emotions per page plus the delete entry. A single page is allowed
		// up to 18, so 18 emotions give one page of 19. For example, 30 emotions give pages of
		// 17+1 and 13+1. More than 52 match no branch, and an empty list is returned.
		if (emotionType == 0) {
			// 小白脸
			if (size > 0) {
				if (size > 0 && size <= 18) {
					data = new ArrayList<Emotion>(reslist);
					// A copy is taken so the caller's list is not modified when the delete item
					// is appended.
					data.add(mDeleteEfi);
					View childView = getGridChildView(data);
					views.add(childView);
				} else if (size > 18 && size <= 34) {
					data = new ArrayList<Emotion>(reslist.subList(0, 17));
					data.add(mDeleteEfi);
					View childView = getGridChildView(data);
					views.add(childView);
					data = new ArrayList<Emotion>(reslist.subList(17, size));
					data.add(mDeleteEfi);
					childView = getGridChildView(data);
					views.add(childView);
				} else if (size > 34 && size <= 52) {
					data = new ArrayList<Emotion>(reslist.subList(0, 17));
					data.add(mDeleteEfi);
					View childView = getGridChildView(data);
					views.add(childView);
					data = new ArrayList<Emotion>(reslist.subList(17, 34));
					data.add(mDeleteEfi);
					childView = getGridChildView(data);
					views.add(childView);
					data = new ArrayList<Emotion>(reslist.subList(34, size));
					data.add(mDeleteEfi);
					childView = getGridChildView(data);
					views.add(childView);
				}
			}
		} else if (emotionType > 0) {
			// 其他萌物
			if (size > 0) {
				if (size > 0 && size <= 8) {
					// The caller's list goes to the adapter uncopied, which leaves it unchanged
					// because nothing is appended in this branch.
					data = reslist;
					View childView = getGridChildView(data);
					views.add(childView);
				} else if (size > 8 && size <= 16) {
					data = new ArrayList<Emotion>(reslist.subList(0, 8));
					View childView = getGridChildView(data);
					views.add(childView);
					data = new ArrayList<Emotion>(reslist.subList(8, size));
					childView = getGridChildView(data);
					views.add(childView);
				} else if (size > 16 && size <= 24) {
					data = new ArrayList<Emotion>(reslist.subList(0, 8));
					View childView = getGridChildView(data);
					views.add(childView);
					data = new ArrayList<Emotion>(reslist.subList(8, 16));
					childView = getGridChildView(data);
					views.add(childView);
					data = new ArrayList<Emotion>(reslist.subList(16, size));
					childView = getGridChildView(data);
					views.add(childView);
				}
			}
		}
		return views;
	}

	/**
	 * 给GridView填充数据(表情图片和表情按钮)
	 * 
	 * @param list
	 *            表情数据
	 */
	private View getGridChildView(final List<Emotion> list) {
		CommonUtil.debug(TAG, "getGridChildView list.size = " + list.size() + ", emotionType = " + emotionType);
		// The grid layout follows emotionType: expression_gridview_2 for other types and
		// expression_gridview for type 0. This matches the page sizes chosen in getGridChildren.
		View view = View.inflate(getActivity(), emotionType > 0 ? R.layout.expression_gridview_2 : R.layout.expression_gridview, null);
		NestedGridView gv = (NestedGridView) view.findViewById(R.id.gridview);
		final EmotionAdapter emotionAdapter = new EmotionAdapter(getActivity(), 0,
				list);
		gv.setAdapter(emotionAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item comes from this page's adapter, so the position maps into this page's
				// sublist, and on type 0 pages that can be the delete entry.
				Emotion emoticons = (Emotion) emotionAdapter.getItem(position);
				// 添加表情
				((ChatActivity) getActivity()).setEmotion(emoticons);
			}
		});
		return view;
	}

}
