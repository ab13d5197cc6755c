/*
 * Abstract list fragment base that builds a pull-to-refresh list screen from the request_list
 * layout, with the adapter, optional header and footer, and the refresh and last-item callbacks
 * supplied by subclasses. onCreateView inflates the layout and registers this fragment as the
 * pull-to-refresh, last-item-visible and long-click listener; onActivityCreated then restores
 * pageNum from the arguments, adds the header and footer and installs the adapter, in that order.
 * The page number is kept in the arguments Bundle under STATE_PAGENUM, which the framework returns
 * on recreation. Subclasses call refreshListBase after their data changes. Unlike the data-list
 * variant, fast scrolling is left off and long clicks are logged.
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

abstract public class BaseListFragment extends ListFragment implements
        com.eltatix.view.pulltorefresh.PullToRefreshBase.OnRefreshListener<ListView>,
        PullToRefreshBase.OnLastItemVisibleListener, AdapterView.OnItemLongClickListener {
    // ------------------------------------------------------------------------------

    public static final String STATE_PAGENUM = "state_pagenum";

    /**
     * Only restoreState assigns it, so it reads 0 in the lifecycle logs until onActivityCreated
     * has run.
     */
    protected int pageNum;

    protected final String TAG = "Wheel365--Ledi--" + this.getClass().getSimpleName();

    /**
     * Null until onCreateView; refreshListBase checks for that.
     */
    public PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;
    public View v;
    private Drawable background;
    protected Object fastScroller;
    /**
     * Holds the value getFooterView returned, null when no footer was added.
     */
    protected View footerView;
    /**
     * Set from the subclass's getAdapter in onActivityCreated.
     */
    protected BaseAdapter adapter;

    protected boolean isRetained = false;

    protected BaseListFragment() {
        super();
    }

    protected BaseListFragment(int pageNum) {
        super();
        // The page number goes into the arguments so that restoreState can recover it when the
        // framework recreates the fragment through the no-argument constructor.
        setIntArgument(STATE_PAGENUM, pageNum);
    }

    public int getIntArgument(String name) {
        // An absent key reads as -1 here, while restoreState's getInt falls back to 0 for the same
        // missing STATE_PAGENUM.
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
     * Creates and attaches an empty arguments Bundle on first use; setArguments is accepted only
     * before the fragment becomes active, so a first call on a fragment without arguments belongs
     * in the constructor or just after it.
     */
    private Bundle getBundles() {
        Bundle b = getArguments();
        if (b == null) {
            b = new Bundle();
            setArguments(b);
        }
        return b;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores pageNum before logging it and before the subclass adapter is built.
        restoreState(savedInstanceState);
        CommonUtil.debug(TAG, "onActivityCreated pageNum=" + pageNum);

        // Header and footer must be added before setListAdapter, because ListView before API 19
        // rejects them once an adapter is set.
        View header = getHeaderView();
        if (header != null) {
            getListView().addHeaderView(header);
        }

        View footer = getFooterView();
        if (footer != null) {
            getListView().addFooterView(footer);
        }
        footerView = footer;

        // Whatever getAdapter returns, including null, is installed as the list adapter.
        adapter = getAdapter(savedInstanceState);
        setListAdapter(adapter);

        if (!isRetained) {
            isRetained = true;
        }
    }

    abstract protected BaseAdapter getAdapter(Bundle savedInstanceState);

    /**
     * Makes the selector of another pull-to-refresh list transparent, as onCreateView does for
     * this one.
     */
    protected void hideListViewItemBackground(PullToRefreshListView mListView) {

        Drawable d = mListView.getRefreshableView().getSelector();
        d.setAlpha(0);
    }

    protected View getHeaderView() {
        return null;
    }

    protected View getFooterView() {
        return null;
    }

    /**
     * savedInstanceState is not used; pageNum comes from the arguments, becomes 0 if the key is
     * absent, and is left unchanged if there are no arguments.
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
        CommonUtil.debug(TAG, "onItemLongClick Item longClicked id = " + id + ", position = "
                + position);
        // Logs, then returns false so the long press is not consumed and the list's own long-press
        // handling can still run.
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

        // attachToRoot is false because the framework attaches the returned view to container.
        v = inflater.inflate(R.layout.request_list, container, false);
        mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.request_lst);
        // Pull-down is the only refresh gesture; hitting the list's end is reported through
        // onLastItemVisible.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mPullRefreshListView.setOnRefreshListener(this);
        mPullRefreshListView.setOnLastItemVisibleListener(this);
        mPullRefreshListView.setLongClickable(true);

        // Listeners and styling for rows are applied to the inner ListView hosted by the
        // pull-to-refresh wrapper.
        actualListView = mPullRefreshListView.getRefreshableView();
        actualListView.setOnItemLongClickListener(this);

        actualListView.setVerticalFadingEdgeEnabled(false);
        actualListView.setDivider(null);
        // A transparent cache colour hint keeps scrolling rows from being drawn over a solid
        // colour, so the list background shows through.
        actualListView.setCacheColorHint(0x00000000);

        // Alpha 0 on the selector hides the highlight on pressed and focused rows.
        Drawable d = actualListView.getSelector();
        d.setAlpha(0);
        return v;
    }

    /**
     * Valid only after onCreateView, since ll_listback is looked up inside v; bgres is a drawable
     * resource id.
     */
    protected void setBackground(int bgres) {
        FrameLayout ll_listback = (FrameLayout) v.findViewById(R.id.ll_listback);
        background = this.getResources().getDrawable(bgres);
        ll_listback.setBackgroundDrawable(background);
    }

    /**
     * Differs from the framework's onCreateView in case and parameters, so the framework never
     * calls it.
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
     * Notifies the adapter so rows redraw, then ends the pull-to-refresh indicator; each step is
     * skipped while its object is still null.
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
        // With first visible 3 and 4 children, positions 3 to 6 are on screen, so pos 5 returns
        // child 2, while pos 9 gets a new, unattached view from the adapter parameter.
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
