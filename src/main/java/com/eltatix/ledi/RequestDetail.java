/*
 * Shows one or more request details as ViewPager pages, one fragment per string in mData.
 * initContent picks the mode: a "data" extra builds a single page of type 3, otherwise the
 * caller's list items and fragment position are used. getRequestDetail fetches an appointment and
 * tags the request with its page position. A JsonNode reply tagged up to 3000 goes to the fragment
 * on that page, while larger tags are operation codes whose outcome is toasted and may end the
 * activity with a result code. A JSONObject reply with ok status reports a sent request and
 * finishes with result 11.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.eltatix.ledi.adapter.RequestDetailFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.fragment.FragmentRequestDetail;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomToast;

import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDetail extends BaseTitleActivity {

    private ViewPager mViewPager;
    private RequestDetailFragmentAdapter mAdapter;
    private ArrayList<String> mData = new ArrayList<String>();

    public int result = 0;
    private int request_type;

    /**
     * Avatar, point level, names and count of a new request's target come from the launching
     * intent and are exposed through the getters below.
     */
    private String userAvatar = null;
    private float userPoint = 0;
    private String newRequestUserNames = "";
    private String newRequestUserCount = "";
    public String newRequestGoodsStr = "";
    public int select_req_type = -1;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_request_detail_viewpager;
    }

    @Override
    protected int getTitleStrId() {
        return 0;
    }

    @Override
    protected int getTitleLayout() {
        return 0;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public float getUserPoint() {
        return userPoint;
    }

    public String getUserNames (){
        return newRequestUserNames;
    }

    public String getUserCount (){
        return newRequestUserCount;
    }

    @Override
    protected void initContent() {
        Intent intent = getIntent();
        if (intent != null) {
            String reqinfo = intent.getStringExtra("data");
            if (reqinfo != null){
                userAvatar = intent.getStringExtra("avatar_thumb");
                userPoint = intent.getFloatExtra("point_level", 0);
                newRequestUserNames = intent.getStringExtra("name");
                newRequestUserCount = intent.getStringExtra("count");
                newRequestGoodsStr = intent.getStringExtra("goods");
                select_req_type = intent.getIntExtra("select_req_type", 0);
                CommonUtil.debug(TAG, "initContent userAvatar = " + userAvatar + ", userPoint = " + userPoint);
                String name = intent.getStringExtra("username");
                // The package name separates the request info, the user name and each express
                // order, e.g. info, name and orders A and B give info+pkg+name+pkg+A+pkg+B.
                reqinfo = reqinfo + this.getPackageName();
                reqinfo = reqinfo + name;
                ArrayList<String> express = intent.getStringArrayListExtra("express_orders");
                if (express != null){
                    for(String exp : express){
                        reqinfo = reqinfo + this.getPackageName();
                        reqinfo = reqinfo + exp;
                    }
                }
                mData.add(reqinfo);
                // Single-page mode always uses fragment type 3.
                request_type = 3;
            } else {
                // List mode takes the page strings and fragment type from the caller; the type is
                // -1 when no position is given.
                mData = intent.getStringArrayListExtra("list_items");
                request_type = intent.getIntExtra("fragment_position",-1);
            }
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mAdapter = new RequestDetailFragmentAdapter(getSupportFragmentManager(), mData, request_type);
            mViewPager.setAdapter(mAdapter);
            // Opens on the page given by "list_position", or the first page by default.
            int position = intent.getIntExtra("list_position", 0);
            mViewPager.setCurrentItem(position);
        }
    }

    @Override
    protected boolean restoreState(Bundle savedInstanceState) {
        return true;
    }

    public void getRequestDetail(int reqid, int position) {
        // Ids of 0 or less and negative positions are ignored; position is passed as the request
        // tag so the reply reaches the right page.
        if(reqid > 0 && position >=0 ) {
            String id = String.valueOf(reqid);
            // Clearing the shared nameValuePair keeps parameters from earlier requests out of this
            // query.
            nameValuePair.clear();
            String params = getNVPString(nameValuePair);
            String url = "https://api.app.example/appointments/" + id + "?" + params;
            addRequestGet(url, position);
        }
    }

    @Override
    protected void parseJsonResponse(JsonNode node, int position) {
        super.parseJsonResponse(node, position);
        // Tags up to 3000 are page positions; larger tags identify operations.
        if(position <= 3000) {
            FragmentRequestDetail fragment = (FragmentRequestDetail)mAdapter.getRegisteredFragment(position);
            if (fragment != null) {
                fragment.setRequestDetailData(node);
            }
        } else {
            // 解析撤销、删除、响应、拒绝等操作的结果
            String oprationCn = "";
            // Each code picks the operation name for the toast; a code not listed leaves the name
            // empty.
            if(position == 3001) {
                oprationCn = "撤销";
            } else if(position == 3002) {
                oprationCn = "删除";
            } else if(position == 3004) {
                oprationCn = "拒绝";
            } else if(position == 3003) {
                oprationCn = "响应";
            } else if(position == 3014) {
                oprationCn = "置顶";
            } else if(position == 3015) {
                oprationCn = "取消置顶";
            }else if(position == 3016) {
                oprationCn = "免打扰";
            }else if(position == 3017) {
                oprationCn = "取消免打扰";
            } else if(position == 3019) {
                oprationCn = "移出黑名单";
            } else if(position == 3018) {
                oprationCn = "加入黑名单";
            }

            if (okStatus(node)) {
                CustomToast.makeText(this, oprationCn + "成功",  Toast.LENGTH_SHORT).show();
                // Codes 3014 and 3015 finish with result 1102 and 3002 with 1101; every other code
                // updates the current page in place through toggleStatus.
                if(position == 3014 || position == 3015) {
                    setResult(1102);
                    this.finish();
                } else if(position == 3002) {
                    result = 1101;
                    setResult(result);
                    this.finish();
                }else{
                    int cur_page = mViewPager.getCurrentItem();
                    FragmentRequestDetail fragment = (FragmentRequestDetail)mAdapter.getRegisteredFragment(cur_page);
                    fragment.toggleStatus(position);
                }
            } else {
                // On failure the server's message field is shown after the operation name.
                String err = CommonUtil.getStringFieldValue(node, "message", "");
                CustomToast.makeText(this, oprationCn + "失败，原因：" + err,  Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void parseJsonResponse(JSONObject node, int position) {
        super.parseJsonResponse(node, position);
        try {
            String status = node.getString("status");
            switch (status) {
                case "ok":
                    CustomToast.makeText(this, "发送请求成功",  Toast.LENGTH_SHORT).show();
                    // Any other status text is shown as it is, and the screen stays open.
                    setResult(11);
                    this.finish();
                    break;
                default:
                    CustomToast.makeText(this, status,  Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
