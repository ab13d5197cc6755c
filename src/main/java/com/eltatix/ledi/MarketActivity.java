/*
 * Hosts the market tab as a two-page ViewPager: the "my following" page at index 0 and the "my
 * published" page at index 1. Two header buttons and the page-change listener keep the button
 * selection in step with the current page. Each fetch passes its page index as the request
 * sequence, which parseJsonResponse receives back as position to pick the MarketGridFragment to
 * fill. Both pages are refetched from page 1 on every resume. Results from child screens started
 * through the parent arrive in onTabActivityResult. Pressing back twice within two seconds
 * finishes this activity and its parent.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.eltatix.ledi.adapter.MarketFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleTabActivity;
import com.eltatix.ledi.fragment.MarketGridFragment;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.OnTabActivityResultListener;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

/**  集市界面
 */
public class MarketActivity extends BaseTitleTabActivity implements OnTabActivityResultListener {

    /**
     * These indices serve as the pager positions, as the pagenum argument of getData, and as the
     * position received in parseJsonResponse.
     */
    private static final int PAGE_FOLLOWING = 0;//关注
    private static final int PAGE_PUBLISH = 1;//发布
    private Button btnFollowing;
    private Button btnPublish;
    /**
     * Starting at 0 means the first back press always shows the toast instead of exiting.
     */
    private long willExitTime = 0;//按两次退出乐递

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_market_title_tab;
    }

    @Override
    protected boolean setTabTitlesAndIndex() {
        // titles, backgrounds and icons are parallel lists, one entry per page, and all three are
        // handed to MarketFragmentAdapter together.
        String[] title = {"我的关注", "我的发布"};
        for (String t : title) {
            titles.add(t);
        }

        int[] bgs = {R.drawable.request_tab_btn_bg_left, R.drawable.request_tab_btn_bg_right};
        for (int bg : bgs) {
            backgrounds.add(bg);
        }

        int[] ics = {R.drawable.express_select_boxicon_sending, R.drawable.express_select_boxicon_sending};
        for (int ic : ics) {
            icons.add(ic);
        }
        toolbarIndex = 3;

        return true;
    }

    @Override
    protected void setCmdButtons() {
        super.setCmdButtons();

        btnFollowing = (Button) findViewById(R.id.btn_following);
        if (btnFollowing != null) {
            btnFollowing.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mPager.setCurrentItem(0);
                }
            });
        }
        btnPublish = (Button) findViewById(R.id.btn_publish);
        if (btnPublish != null) {
            btnPublish.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mPager.setCurrentItem(1);
                }
            });
        }
        final Button btn_new_more = (Button) findViewById(R.id.btn_new_more);//查看更多集市
        if (btn_new_more != null) {
            btn_new_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGoodsNew();//点击进入新鲜集市页面
                }
            });
        }
    }

    private void startGoodsNew() {
        Intent intent = new Intent(this, MarketGoodsNewActivity.class);
        // Started through the parent activity. Request code 102 is handled in onTabActivityResult,
        // which refetches the published page and switches to it.
        getParent().startActivityForResult(intent, 102);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.removeAllViews();

        if (setTabTitlesAndIndex()) {
            mAdapter = new MarketFragmentAdapter(this.getSupportFragmentManager(),
                    this, titles, toolbarIndex, backgrounds, icons);
            mPager.setAdapter(mAdapter);
            // The pager opens on page 0, so the following button starts selected.
            setButtonFollowing();
        }

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == PAGE_FOLLOWING)//关注页
                {
                    setButtonFollowing();
                } else if (position == PAGE_PUBLISH) {
                    setButtonPublish();
                    MarketGridFragment fragment = (MarketGridFragment) mAdapter.getItem(position);
                    // The published page is fetched only while its adapter is empty. Otherwise its
                    // existing rows are just redrawn.
                    if (fragment.mAdapter.isEmpty()) {
                        getData(1,1);
                    } else {
                        fragment.mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    public void getData(int listpage, int pagenum) {//网络抓取数据
        nameValuePair.clear();
        // Page 1 sends no page parameter. For example, getData(3, 0) requests the following URL
        // with page=3.
        if (listpage > 1) {
            nameValuePair.add(new BasicNameValuePair("page", String.valueOf(listpage)));
        }

        String params = getNVPString(nameValuePair);
        String url = "";
        // A pagenum other than 0 or 1 leaves the URL empty.
        if (pagenum == 0)//我的关注
        {
            url = "https://api.courier-app.example/activities/following?" + params;
        }
        else if (pagenum == 1)//我的发布
        {
            url = "https://api.courier-app.example/activities/published?" + params;
        }

        showLoading = false;
        // pagenum travels as the request sequence and comes back as position in parseJsonResponse.
        addRequestGet(url, pagenum);
    }


    private void setButtonFollowing() {
        btnFollowing.setSelected(true);
        btnPublish.setSelected(false);
    }

    private void setButtonPublish() {
        btnPublish.setSelected(true);
        btnFollowing.setSelected(false);
    }

    /**
     * Pushes the same message and fan counts to every fragment in the adapter.
     */
    public void setFragmentHint(int msgCount, int fansCount) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            MarketGridFragment fragment = (MarketGridFragment) mAdapter.getItem(i);
            fragment.setHintCount(msgCount, fansCount);
        }
    }

    @Override
    protected void parseJsonResponse(JsonNode response, int position) {//解析网络抓取的数据

        super.parseJsonResponse(response, position);
        if (!okStatus(response)) {
            return;
        }
        JsonNode data = getJsonData(response);
        if (data != null) {
            // Both counts are read from the top-level data before data is replaced by its
            // activities array, and they default to 0 when missing.
            int msgCount = CommonUtil.getIntFieldValue(data, "new_msg_count", 0);
            int fansCount = CommonUtil.getIntFieldValue(data, "new_fans_count", 0);

            data = data.get("activities");//获取活动数据
            ArrayList<JsonNode> dataList = new ArrayList<JsonNode>(); //JsonNode为树形结构

            if (data != null && data.isArray()) {
                for (JsonNode d : data)//遍历数组
                {
                    dataList.add(d);
                }
            }
            MarketGridFragment fragment = (MarketGridFragment) mAdapter.getItem(position);
            if (fragment != null) {
                // The fragment's own listPage is passed back, so the fragment decides where the
                // new rows go.
                fragment.setListData(dataList, fragment.listPage);
                if (position == PAGE_FOLLOWING) {
                    // Only the following page displays the new message and fan counts.
                    fragment.setHintCount(msgCount, fansCount);
                }
            }

            // An empty result marks the page as fully loaded, hides its refresh header and turns
            // off load-more for that position.
            if (dataList.size() == 0) {
                fragment.loadAllData();
                hideListViewHeader(position);
                stopLoadMore(position);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both pages are refetched from page 1 each time the activity returns to the foreground.
        getData(1, PAGE_FOLLOWING);//我的关注

        getData(1, PAGE_PUBLISH);//我的发布
    }

    protected void stopLoadMore(int position) {
        MarketGridFragment fragment = (MarketGridFragment) mAdapter.getItem(position);
        if (fragment != null) {
            fragment.setLastItemVisible(false);
        }
    }


    /**
     * 集市子界面中的返回，根据父界面集市活动打开子界面的请求，处理子界面的返回结果
     */
    @Override
    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
        // Child results are routed here by request code: 102 comes from the goods screen opened by
        // startGoodsNew, and 103 from another child screen.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 102://切换到发布界面，获取数据
                // RESULT_OK or 11 refetches the published page and switches the pager to it.
                if (resultCode == RESULT_OK || resultCode == 11) {
                    getData(1, PAGE_PUBLISH);
                    mPager.setCurrentItem(PAGE_PUBLISH);
                }
                break;
            case 103:
                // 1101 refetches the page currently shown. 1104 refetches the published page and
                // switches to it.
                if (resultCode == 1101)
                {
                    refreshCurrentPage();
                } else if (resultCode == 1104) {
                    getData(1, PAGE_PUBLISH);
                    mPager.setCurrentItem(PAGE_PUBLISH);
                }
                break;
            default:
                break;
        }
    }


    //刷新当前页
    public void refreshCurrentPage() {
        // The current pager index doubles as the pagenum, so page 0 refetches following and page 1
        // refetches published.
        int page = mPager.getCurrentItem();
        getData(1, page);
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)//监听按键
        {
            // Example: with willExitTime at 0, a press at 10000 ms shows the toast and stores
            // 10000. A press at 11500 ms is 1500 ms later, so both activities finish. A press at
            // 12500 ms would instead be 2500 ms later and show the toast again.
            if (System.currentTimeMillis() - willExitTime > 2000) {//判断时间间隔
                CustomToast.makeText(this, "再按一次退出乐递", Toast.LENGTH_SHORT).show();
                willExitTime = System.currentTimeMillis();//更新
            } else {
                finish();
                getParent().finish();
            }
            // Returning true consumes the back press, so the default handling never closes the
            // screen directly.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
