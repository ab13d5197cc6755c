/*
 * Abstract list fragment base that builds a pull-to-refresh list screen from the request_list
 * layout and leaves the adapter, optional header and footer views, and the refresh and last-item
 * callbacks to subclasses. onCreateView inflates the layout and registers this fragment as the
 * pull-to-refresh, last-item-visible and item-long-click listener. onActivityCreated then reads
 * pageNum from the arguments, adds the header and footer, and installs the subclass adapter, in
 * that order. The page number travels in the arguments Bundle under STATE_PAGENUM, which the
 * framework hands back when it recreates the fragment. Subclasses call refreshListBase once new
 * data is in the adapter, to redraw the rows and end the refresh indicator.
 */
package com.eltatix.ledi.base;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.eltatix.ledi.R;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;
import com.eltatix.view.pulltorefresh.PullToRefreshListView;

abstract public class BaseListDataFragment extends ListFragment implements
        com.eltatix.view.pulltorefresh.PullToRefreshBase.OnRefreshListener<ListView>,
        PullToRefreshBase.OnLastItemVisibleListener, AdapterView.OnItemLongClickListener {
    // ------------------------------------------------------------------------------

    public static final String STATE_PAGENUM = "state_pagenum";

    /**
     * Set from the arguments in restoreState and nowhere else, so it stays 0 until
     * onActivityCreated; onAttach, onCreate and onCreateView therefore log 0 for every page.
     */
    protected int pageNum;

    protected final String TAG = "Wheel365--Ledi--" + this.getClass().getSimpleName();

    /**
     * Set in onCreateView and null before then, a case that refreshListBase checks for.
     */
    public PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;
    public View v;
    private Drawable background;
    protected Object fastScroller;
    /**
     * Holds whatever getFooterView returned, including null when a subclass adds no footer.
     */
    protected View footerView;
	/**
	 * Assigned from getAdapter in onActivityCreated and notified by refreshListBase.
	 */
	protected BaseAdapter adapter;

    protected boolean isRetained = false;

    // ------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------
    protected BaseListDataFragment() {
        super();
    }

    protected BaseListDataFragment(int pageNum) {
        super();
        // Keeping the page number in the arguments, not only in a field, lets restoreState recover
        // it after the framework recreates the fragment through the no-argument constructor.
        setIntArgument(STATE_PAGENUM, pageNum);
    }

    public int getIntArgument(String name) {
        // An absent key reads as -1 here, whereas restoreState reads STATE_PAGENUM with getInt's
        // default of 0, so the two give different values for a fragment built without a page
        // number.
        int i = getBundles().getInt(name, -1);
        return i;
    }

    public String getStringArgument(String name) {
        Bundle b = getBundles();
        return b.getString(name);
    }

    protected void setIntArgument(String name, int val) {
        Bundle b = getBundles();
        b.putInt(name, val);
    }

    protected void setStringArgument(String name, String val) {
        Bundle b = getBundles();
        b.putString(name, val);
    }

    /**
     * Returns the arguments Bundle, creating and attaching an empty one on first use; setArguments
     * is accepted only before the fragment becomes active, so the first call on a fragment without
     * arguments should come early, as the page-number constructor does.
     */
    private Bundle getBundles() {
        Bundle b = getArguments();
        if (b == null) {
            b = new Bundle();
            setArguments(b);
        }
        return b;
    }

    //adapter is created in child class
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restoreState runs first, so pageNum is set before it is logged and before the subclass
        // builds its adapter.
        restoreState(savedInstanceState);
        CommonUtil.debug(TAG, "onActivityCreated pageNum=" + pageNum);

        // Header and footer are added before setListAdapter because ListView before API 19 rejects
        // header and footer additions once an adapter is set.
        View header = getHeaderView();
        if (header != null) {
            getListView().addHeaderView(header);
        }

        View footer = getFooterView();
        if (footer != null) {
            getListView().addFooterView(footer);
        }
        footerView = footer;

        // The subclass gets savedInstanceState so it can rebuild its data; whatever it returns,
        // null included, goes straight to setListAdapter.
        adapter = getAdapter(savedInstanceState);
		setListAdapter(adapter);

        if (!isRetained) {
            isRetained = true;
        }
    }

    abstract protected BaseAdapter getAdapter(Bundle savedInstanceState);

    protected View getHeaderView() {
        return null;
    }

    protected View getFooterView() {
        return null;
    }

    /**
     * Ignores savedInstanceState and reads pageNum from the arguments: an absent key yields 0, and
     * a null arguments Bundle leaves the field unchanged.
     */
    protected void restoreState(Bundle savedInstanceState) {
        Bundle b = getArguments();

        if (b != null) {
            this.pageNum = b.getInt(STATE_PAGENUM);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        CommonUtil.debug(TAG, "onListItemClick Item clicked id = " + id + ", position = "
                + position + ", pageNum = " + pageNum);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returning false leaves the long press unconsumed, so the list can go on to its normal
        // long-press handling, such as a context menu.
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        CommonUtil.debug(TAG, "onAttach pageNum = " + pageNum);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.debug(TAG, "onCreate pageNum = " + pageNum);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        CommonUtil.debug(TAG, "onCreateView pageNum=" + pageNum);

        // attachToRoot is false because the framework adds the returned view to container itself.
        v = inflater.inflate(R.layout.request_list, container, false);
        mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.request_lst);
        // Only pull-down refresh is enabled; reaching the bottom of the list is reported through
        // the last-item-visible listener instead.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mPullRefreshListView.setOnRefreshListener(this);
        mPullRefreshListView.setOnLastItemVisibleListener(this);
        mPullRefreshListView.setLongClickable(true);

        // Row listeners and styling go on the inner ListView that the pull-to-refresh wrapper
        // hosts, not on the wrapper itself.
        actualListView = mPullRefreshListView.getRefreshableView();
        actualListView.setOnItemLongClickListener(this);

        actualListView.setFastScrollEnabled(true);
        // No fading edge and no divider; the transparent cache colour hint stops rows being drawn
        // over a solid colour while scrolling, so a background set through setBackground stays
        // visible.
        actualListView.setVerticalFadingEdgeEnabled(false);
        actualListView.setDivider(null);
        actualListView.setCacheColorHint(0x00000000);

        // A fully transparent selector hides the pressed and focused highlight on rows.
        Drawable d = actualListView.getSelector();
        d.setAlpha(0);
        return v;
    }

    /**
     * Applies the same selector hiding as onCreateView to another pull-to-refresh list the
     * subclass owns.
     */
    protected void hideListViewItemBackground(PullToRefreshListView mListView) {

        Drawable d = mListView.getRefreshableView().getSelector();
        d.setAlpha(0);
    }

    /**
     * Needs onCreateView to have run, since it looks up ll_listback inside v; bgres must be a
     * drawable resource id.
     */
    protected void setBackground(int bgres) {
        FrameLayout ll_listback = (FrameLayout) v.findViewById(R.id.ll_listback);
        background = this.getResources().getDrawable(bgres);
        ll_listback.setBackgroundDrawable(background);
    }

    /**
     * Not the framework's onCreateView: the name differs in case and takes no parameters, so only
     * explicit calls reach it.
     */
    protected View OnCreateView() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonUtil.debug(TAG, "onDestroy pageNum=" + pageNum);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CommonUtil.debug(TAG, "onDestroyView pageNum=" + pageNum);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        CommonUtil.debug(TAG, "onDetach pageNum=" + pageNum);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        CommonUtil.debug(TAG, "onInflate pageNum=" + pageNum);
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonUtil.debug(TAG, "onPause pageNum=" + pageNum);

    }

    @Override
    public void onResume() {
        super.onResume();
        CommonUtil.debug(TAG, "onResume pageNum=" + pageNum);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CommonUtil.debug(TAG, "onSaveInstanceState pageNum=" + pageNum);
    }

    @Override
    public void onStart() {
        super.onStart();
        CommonUtil.debug(TAG, "onStart pageNum=" + pageNum);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommonUtil.debug(TAG, "onStop pageNum=" + pageNum);
    }

    /**
     * Redraws the rows from the adapter's current data and ends the pull-to-refresh indicator.
     * Each step is skipped while its object is still null, for example before onCreateView or
     * onActivityCreated.
     */
    public void refreshListBase() {
        CommonUtil.debug(TAG, "refreshListBase adapter = " + adapter);
        if (adapter != null) {
            CommonUtil.debug(TAG, "refreshListBase adapter.getCount() = " + adapter.getCount());
            adapter.notifyDataSetChanged();
        }

        if (mPullRefreshListView != null) {
            mPullRefreshListView.onRefreshComplete();
        }
    }
    
    //获取指定position的item view：可见时直接返回listview中的子view，否则由adapter重新生成
    public View getViewByPosition(int pos, ListView listView, ArrayAdapter<?> adapter) {
        // Positions on screen run from the first visible one: with first visible 10 and 5
        // children, positions 10 to 14 are shown and pos 12 maps to child 2, while pos 20 gets a
        // new view from the adapter parameter, not the field, with no view to recycle and not
        // attached to the list.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return adapter.getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

}
