/*
 * Shows a horizontally scrolling row of tab views bound to a ViewPager whose adapter must
 * implement TitleProvider, building one tab per page from that adapter. The pager's page events
 * come here first: the selected tab is marked and scrolled to the centre, and then the event is
 * passed on to an optional listener. A tab click sets the pager's current item, which brings the
 * selection back through onPageSelected. setViewPager must run before notifyDataSetChanged or
 * setCurrentItem, because both read the bound pager. onMeasure computes mMaxTabWidth, which each
 * TabView reads to cap its own width.
 */
package com.eltatix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltatix.ledi.LediApplication;
import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;

/**
 * Horizontally scrolling row of tabs that follows and controls a ViewPager.
 */
@SuppressLint("InflateParams")
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	/**
	 * Set only by setViewPager; setCurrentItem throws while it is still null.
	 */
	private ViewPager mViewPager;
	/**
	 * Optional listener that gets each pager event after this indicator has handled it.
	 */
	private ViewPager.OnPageChangeListener mListener;
	public LinearLayout mTabLayout;
	/**
	 * Pending scroll-to-tab job; it is non-null from posting until it runs, so attach can post it
	 * again and detach can cancel it.
	 */
	Runnable mTabSelector;
	/**
	 * Last index passed to setCurrentItem; notifyDataSetChanged selects it again after rebuilding
	 * the tabs.
	 */
	private int mSelectedTabIndex;
	/**
	 * Per-tab width cap set in onMeasure; -1 means no cap, and TabView applies only positive
	 * values.
	 */
	int mMaxTabWidth;
	private LayoutInflater mInflater;
	/**
	 * Every tab gets this listener, so the cast to TabView holds; the index it reads is the page
	 * index given at init.
	 */
	private OnClickListener mTabClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			TabView tabView = (TabView) view;
			mViewPager.setCurrentItem(tabView.getIndex());
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mInflater = LayoutInflater.from(context);
		mTabLayout = new LinearLayout(getContext());
		// The tab row is the scroll view's single child and wraps its content width, so it can be
		// wider than the viewport and scroll.
		addView(mTabLayout, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an exact width, fillViewport stretches a narrower row to the full width, and the
		// weight-1 tabs then share the extra space.
		final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
		setFillViewport(lockedExpanded);

		final int childCount = mTabLayout.getChildCount();
		// The cap applies only with two or more tabs and a bounded width; for example, an AT_MOST
		// 720px spec with 3 tabs gives 720, so no single tab can be wider than the whole bar.
		if (childCount > 1
				&& (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec);
		} else {
			mMaxTabWidth = -1;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void animateToTab(final int position) {
		final View tabView = mTabLayout.getChildAt(position);
		// Drops any queued scroll so that only the latest selection is scrolled to.
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
		mTabSelector = new Runnable() {

			@Override
			public void run() {
				// Centres the tab; for example, left 400, tab width 100 and bar width 300 give 400
				// - (300 - 100) / 2 = 300.
				final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				// Clearing the field marks the scroll as done, so a later attach does not repeat
				// it.
				mTabSelector = null;
			}
		};
		// Posting defers the work until after layout, so getLeft and the widths are current.
		post(mTabSelector);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mTabSelector != null) {
			post(mTabSelector);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mTabSelector != null) {
			// The field is kept after removal so onAttachedToWindow can post the scroll again.
			removeCallbacks(mTabSelector);
		}
	}

	/**
	 * Builds a tab from resource ids; the contact tab background picks another layout and a
	 * state-list background sized to the text, and any other id is applied as a plain background.
	 */
	private void addTab(String text, int index, int resId, final int backgroundResId,
			int divider, int txtbg) {
		TabView tabView;
		if (backgroundResId == R.drawable.contact_tab_bg) { // 联系人页面sub
			// TabView
			tabView = (TabView) mInflater.inflate(R.layout.vpi__tab_txt_color,
					null);
		} else {
			tabView = (TabView) mInflater.inflate(R.layout.vpi__tab, null);
		}
		tabView.init(this, text, resId, index, divider, txtbg);
		tabView.setFocusable(true);
		tabView.setOnClickListener(mTabClickListener);
		TextView mTextView = (TextView) tabView
				.findViewById(android.R.id.text1);

		// Weight 1 with WRAP_CONTENT lets tabs share any extra row width when fillViewport
		// stretches the row.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT, 1);
		if (backgroundResId == R.drawable.contact_tab_bg) {
			StateListDrawable state = new StateListDrawable();
			Context context = LediApplication.getInstance();
			// Unconstrained measure to get the text's natural width
			mTextView.measure(0, 0);
			// Converts pixels to dp; for example, 150px of text at density 1.5 gives w = 100, so
			// the middle tile spans dp(74) and the tab is dp(126) wide.
			int w = (int) (mTextView.getMeasuredWidth() / CommonUtil.density);
			Drawable selectedDrawable = ImageUtil
					.getMixTileXDrawable(context,
							R.drawable.contact_tab_btn_middle_selected,
							R.drawable.contact_tab_btn_left_selected,
							R.drawable.contact_tab_btn_right_selected,
							CommonUtil.dp(w-26));
			// State sets are matched in order, so the selected entry must come before the plain
			// enabled one, which would also match selected tabs.
			state.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_selected }, selectedDrawable);
			Drawable normalDrawable = ImageUtil
					.getMixTileXDrawable(context,
							R.drawable.contact_tab_btn_middle_normal,
							R.drawable.contact_tab_btn_left_normal,
							R.drawable.contact_tab_btn_right_normal,
							CommonUtil.dp(w-26));
			state.addState(new int[] { android.R.attr.state_enabled },
					normalDrawable);
			tabView.setBackgroundDrawable(state);
			LinearLayout.LayoutParams txtLP = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
			txtLP.gravity = Gravity.CENTER;
			mTextView.setLayoutParams(txtLP);
			lp.leftMargin = CommonUtil.dp(3f);
			lp.rightMargin = CommonUtil.dp(3f);
			lp.topMargin = CommonUtil.dp(1.5f);
			// The fixed 30dp height and the text width plus 26dp replace the WRAP_CONTENT and
			// MATCH_PARENT values set above.
			lp.height = CommonUtil.dp(30f);
			lp.width = CommonUtil.dp(w+26);
			lp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			mTextView.setShadowLayer(6, 0, 5, getResources().getColor(R.color.points_color_white));
		} else {
			ImageUtil.setBackground(getContext(), tabView, backgroundResId);
		}
		mTabLayout.addView(tabView, lp);
	}

	/**
	 * Variant with a ready-made background drawable; when it is null, the layout's own background
	 * stays.
	 */
	private void addTab(String text, int index, int resId, Drawable background, int divider, int txtbg) {
		CommonUtil.debug("View", "addTab background = " + background);
		TabView tabView = (TabView) mInflater.inflate(R.layout.vpi__tab, null);
		tabView.init(this, text, resId, index, divider, txtbg);
		tabView.setFocusable(true);
		tabView.setOnClickListener(mTabClickListener);
		if (background != null) {
			tabView.setBackgroundDrawable(background);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT, 1);
		mTabLayout.addView(tabView, lp);
	}

	/**
	 * Variant with an icon drawable; it calls the drawable init, which hides the text view, so the
	 * tab shows only the image.
	 */
	private void addTab(String text, int index, Drawable resId,
			final int backgroundResId, int divider, int txtbg) {
		TabView tabView = (TabView) mInflater.inflate(R.layout.vpi__tab, null);
		tabView.init(this, text, resId, index, divider);
		tabView.setFocusable(true);
		tabView.setOnClickListener(mTabClickListener);
		ImageUtil.setBackground(getContext(), tabView, backgroundResId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT, 1);
		mTabLayout.addView(tabView, lp);
	}

	/**
	 * One tab, found by the ids text1 (TextView) and text2 (ImageView); init must run before
	 * measuring, because onMeasure reads mParent.
	 */
	public static class TabView extends LinearLayout {
		private TabPageIndicator mParent;
		private int mIndex;
		public boolean isAdd = false;
		public TabView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		/**
		 * Text tab with an optional left icon; a positive divider is shown as the img_divider
		 * image, otherwise that view is hidden.
		 */
		public void init(TabPageIndicator parent, String text, int resId,
				int index, int divider) {
			mParent = parent;
			mIndex = index;
			TextView textView = (TextView) findViewById(android.R.id.text1);
			ImageView imageView = (ImageView) findViewById(android.R.id.text2);
			imageView.setVisibility(View.GONE);
			if (resId > 0) {
				textView.setCompoundDrawablePadding(6);
				textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			}
			ImageView divide = (ImageView) findViewById(R.id.img_divider);
			if (divider > 0) {
				divide.setImageResource(divider);
			} else {
				divide.setVisibility(View.GONE);
			}

			textView.setText(text);
		}

		/**
		 * Text tab whose positive txtbg becomes the text background, with the text colour set to
		 * transparent so that only the background shows.
		 */
		public void init(TabPageIndicator parent, String text, int resId,
				int index, int divider, int txtbg) {
			mParent = parent;
			mIndex = index;
			TextView textView = (TextView) findViewById(android.R.id.text1);
			ImageView imageView = (ImageView) findViewById(android.R.id.text2);
			imageView.setVisibility(View.GONE);
			if (resId > 0) {
				textView.setCompoundDrawablePadding(6);
				textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			}
			if (txtbg > 0) {
				textView.setBackgroundResource(txtbg);
				textView.setTextColor(getContext().getResources().getColor(
						R.color.transparent));
			} else {
				// Resource 0 clears any background the layout gave the text view.
				textView.setBackgroundResource(0);
			}
			textView.setText(text);
		}

		/**
		 * Image-only tab: a 23dp centred icon with a 13dp left margin, and the text view hidden.
		 */
		public void init(TabPageIndicator parent, String text, Drawable res,
				int index, int divider) {
			mParent = parent;
			mIndex = index;
			ImageView imageView = (ImageView) findViewById(android.R.id.text2);
			imageView.setImageDrawable(res);
			LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
			lp.width = CommonUtil.dp(23f);
			lp.height = CommonUtil.dp(23f);
			lp.leftMargin = CommonUtil.dp(13f);
			lp.gravity = Gravity.CENTER;
			imageView.setLayoutParams(lp);
			TextView textView = (TextView) findViewById(android.R.id.text1);
			textView.setVisibility(View.GONE);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			if (mParent.mMaxTabWidth > 0
					&& getMeasuredWidth() > mParent.mMaxTabWidth) {
				// Measures again at exactly the cap; for example, cap 720 and natural width 800
				// give a tab of 720.
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(mParent.mMaxTabWidth,
								MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}

		public int getIndex() {
			return mIndex;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(arg0);
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		if (mListener != null) {
			mListener.onPageScrolled(arg0, arg1, arg2);
		}
	}

	@Override
	public void onPageSelected(int arg0) {
		// The tabs are updated before forwarding, so the listener already sees the new selection.
		setCurrentItem(arg0);
		if (mListener != null) {
			mListener.onPageSelected(arg0);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		final PagerAdapter adapter = view.getAdapter();
		// Both checks run before the pager is stored, so a failed bind leaves the previous pager
		// in place.
		if (adapter == null) {
			throw new IllegalStateException(
					"ViewPager does not have adapter instance.");
		}
		if (!(adapter instanceof TitleProvider)) {
			throw new IllegalStateException(
					"ViewPager adapter must implement TitleProvider to be used with TitlePageIndicator.");
		}
		mViewPager = view;
		// This takes the pager's single listener slot; other code should register through
		// setOnPageChangeListener here instead.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Tabs are always rebuilt from scratch, so counts, titles and backgrounds all come fresh
		// from the adapter.
		mTabLayout.removeAllViews();
		TitleProvider adapter = (TitleProvider) mViewPager.getAdapter();
		int count = ((PagerAdapter) adapter).getCount();
		int divider = adapter.getDivider();
		// An index above count is pulled back; for example, 5 with 3 pages becomes 2.
		if(mSelectedTabIndex > count){
			mSelectedTabIndex = count - 1;
		}
		// A back drawable wins, then a null icon drawable selects the resource variant, otherwise
		// the icon-drawable variant; the divider skips the last tab, so with 4 pages only tabs 0
		// to 2 get it.
		for (int i = 0; i < count; i++) {
			Drawable drawable = adapter.getBackDrawable(i);
			int txtBg = adapter.getTxtBg(i);
			if (drawable != null) {
				addTab(adapter.getTitle(i), i, adapter.getIconResId(i),
						drawable, i < count - 1 ? divider : 0, txtBg);
			}else {
				Drawable temp = adapter.getIconDrawable(i);
				if (temp == null) {
					addTab(adapter.getTitle(i), i, adapter.getIconResId(i),
							adapter.getBackgroundResId(i), i < count - 1 ? divider : 0, txtBg);
				} else {
					CommonUtil.debug("View", "i = " + i + ", select = " + mSelectedTabIndex);
					// Icon-drawable tabs use the emotion tab background in both branches.
					if (i == 0 || (i == mSelectedTabIndex + 1 && i < count)) {
						addTab(adapter.getTitle(i), i, temp,
								R.drawable.emotion_tab_btn_bg_1, i < count - 1 ? divider : 0, txtBg);
					} else {
						addTab(adapter.getTitle(i), i, temp,
								R.drawable.emotion_tab_btn_bg_1, i < count - 1 ? divider : 0, txtBg);
					}
				}
			}
		}
		// Applies the selection and the centring scroll to the new tabs.
		setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		// The given position replaces the one restored by notifyDataSetChanged.
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		// Stored even if no tab matches; then no tab is selected and no scroll happens.
		mSelectedTabIndex = item;
		final int tabCount = mTabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			final View child = mTabLayout.getChildAt(i);
			final boolean isSelected = (i == item);
			child.setSelected(isSelected);
			if (isSelected) {
				animateToTab(item);
			}
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Null is allowed and stops forwarding.
		mListener = listener;
	}
}
