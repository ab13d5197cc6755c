/*
 * Shows one market item in two modes picked by the intent's "type" extra: 0 is a user-posted
 * activity, fetched from the activities endpoint, and 1 is a mall goods, fetched from the goods
 * endpoint. restoreState reads the extras, binds the views and prefills the header from a JSON
 * node passed in. initContent then wires the lists and sends the detail request. Every server
 * reply comes back through parseJsonResponse, keyed by a request tag, and updates the matching
 * part of the screen. Likes, collects, comments, follows and menu actions all build their query
 * strings in the shared nameValuePair list, which each sender clears first. Sharing goes to the
 * market feed, to a chat contact, or to WeChat and Weibo on worker threads that download the share
 * image.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.eltatix.ledi.adapter.GoodsDetailAdapter;
import com.eltatix.ledi.adapter.MarketDetailCommentAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.data.Goods;
import com.eltatix.ledi.data.GoodsActivity;
import com.eltatix.ledi.data.GoodsComment;
import com.eltatix.ledi.data.GoodsInfoItem;
import com.eltatix.ledi.data.GoodsPicture;
import com.eltatix.ledi.data.GoodsSize;
import com.eltatix.ledi.data.LediAccount;
import com.eltatix.ledi.data.LediLocation;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialog;
import com.eltatix.view.CustomDialogMenu;
import com.eltatix.view.CustomDialogPopupCenter;
import com.eltatix.view.CustomDialogPopupShare;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomDialogShare;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.HeartDialog;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.IDialogShareCallback;
import com.eltatix.view.NestedListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * The activity is its own click listener for every view registered in initViews. It is also the
 * Weibo response handler, so share results delivered through handleWeiboResponse land in
 * onResponse.
 */
@SuppressLint({"InflateParams", "ClickableViewAccessibility", "HandlerLeak"})
public class MarketDetailDataActivity extends BaseTitleActivity implements View.OnClickListener, IWeiboHandler.Response {

    // Values of activity_type. TYPE_ORIGINAL is also sent as the "type" extra when opening an
    // original activity, and TYPE_FORWARDING reaches showShareDialog as its friend-share type.
    private static final int TYPE_ORIGINAL = 0;
    private static final int TYPE_FORWARDING = 1;
    // Id put into every request URL. It starts from the intent's "id" extra and is then replaced
    // by the passed node's id or by goodsActivity.id. A value of -1 blocks the like, collect and
    // want actions in onClick.
    private int activityId;

    // Goods status codes read by setStatusTag. Status 2 (deliverable) is also the only status for
    // which getGoodsProperties adds the trade and postage rows.
    private static final int STATUS_EXPECT = 0;
    private static final int STATUS_DELIVERED = 1;
    private static final int STATUS_DELIVERABLE = 2;
    // Viewer roles kept in PublishEr. They decide whether the follow button shows, which entries
    // showMenu offers, and whether "want" opens a request screen.
    private static final int PUBLISHER_SELF = 0;
    private static final int PUBLISHER_OTHER = 1;
    private static final int PUBLISHER_LEDI = 2;

    // 物集详情
    private NestedListView listViewGoodsDetail;

    // Adapter for the property rows in goodsInfo, which is filled by getGoodsProperties.
    private GoodsDetailAdapter adapter;
    // Backing list shared with commentAdapter. Every add or remove must be followed by
    // notifyDataSetChanged and a height remeasure, because the comment list is sized to its rows
    // inside the scroll view.
    private ArrayList<GoodsComment> dataList = new ArrayList<GoodsComment>();

    // Flipped by the title bar's expand button and passed to adapter.toggleGoodsDetail.
    private boolean isExpand = false;
    // Starts true. With this value the first tap on an unselected follow button only selects it,
    // and a second tap sends the unfollow request.
    private boolean isFollowed = true;
    private TextView txt_time;

    private LinearLayout rl_bg;
    private GlideCircleImageView img_head;
    // Role of the viewer toward the item. It is set first in restoreState from the "page" extra,
    // then again in showDetailData from the loaded account ids.
    private int PublishEr = PUBLISHER_OTHER;
    private ScrollView scroll;

    private ImageView txt_item_status;
    private TextView txt_content;
    private ImageView btn_content_more;
    private ImageView pic_shadow;
    private TextView txt_goods_name;
    private TextView txt_address;
    private TextView txt_user;

    private TextView txt_like_count;
    private TextView txt_comment_count;
    private ImageView img_item_like;

    private TextView txt_like_more;
    private ImageView btn_more;
    private Button btn_follow;
    private ImageView img_item_comment;
    private ListView listViewComments;


    // Request tags. Each request carries one of them, and parseJsonResponse switches on it to
    // choose the UI update. TYPE_GOODS_SHARE goes to the JSONObject overload instead.
    private static final int TYPE_GOODS_DETAIL = 11;
    private static final int TYPE_GOODS_PRAISE_ADD = 12;
    private static final int TYPE_GOODS_PRAISE_CANCEL = 13;

    private static final int TYPE_GOODS_COMMENT = 14;

    private static final int TYPE_GOODS_SHARE = 15;
    private static final int TYPE_GOODS_COLLECT_ADD = 16;
    private static final int TYPE_GOODS_COLLECT_CANCEL = 17;
    private static final int TYPE_GOODS_UNFOLLOW = 18;

    private static final int TYPE_GOODS_PURCHASE_CONFIRM = 19;
    private static final int TYPE_GOODS_CHECK_CENTS = 20;
    private static final int TYPE_GOODS_DELETE = 21;
    private static final int TYPE_GOODS_TO_BLACK = 22;
    private static final int TYPE_GOODS_FOLLOW = 23;
    private static final int TYPE_COMMENT_DELETE = 24;

    private TextView comment_empty;
    private LinearLayout goods_op_layout;
    private LinearLayout op_want;
    // Nicknames of the praisers, each followed by a space, as built by getPraisersList. The praise
    // add and cancel replies edit this text in place rather than rebuilding it.
    private String praisersStr;
    private TextView txt_forward;
    private TextView txt_forward_from;
    // Praiser count shown in the like counter. It is changed by one on each praise add or cancel
    // reply.
    private int praisersCount = 0;

    // Labels of the title bar menu. menuItemClick compares the clicked row's text with these
    // entries, so a label here is both what is shown and what gets matched.
    private static final String[] popup = {"查看原物品", "删除", "投诉与举报" , "加入黑名单"};
    private CustomDialogMenu menu;
    // Publisher account id and type taken from the detail reply. An id of -1 marks the official
    // account and disables follow, blacklist and the user goods screen.
    private int accountId = -1;
    private int accountType = -1;
    private int MyAccountId = -1;
    // Parsed detail. It is set from the passed node in restoreState and again from the reply in
    // showDetailData. Many click paths check it for null before use.
    private GoodsActivity goodsActivity = null;
    // img
    private LinearLayout ll_pics;
    private TextView txt_piccount;
    // True while the description text is fully expanded. It is switched by taps on the text or on
    // its "more" button.
    private boolean contentIsOpen = false;

    // True while every picture is shown. When false, only the first picture is visible.
    private boolean isExpandPics = false;
    // Mode from the intent's "type" extra. Only 0 and 1 have branches, so any other value skips
    // the prefill, the detail request and the mode-specific actions.
    private int GoodsType;
    private EditText edt_comment;
    private RelativeLayout input_comment_layout;

    private Goods goods;
    // goods_type of the passed mall node. The "want" button orders the goods when it is 0 and
    // checks points for an exchange when it is 1.
    private int MallGoodsType = -1;
    // Points price compared with the account's current points in exchangeEmoji and shown in the
    // confirm message.
    private float goodsPrice = 0;

    private ImageView btnSet;
    // Set from the reply's activity_type in GoodsType 0. When it equals TYPE_FORWARDING, the menu
    // offers the "view original" entry.
    private int activity_type = TYPE_ORIGINAL;
    private ImageView img_more;
    private ImageView img_item_shared;
    private ImageView img_item_marked;
    private ImageView img_item_wanted;
    private TextView txt_collect;

    // Rows for the property list. getGoodsProperties appends to it and adapter.setData hands it to
    // GoodsDetailAdapter.
    private ArrayList<GoodsInfoItem> goodsInfo = new ArrayList<GoodsInfoItem>();

    // Chat target chosen in the contact picker. It is the receiver of the image message built by
    // shareGoods.
    private String shareToFriendId = null;
    private EMConversation conversation = null;

    // Targets used by startOriginal. original_goods_id is filled only for official goods, and
    // original_id comes from the activity.
    private int original_id = -1; // remember the original id
    private int original_goods_id = -1;

    // Comment chosen for deletion by long press. It stays set after the delete, and
    // refreshCommentList removes the comment in dataList whose id equals it.
    private int del_comment_id = -1;
    // Copied from goods.is_official. When true, "view original" opens the mall goods instead of
    // another activity.
    private boolean is_official = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_market_detail;
    }

    @Override
    protected int getTitleStrId() {
        return R.string.str_goods_detail;
    }

    @Override
    protected int getTitleLayout() {
        return R.layout.activity_title_detail;
    }

    // Runs with the launching intent and returns false when there is none. initViews is called
    // before any view is touched, and the header is then prefilled from the "json_node" extra so
    // it shows before the detail reply arrives. Example: GoodsType 0 with page 1 sets
    // PUBLISHER_SELF and hides the want column and follow button. Page 0 sets PUBLISHER_OTHER, and
    // any other page keeps the field's default.
    @Override
    protected boolean restoreState(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {

            GoodsType = intent.getIntExtra("type", -1);
            activityId = intent.getIntExtra("id", -1);
            int page = intent.getIntExtra("page", -1);

            // If the JSON parse throws, node stays null and every prefill step below is skipped.
            // The detail reply fills the screen later.
            JsonNode node = null;

            try {
                node = CommonUtil.jsonToNode(intent.getStringExtra("json_node"));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Every findViewById binding happens here, so no view field may be used before this
            // call.
            initViews();
            // Mall goods are always published by the official account. The avatar, the title bar
            // menu, the follow button and the "wanted" tag are replaced or hidden without waiting
            // for data.
            if (GoodsType == 1) {
                PublishEr = PUBLISHER_LEDI;
                img_head.setImageResource(R.drawable.integral_icon_ledi);

                // hide more share
                btnSet.setVisibility(View.GONE);

                // hide follow button
                btn_follow.setVisibility(View.GONE);

                // hide key icon
                img_item_wanted.setVisibility(View.GONE);

                txt_user.setText("官方");
                if (node != null) {

                    // The node's own id replaces the intent id, and the value is -1 if the field
                    // is absent. The detail request in initContent uses this value.
                    activityId = CommonUtil.getIntFieldValue(node, "id", -1);
                    MallGoodsType = CommonUtil.getIntFieldValue(node, "goods_type", -1);
                    setItemTag(node);
                }
                // Mall goods get share, collect and exchange as their bottom actions.
                setBottomButton(R.string.btn_share, R.string.btn_mark, R.string.btn_exchange, R.drawable.tabbottom_icon_share,
                        R.drawable.tabbottom_icon_collection, R.drawable.tabbottom_icon_trunhad);
            } else if (GoodsType == 0) {

                if (page == 1) {
                    // my 物集
                    PublishEr = 0;

                    // No deliver/want button
                    goods_op_layout.setWeightSum(2);
                    op_want.setVisibility(View.GONE);
                    btn_follow.setVisibility(View.GONE);
                } else if (page == 0) {
                    PublishEr = 1;
                }

                if (node != null) {
                    try {
                        // A typed parse is tried first. If it fails, the else branch reads the
                        // same fields straight from the raw node with defaults.
                        goodsActivity = CommonUtil.nodeToObj(node, GoodsActivity.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (goodsActivity != null) {
                        setItemTag(goodsActivity);
                        txt_time.setText(CommonUtil.getTimeStr(goodsActivity.created_at));
                        ImageUtil.setImageUrlAndBorder(img_head, goodsActivity.account.avatar_thumb, R.drawable.portrait_man, R.drawable.portrait_intimate_0);

                        activityId = goodsActivity.id;
                        // setStatusTag may also hide the want column, depending on the status.
                        setStatusTag(txt_item_status, goodsActivity.goods.status);
                    } else {
                        setItemTag(node);
                        txt_time.setText(getTimeStr(node, "created_at"));
                        JsonNode accountNode = node.get("account");
                        ImageUtil.setImageUrlAndBorder(img_head, CommonUtil.getStringFieldValue(accountNode, "avatar_thumb",""), R.drawable.portrait_man, R.drawable.portrait_intimate_0);

                        activityId = CommonUtil.getIntFieldValue(node, "id", -1);
                        // A missing goods node or status reads as 0, which is STATUS_EXPECT.
                        int status = CommonUtil.getIntFieldValue(node.get("goods"), "status", 0);
                        setStatusTag(txt_item_status, status);
                    }
                }

                // User activities offer share, collect and want as their bottom actions.
                setBottomButton(R.string.btn_share, R.string.btn_mark, R.string.btn_want, R.drawable.tabbottom_icon_share,
                        R.drawable.tabbottom_icon_collection, R.drawable.tabbottom_icon_trunhad);
            }
        } else {
            return false;
        }

        // When the activity is recreated, the intent is handed to the Weibo API so a pending share
        // result reaches onResponse. The null check skips this if initWeibo has not run yet.
        if (savedInstanceState != null) {
            if (mWeiboShareAPI != null) {
                mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
            }
        }
        return true;
    }

    // Builds both list adapters, hides the content until the detail reply arrives, and sends that
    // detail request tagged TYPE_GOODS_DETAIL. Only the user activity branch shows a progress
    // dialog.
    @Override
    protected void initContent() {

        listViewGoodsDetail = (NestedListView) findViewById(R.id.lst_goods_detail);
        listViewGoodsDetail.setVisibility(View.VISIBLE);
        // The adapter starts on the still empty goodsInfo. showDetailData fills it later and
        // notifies.
        adapter = new GoodsDetailAdapter(this, 0, goodsInfo);
        listViewGoodsDetail.setAdapter(adapter);

        listViewComments = (ListView) findViewById(R.id.lst_comment);
        commentAdapter = new MarketDetailCommentAdapter(this, 0, dataList, 201);
        listViewComments.setAdapter(commentAdapter);
        listViewComments.setOnItemClickListener(commentItemClick);
        // A tap replies to a comment. A long press offers copy or delete on the viewer's own
        // comments.
        listViewComments.setOnItemLongClickListener(commentLongClick);

        comment_empty = (TextView) findViewById(R.id.comment_empty);
        comment_empty.setOnClickListener(this);

        rl_bg = (LinearLayout) findViewById(R.id.rl_bg);
        // INVISIBLE rather than GONE keeps the layout in place while the details are hidden.
        // showDetailData makes it visible on a parsed reply.
        rl_bg.setVisibility(View.INVISIBLE);

        // nameValuePair is shared by every request builder, so it is cleared to drop parameters
        // left from an earlier request.
        nameValuePair.clear();
        String url = getNVPString(nameValuePair);
        if (GoodsType == 0) {
            showProgressDialog();
            url = "https://api.market.example/activities/" + activityId + "?" + url;
            addRequestGet(url, TYPE_GOODS_DETAIL);
        } else if (GoodsType == 1) {
            url = "https://api.market.example/goods/" + activityId + "?" + url;
            addRequestGet(url,TYPE_GOODS_DETAIL);
        }

        img_more = (ImageView) findViewById(R.id.img_more);
        // The "more comments" mark appears only above three comments. dataList is still empty
        // here, so it starts hidden.
        img_more.setVisibility(commentAdapter.getCount() > 3 ? View.VISIBLE : View.GONE);

        //新浪微博分享
        initWeibo();

    }

    // 新浪微博处理
    // 微博 Web 授权类，提供登陆等功能
    private AuthInfo mAuthInfo;

    // SSO 授权, ALL IN ONE   如果手机安装了微博客户端则使用客户端授权,没有安装则使用 WEB 授权
    private SsoHandler mSsoHandler;

    // 微博微博分享接口实例
    private IWeiboShareAPI mWeiboShareAPI = null;

    public static final int SHARE_CLIENT = 1;
    public static final int SHARE_ALL_IN_ONE = 2;
    public static final String KEY_SHARE_TYPE = "key_share_type";

    // Creates the auth info and SSO handler and registers with the Weibo client.
    // shareToSinaWeiboTimeline later replaces mSsoHandler with a fresh one before authorizing.
    private void initWeibo() {
        // 创建微博实例
        mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "");

        mSsoHandler = new SsoHandler(this, mAuthInfo);
        // 创建微博分享接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        mWeiboShareAPI.registerApp();      // 将应用注册到微博客户端

    }

    // Preference keys for the saved Weibo token. readAccessToken and writeAccessToken must use the
    // same three keys.
    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";

    // Token used by the last Weibo share attempt, either loaded from preferences or returned by
    // authorization.
    private Oauth2AccessToken mAccessToken;

    // Shows a confirm dialog. Its second button sends the deletion of del_comment_id with
    // TYPE_COMMENT_DELETE, so the caller must set that field before calling. The reply then calls
    // refreshCommentList to drop the comment locally.
    private void deleteComment() {

        CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(this, "", R.drawable.integral_exchange_btn_cancel, R.drawable.integral_exchange_btn_sure, "确定删除此评论?", new IDialogCallback() {

            @Override
            public void onBtn2Click() {
                // yes command
                nameValuePair.clear();

                String url = BaseTitleActivity.getNVPString(nameValuePair);
                url = "https://api.market.example/comments/" + del_comment_id + "?" + url;
                addRequest(3, url, TYPE_COMMENT_DELETE);
            }

            @Override
            public void onBtn1Click() {
                // do nothing
            }
        });

        dialog.show();
        dialog.hideEditText();
        dialog.hideImageLayout();
        dialog.setContextCenter();
    }

    // Sizes a list inside the scroll view to its full content, so all rows show without the list
    // scrolling by itself. It builds and measures every row, then sets the height to the sum of
    // the rows plus the dividers between them. Example: three rows of 100px with a 2px divider
    // give 300 + 2 × 2 = 304. With zero or one item the height is left as it was.
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // Rows are measured no wider than the list's current width. Before the list has been laid
        // out, that width is 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        int size = listAdapter.getCount();
        if (size > 1) {
            for (int i = 0; i < size; i++) {
                // Each row is built fresh with no recycled view, so the measurement does not
                // depend on rows already on screen.
                View view = listAdapter.getView(i, null, listView);
                view.setLayoutParams(new AbsListView.LayoutParams(desiredWidth, AbsListView.LayoutParams.WRAP_CONTENT));
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    // Only the author of a comment gets the menu: the comment's account id must equal the
    // logged-in id. The position check skips rows outside the adapter's items. Returning true
    // consumes the press, so the short-click reply handler does not also run.
    private AdapterView.OnItemLongClickListener commentLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < (commentAdapter.getCount())) {
                GoodsComment comment = (GoodsComment) commentAdapter.getItem(position);

                final LediAccount account = comment.account;

                int selfId = AccountUtil.getAccountID(MarketDetailDataActivity.this);
                int id2 = account.id;

                if (id2 == selfId) {
                    CustomDialog dialog = new CustomDialog(MarketDetailDataActivity.this, R.string.market_str_menu, R.string.market_str_copy, R.string.market_str_delete, new IDialogCallback() {
                        @Override
                        public void onBtn2Click() {
                            // The id is stored in a field because the confirm dialog in
                            // deleteComment reads it later, outside this callback.
                            del_comment_id = comment.id;

                            deleteComment();
                        }

                        @Override
                        public void onBtn1Click() {
                            // Copy puts the comment text on the system clipboard as plain text.
                            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                            // 将文本内容放到系统剪贴板里。
                            String text = comment.content;

                            ClipData myClip = ClipData.newPlainText("text", text);
                            cm.setPrimaryClip(myClip);
                            CustomToast.makeText(MarketDetailDataActivity.this, "已经复制到剪切板", Toast.LENGTH_SHORT).show();
                        }

                    });
                    dialog.show();
                }
            }
            return true;    // true consume the event
        }
    };

    // A tap opens the comment input as a reply. The tapped comment's id becomes the parent, and
    // the author's nickname becomes the hint.
    private AdapterView.OnItemClickListener commentItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < (commentAdapter.getCount())) {

                GoodsComment comment = (GoodsComment) commentAdapter.getItem(position);
                int comment_id = comment.id;

                final LediAccount account = comment.account;

                String username = "";
                // With no account the name stays empty, and inputComment then leaves the input's
                // hint unchanged.
                if (account != null) {
                    username = account.nickname;

                } else {
                    username = "";
                }


                inputComment(comment_id, username);
            }
        }
    };
    // Both default to true. Only the JsonNode overload of setItemTag reads them from data.
    // inputComment and startSelectShare show a prompt instead of acting when they are false.
    private boolean can_comment = true;
    private boolean can_share = true;

    // Routes each reply by its request tag after the base class has handled it. On a non-OK
    // status, a failed detail request shows a prompt whose first button closes the screen. Any
    // other failure shows the server's message, or a network hint if none.
    @Override
    protected void parseJsonResponse(JsonNode node,
                                     int requestTag) {
        super.parseJsonResponse(node, requestTag);
        if (okStatus(node)) {
            switch (requestTag) {

                case TYPE_GOODS_DETAIL:
                    JsonNode data = node.get("data");
                    if (data != null) {
                        // A reply without "data" leaves the screen hidden.
                        showDetailData(data);
                    }
                    break;
                case TYPE_GOODS_PRAISE_ADD:
                    // Own nickname is put in front of the praiser text. Example: "Ann Bob " with
                    // nickname "Cy" becomes "Cy Ann Bob ", and the count goes from 2 to 3.
                    img_item_like.setSelected(true);

                    String nickname = AccountUtil.getNickname(this);
                    praisersStr = nickname + " " + praisersStr;
                    praisersCount++;
                    showPraisers();
                    // Heart animation type 0 follows a praise.
                    showAnim(0);
                    break;
                case TYPE_GOODS_COMMENT:
                    CustomToast.makeText(this, "评论成功", Toast.LENGTH_LONG).show();
                    JsonNode comment = node.get("data");

                    GoodsComment goodsComment = null;
                    try {
                        // If parsing fails, the toast has still been shown and the input still
                        // closes, but no row is added.
                        goodsComment = CommonUtil.nodeToObj(comment, GoodsComment.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (goodsComment != null) {
                        // Index 0 puts the new comment at the top of the list.
                        dataList.add(0, goodsComment);

                        commentAdapter.notifyDataSetChanged();
                        CommonUtil.debug(TAG, "initContent commentAdapter.isEmpty() = " + commentAdapter.isEmpty());
                        img_more.setVisibility(commentAdapter.getCount() > 3 ? View.VISIBLE : View.GONE);
                        setListViewHeightBasedOnChildren(listViewComments);

                        txt_comment_count.setText(String.valueOf(dataList.size()));
                    }

                    input_comment_layout.setVisibility(View.GONE);
                    // This only changes dataList while del_comment_id is set by an earlier delete.
                    refreshCommentList();
                    break;
                case TYPE_COMMENT_DELETE:
                    CustomToast.makeText(this, "删除评论成功", Toast.LENGTH_LONG).show();
                     refreshCommentList();
                    break;
                case TYPE_GOODS_PRAISE_CANCEL:
                    // Removes own nickname from the praiser text. Example: "Ann Cy Bob " with " Cy
                    // " found at index 3 keeps substring(0, 4) = "Ann " and appends substring(7) =
                    // "Bob ", giving "Ann Bob ".
                    img_item_like.setSelected(false);

                    String myname = " " + AccountUtil.getNickname(this) + " ";
                    int index = praisersStr.indexOf(myname);

                    if (index != -1) {
                        praisersStr = praisersStr.substring(0, index + 1) + ((praisersStr.length() >= myname.length() + index) ? praisersStr.substring(myname.length() + index) : "");
                    } else {
                        myname = AccountUtil.getNickname(this) + " ";
                        index = praisersStr.indexOf(myname);

                        if (index != -1) {
                            praisersStr = praisersStr.substring(0, index) + ((praisersStr.length() >= myname.length() + index) ? praisersStr.substring(myname.length() + index) : "");
                        }
                    }

                    // The count drops by one even if neither search found the name.
                    praisersCount--;
                    showPraisers();
                    break;
                // A successful collect shows the "marked" tag. onClick reads that tag's visibility
                // as the collect state, and heart animation type 2 plays.
                case TYPE_GOODS_COLLECT_ADD:
                    txt_collect.setText(R.string.market_str_uncollect);
                    img_item_marked.setVisibility(View.VISIBLE);
                    showAnim(2);

                    break;
                case TYPE_GOODS_COLLECT_CANCEL:
                    txt_collect.setText(R.string.market_str_collect);
                    img_item_marked.setVisibility(View.GONE);
                    CustomToast.makeText(this, getResources().getString(R.string.market_str_uncollect) + "成功", Toast.LENGTH_SHORT).show();
                    break;
                case TYPE_GOODS_FOLLOW: {
                    CustomToast.makeText(this, getResources().getString(R.string.str_following_with) + "成功", Toast.LENGTH_SHORT).show();
                    // The follow button's background shows the follow state. isFollowed decides
                    // which request the next tap sends.
                    btn_follow.setBackgroundResource(R.drawable.market_follow_icon);
                    isFollowed = true;
                }
                break;
                case TYPE_GOODS_UNFOLLOW: {
                    CustomToast.makeText(this, getResources().getString(R.string.market_str_unfollow) + "成功", Toast.LENGTH_SHORT).show();
                    btn_follow.setBackgroundResource(R.drawable.boutique_btn_care_add);
                    isFollowed = false;
                }
                break;
                case TYPE_GOODS_PURCHASE_CONFIRM:
                    CustomToast.makeText(this, "兑换成功", Toast.LENGTH_LONG).show();
                    break;
                // The server's current points (default 0) go to exchangeEmoji, which chooses
                // between the confirm and the recharge dialogs.
                case TYPE_GOODS_CHECK_CENTS: {
                    int current_cents = CommonUtil.getIntFieldValue(node.get("data"), "current_cent", 0);
                    exchangeEmoji(current_cents);
                }
                break;
                // A blacklist or delete closes the screen with result code 1101 for the caller.
                case TYPE_GOODS_TO_BLACK:
                case TYPE_GOODS_DELETE:
                    setResult(1101);
                    finish();
                    break;
                default:
                    break;
            }
        } else {
            if (requestTag == TYPE_GOODS_DETAIL) {
                // 权限不足
                CustomDialogPrompt dialog = new CustomDialogPrompt(this, "", 0, CommonUtil.getStringFieldValue(node, "message", "对不起，您没有该权限"), new IDialogCallback() {

                    @Override
                    public void onBtn2Click() {
                    }

                    @Override
                    public void onBtn1Click() {
                        finish();
                    }
                });
                dialog.show();
            } else {
                CustomToast.makeText(this, CommonUtil.getStringFieldValue(node, "message", "网络异常 请检查网络"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Drops the comment whose id is del_comment_id, then refreshes the count. The loop breaks
    // right after remove, so the for-each iterator is never advanced past a structural change,
    // which would throw ConcurrentModificationException. The count label is rewritten even when no
    // id matched.
    private void refreshCommentList() {
        if (del_comment_id != -1) {
            for(GoodsComment node :dataList) {
                int del_id = node.id;
                if (del_id == del_comment_id) {
                    dataList.remove(node);
                    commentAdapter.notifyDataSetChanged();

                    img_more.setVisibility(commentAdapter.getCount() > 3 ? View.VISIBLE : View.GONE);
                    setListViewHeightBasedOnChildren(listViewComments);
                    break;
                }
            }
            txt_comment_count.setText("" + dataList.size());

        }
    }

    // Fills the whole screen from a detail reply: viewer role, description, pictures, property
    // rows, praisers, comments, header, forward label and location. If the parse fails and
    // goodsActivity is still null, nothing is shown and the content stays invisible.
    private void showDetailData(JsonNode node) {
        try {
            goodsActivity = CommonUtil.nodeToObj(node, GoodsActivity.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (goodsActivity != null) {
            rl_bg.setVisibility(View.VISIBLE);

            MyAccountId = AccountUtil.getAccountID(this);

            LediAccount accountNode = goodsActivity.account;
            // Kept for the "view original" menu entry.
            original_id = goodsActivity.original_id;        //set the remember original id

            accountId = accountNode.id;
            accountType = accountNode.account_type;



            // hide follow button if self or ledi account
            if (accountId == -1) {
                // An account id of -1 marks the official publisher. It gets the official avatar
                // and no follow button or menu.
                PublishEr = PUBLISHER_LEDI;

                img_head.setImageResource(R.drawable.integral_icon_ledi);

                // hide more share
                btnSet.setVisibility(View.GONE);

                // hide follow button
                btn_follow.setVisibility(View.GONE);
            } else {
                // The viewer is PUBLISHER_SELF when the publisher id equals the logged-in id. Only
                // other users' items show the follow button.
                PublishEr = (accountId == MyAccountId) ? PUBLISHER_SELF : PUBLISHER_OTHER;

                // hide follow button
                btn_follow.setVisibility(PublishEr == PUBLISHER_SELF ? View.GONE : View.VISIBLE);
            }

            goods = goodsActivity.goods;
            is_official = goods.is_official;
            if (is_official) {
                // Official goods remember their goods id, so startOriginal can open them in the
                // mall detail screen.
                original_goods_id = goods.id;   //remember the original goods id
            }

            txt_content.setText(CommonUtil.replaceReturn(goods.content));
            // Descriptions longer than three lines are cut to three with an ellipsis, and the
            // "more" button appears. onClick switches between this and the full text.
            int layout_height = txt_content.getLineCount();
            if (layout_height > 3) {
                contentIsOpen = false;
                txt_content.setLines(3);
                txt_content.setEllipsize(TextUtils.TruncateAt.END);
                btn_content_more.setVisibility(View.VISIBLE);
            }
            ArrayList<GoodsPicture> pic_data = goods.pictures;
            if (pic_data != null) {
                int size = pic_data.size();
                if (size > 0) {
                    // Old pictures are cleared so a repeated reply does not add duplicates.
                    ll_pics.removeAllViews();

                    int ll_pics_width = ll_pics.getMeasuredWidth();
                    for (int i = 0; i < size; i++) {
                        GoodsPicture pic = pic_data.get(i);

                        PhotoView netImageView = new PhotoView(this);
                        netImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                        // Each picture keeps its aspect ratio at the container's width. Example:
                        // width 1080 with an 800×600 picture gives a height of 1080 × 600 / 800 =
                        // 810 in integer math.
                        lp.height = ll_pics_width * pic.height / pic.width;
                        lp.width = ll_pics_width;
                        // Only the first picture starts visible. The others stay GONE until
                        // togglePics, with a 3dp gap above each.
                        if (i > 0) {
                            netImageView.setVisibility(View.GONE);
                            lp.topMargin = CommonUtil.dp(3);
                        }

                        netImageView.setBackgroundResource(R.drawable.bg_goods_pic_stroke);
                        ll_pics.addView(netImageView, lp);

                        Glide.with(this).load(pic.url).into(netImageView);

                        // A final copy of the index for the listener, which opens the full-screen
                        // viewer at this picture on double tap.
                        final int position = i;

                        netImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                // A single tap expands or collapses the picture column.
                                togglePics();
                                return true;
                            }

                            @Override
                            public boolean onDoubleTapEvent(MotionEvent e) {
                                return false;
                            }

                            @Override
                            public boolean onDoubleTap(MotionEvent e) {
                                startImageShow(position);
                                return true;
                            }
                        });
                    }

                }
            }
            pic_shadow.setVisibility(View.VISIBLE);
            // The picture count label appears only with two or more pictures and shows their
            // total.
            txt_piccount.setVisibility(pic_data != null && pic_data.size() > 1 ? View.VISIBLE : View.GONE);
            txt_piccount.setText("" + (pic_data == null ? 0 : pic_data.size()));

            // Writes the name label and appends the property rows to goodsInfo. It does not clear
            // goodsInfo first.
            getGoodsProperties(goods);

            adapter.setData(goodsInfo);
            adapter.notifyDataSetChanged();
            setListViewHeightBasedOnChildren(listViewGoodsDetail);

            ArrayList<LediAccount> praisers = goodsActivity.praisers;
            // Rebuilds the praiser text and count from the reply before they are shown.
            getPraisersList(praisers);
            showPraisers();
            txt_like_count.setText(String.valueOf(praisersCount));

            ArrayList<GoodsComment> comments = goodsActivity.comments;
            // The reply's comments are appended behind any already in dataList.
            dataList.addAll(comments);

            commentAdapter.notifyDataSetChanged();

            img_more.setVisibility(commentAdapter.getCount() > 3 ? View.VISIBLE : View.GONE);
            setListViewHeightBasedOnChildren(listViewComments);

            txt_comment_count.setText(String.valueOf(dataList.size()));


            // With no comments the empty view shows. Tapping it opens the comment input, as wired
            // in initContent.
            listViewComments.setEmptyView(comment_empty);


            // User activities also refresh the header, the time and the status tag from the loaded
            // data.
            if (GoodsType == 0) {
                setItemTag(goodsActivity);
                ImageUtil.setImageUrlAndBorder(img_head, accountNode.avatar_thumb, R.drawable.portrait_man, R.drawable.portrait_intimate_0);
                txt_time.setText(CommonUtil.timeCompare(CommonUtil.getStringFieldValue(node, "created_at",""),0));

                setStatusTag(txt_item_status, goods.status);
                activity_type = goodsActivity.activity_type;
                // activity_type 1 marks a forwarded item. It shows the original poster's nickname
                // and hides the want column.
                switch (activity_type) {
                    case 1:
                        if (goods != null){
                            LediAccount oriAccount = goods.account;
                            txt_forward.setVisibility(View.VISIBLE);

                            txt_forward_from.setText(oriAccount.nickname);

                            goods_op_layout.setWeightSum(2);
                            op_want.setVisibility(View.GONE);
                          }
                          break;
                    default:
                            txt_forward.setVisibility(View.GONE);
                            txt_forward_from.setVisibility(View.GONE);
                            break;
                }
                // The address is the city plus the detail, else the city plus the district, else
                // the city alone. Example: city "A", empty detail and district "B" give "A ・ B".
                LediLocation addr = goods.location;
                if (addr != null) {
                    findViewById(R.id.img_pin).setVisibility(View.VISIBLE);
                    String city = addr.city;
                    String detail = addr.detail;
                    if (!detail.isEmpty()) {
                        txt_address.setText(city + " ・ " + detail);
                    } else {
                        String dist = addr.district;
                        if (!dist.isEmpty()) {
                            txt_address.setText(city + " ・ " + dist);
                        } else {
                            txt_address.setText(city);
                        }
                    }
                }


            } else if (GoodsType == 1) {
            }
            // The reset is posted so it runs after the current UI work, once the newly filled
            // content is in place.
            scroll.post(new Runnable() {

                @Override
                public void run() {
                    scroll.scrollTo(0, 0);
                }
            });
        }
    }

    // Flips between showing only the first picture and showing all of them. With a single picture
    // the shadow stays visible and nothing else changes. With several, the extra pictures and the
    // count label change visibility in opposite directions.
    private void togglePics() {
        isExpandPics = !isExpandPics;

        pic_shadow.setVisibility(isExpandPics ? View.INVISIBLE : View.VISIBLE);

        int size = ll_pics.getChildCount();
        if (size > 0) {
            if (size == 1) {
                pic_shadow.setVisibility(View.VISIBLE);
            } else {
                txt_piccount.setVisibility(isExpandPics ? View.GONE : View.VISIBLE);

                PhotoView netImageView = null;
                for (int i = 0; i < size; i++) {
                    netImageView = (PhotoView) ll_pics.getChildAt(i);
                    if (netImageView != null && i > 0) {
                        netImageView.setVisibility(isExpandPics ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
    }

    // Sets the shared, collected and wanted tags, the like state, the collect label and the user
    // name from the raw node's flags. Missing flags read as false. This is also the only place
    // can_comment and can_share are read, with true as their default.
    private void setItemTag(JsonNode node) {

        boolean showtag = CommonUtil.getBooleanFieldValue(node, "has_shared", false);
        img_item_shared.setImageResource(R.drawable.boutique_icon_share);
        img_item_shared.setVisibility(showtag ? View.VISIBLE : View.GONE);

        showtag = CommonUtil.getBooleanFieldValue(node, "has_stored", false);
        img_item_marked.setImageResource(R.drawable.boutique_icon_collect);
        img_item_marked.setVisibility(showtag ? View.VISIBLE : View.GONE);
        txt_collect.setText(showtag ? getResources().getString(R.string.market_str_uncollect) : getResources().getString(R.string.market_str_collect));

        showtag = CommonUtil.getBooleanFieldValue(node, "has_claimed", false);
        img_item_wanted.setImageResource(R.drawable.boutique_icon_want);
        img_item_wanted.setVisibility(showtag ? View.VISIBLE : View.GONE);

        showtag = CommonUtil.getBooleanFieldValue(node, "has_praised", false);
        img_item_like.setSelected(showtag);

        JsonNode accountNode = node.get("account");

        txt_user.setText(CommonUtil.getStringFieldValue(accountNode, "nickname", ""));

        can_comment = CommonUtil.getBooleanFieldValue(node, "can_comment", true);
        can_share = CommonUtil.getBooleanFieldValue(node, "can_share", true);
    }

    // Same tag and label updates as the JsonNode overload but from typed fields. It also adds the
    // account type icon to the user name. can_comment and can_share are left unchanged.
    private void setItemTag(GoodsActivity node) {

        img_item_shared.setImageResource(R.drawable.boutique_icon_share);
        img_item_marked.setImageResource(R.drawable.boutique_icon_collect);
        img_item_wanted.setImageResource(R.drawable.boutique_icon_want);

        img_item_shared.setVisibility(node.has_shared ? View.VISIBLE : View.GONE);
        img_item_marked.setVisibility(node.has_stored ? View.VISIBLE : View.GONE);
        txt_collect.setText(node.has_stored ? getResources().getString(R.string.market_str_uncollect) : getResources().getString(R.string.market_str_collect));

        img_item_wanted.setVisibility(node.has_claimed ? View.VISIBLE : View.GONE);
        img_item_like.setSelected(node.has_praised);

        LediAccount accountNode = node.account;
        if (accountNode != null) {
            txt_user.setText(accountNode.nickname);

            AccountUtil.setAccountTypeDrawable(accountNode.account_type, txt_user);

        }
    }

    // Opens the full-screen viewer with the picture list serialized as JSON in "pictures" and the
    // start index in "addr". If serialization fails, the viewer is still started, without the
    // list.
    private void startImageShow(int position) {
        CommonUtil.debug(TAG, "startImageShow");

        if (goodsActivity != null) {
            ArrayList<GoodsPicture> pics = goodsActivity.goods.pictures;
            if (pics != null) {
                Intent intent = new Intent(this, ImageShowActivity.class);
                try {
                    intent.putExtra("pictures", CommonUtil.objToJson(pics));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                intent.putExtra("addr", position);
                startActivity(intent);
            }
        }
    }

    // Praiser text longer than 18 characters is cut to 18 and followed by a total count suffix,
    // and the "more" button appears. Example: a 25-character text shows its first 18 characters
    // and "..等N人觉得赞". The like counter is rewritten every time.
    private void showPraisers() {
        if (praisersStr.length() > 18) {
            txt_like_more.setText(praisersStr.substring(0, 18) + "..等" + praisersCount + "人觉得赞");
            btn_more.setVisibility(View.VISIBLE);
        } else {
            txt_like_more.setText(praisersStr);
            btn_more.setVisibility(View.GONE);
        }
        txt_like_count.setText(String.valueOf(praisersCount));
    }

    @Override
    protected void setCmdButtons() {
        super.setCmdButtons();

        // The title layout may not contain this button, hence the null check. Its selected state
        // mirrors isExpand.
        final ImageView btn = (ImageView) findViewById(R.id.btn_expand);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isExpand = !isExpand;
                    if (adapter != null) {
                        adapter.toggleGoodsDetail(isExpand);
                        adapter.notifyDataSetChanged();
                        btn.setSelected(isExpand);
                    }
                }
            });
        }
    }

    // Binds every view field and registers this activity as click listener for the header, like,
    // comment, follow, content and menu views. The scroll view's touch listener closes the comment
    // input when the page is dragged.
    private void initViews() {
        img_item_shared = (ImageView) findViewById(R.id.img_item_shared);
        img_item_marked = (ImageView) findViewById(R.id.img_item_marked);
        img_item_wanted = (ImageView) findViewById(R.id.img_item_wanted);
        img_item_like = (ImageView) findViewById(R.id.img_item_like);
        img_item_like.setOnClickListener(this);

        img_head = (GlideCircleImageView) findViewById(R.id.img_head);
        img_head.setOnClickListener(this);

        txt_user = (TextView) findViewById(R.id.txt_user);
        txt_user.setOnClickListener(this);

        txt_forward = (TextView) findViewById(R.id.txt_forward);
        txt_forward_from = (TextView) findViewById(R.id.txt_forward_user);
        txt_forward_from.setOnClickListener(this);

        txt_time = (TextView) findViewById(R.id.txt_time);

        btn_follow = (Button) findViewById(R.id.btn_follow);
        btn_follow.setOnClickListener(this);

        txt_content = (TextView) findViewById(R.id.txt_content);
        txt_content.setOnClickListener(this);

        btn_content_more = (ImageView) findViewById(R.id.btn_content_more);
        btn_content_more.setOnClickListener(this);
        pic_shadow = (ImageView) findViewById(R.id.pic_shadow);

        txt_item_status = (ImageView) findViewById(R.id.txt_item_status);

        txt_address = (TextView) findViewById(R.id.txt_address);
        txt_goods_name = (TextView) findViewById(R.id.txt_goods_name);

        txt_like_count = (TextView) findViewById(R.id.txt_like_count);

        img_item_comment = (ImageView) findViewById(R.id.img_item_comment);
        img_item_comment.setOnClickListener(this);
        txt_comment_count = (TextView) findViewById(R.id.txt_comment_count);

        txt_like_more = (TextView) findViewById(R.id.txt_like_more);

        btn_more = (ImageView) findViewById(R.id.btn_more);
        btn_more.setOnClickListener(this);

        goods_op_layout = (LinearLayout) findViewById(R.id.goods_op_layout);
        op_want = (LinearLayout) findViewById(R.id.ll_33);
        txt_collect = (TextView) findViewById(R.id.txt_32);
        input_comment_layout = (RelativeLayout) findViewById(R.id.input_comment_layout);
        edt_comment = (EditText) findViewById(R.id.edit_comment);

        btnSet = (ImageView) findViewById(R.id.titlebar_set_btn);
        btnSet.setImageResource(R.drawable.tabtop_icon_more);
        btnSet.setVisibility(View.VISIBLE);
        btnSet.setOnClickListener(this);

        scroll = (ScrollView) findViewById(R.id.scroll);
        scroll.setOnTouchListener(new TouchListenerImpl());

        txt_piccount = (TextView) findViewById(R.id.txt_piccount);

        ll_pics = (LinearLayout) findViewById(R.id.ll_pics);
        ll_pics.setVisibility(View.VISIBLE);


    }

    // Returns null for a missing or empty field. TextView.setText(null) then shows an empty label.
    private String getTimeStr(JsonNode node, String title) {
        String time = CommonUtil.getStringFieldValue(node, title, "");
        if (time.isEmpty()) {
            return null;
        } else {
            return CommonUtil.getTimeStr(time);
        }
    }

    // Sets the status icon. Expected and delivered items hide the want column and drop the weight
    // sum to 2. Deliverable items keep it. Unknown codes get the expected icon but leave the
    // column as it is.
    private void setStatusTag(ImageView txtView, int status) {

        switch (status) {
            case STATUS_EXPECT:
                txtView.setImageResource(R.drawable.boutique_icon_expect_detail);
                goods_op_layout.setWeightSum(2);
                op_want.setVisibility(View.GONE);
                break;
            case STATUS_DELIVERED:
                txtView.setImageResource(R.drawable.boutique_icon_send_detail);
                goods_op_layout.setWeightSum(2);
                op_want.setVisibility(View.GONE);
                break;
            case STATUS_DELIVERABLE:
                txtView.setImageResource(R.drawable.boutique_icon_transitive_detail);
                break;

            default:
                txtView.setImageResource(R.drawable.boutique_icon_expect_detail);
                break;
        }
    }

    // Stretches the vertical line to the content height. This is done on focus change because
    // heights are valid by then. It runs on each focus change, so the line follows content that
    // has grown since.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // stretch the vertical line to the height of the content
        RelativeLayout rl_content = (RelativeLayout) findViewById(R.id.rl_content);
        ImageView goods_line_vertical = (ImageView) findViewById(R.id.goods_line_vertical);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) goods_line_vertical.getLayoutParams();
        params.height = rl_content.getHeight();
        goods_line_vertical.setLayoutParams(params);

    }

    // get praisers names
    private void getPraisersList(ArrayList<LediAccount> praisers) {
        if (praisers == null) {
            praisersStr = "";

            return;
        }
        int size = praisers.size();
        if (size == 0) {
            praisersStr = "";
            return;
        }
        StringBuilder sb = new StringBuilder();
        praisersCount = 0;

        for (LediAccount node : praisers) {
            praisersCount++;
            sb.append(node.nickname).append(" ");
        }
        praisersStr = sb.toString();
    }

    // Sets the name label as brand, name and quantity, then appends rows in a fixed order:
    // original price; trade, extra and postage rows for status 2; origin, date, material, size,
    // weight and links. Example: brand "X", name "Lamp" and quantity 2 give "X Lamp 2件". A
    // quantity of 0 drops the suffix.
    private void getGoodsProperties(Goods node) {
        int num = node.quantity;
        String name = ((TextUtils.isEmpty(node.brand) ? "" : (node.brand + " ")) + node.name + (num > 0 ? (" " + num + "件") : ""));
        txt_goods_name.setText(name);

        // A price of 0 is treated as absent, and no row is added.
        if (node.original_price != 0.0f) {

            GoodsInfoItem old_price = new GoodsInfoItem();

            old_price.name = "物品原价";
            String price = String.valueOf(node.original_price);
            // Float.toString always prints at least one fractional digit, so whole prices end in
            // ".0". Cutting the last two characters turns "120.0" into "120", while a value such
            // as "10.05" is kept whole.
            if (price.endsWith(".0")) {
                price = price.substring(0, price.length() - 2);
            }

            price = price + " 元";
            old_price.value = price;
            old_price.iconRes = R.drawable.market_icon_from_originalcost;

            goodsInfo.add(old_price);
        }

        // Trade and postage rows appear only for status 2 (STATUS_DELIVERABLE).
        if (node.status == 2) {
            GoodsInfoItem type = new GoodsInfoItem();
            // The row is added before its value is set. It is the same object, so the value
            // assigned in the switch is what the adapter shows.
            goodsInfo.add(type);
            type.name = "交换方式";
            type.iconRes = R.drawable.itemdetail_exchangemode;
            // Trade codes: 0 free, 1 points (adds a points row), 2 currency (adds a current price
            // row if nonzero), 3 barter and 4 other (each adds the remark if present). Unknown
            // codes leave the value unset.
            switch (node.trade) {
                case 0:
                    type.value = "免费";
                    break;
                case 1: {
                    type.value = "积分";

                    GoodsInfoItem cent = new GoodsInfoItem();
                    cent.name = "所需积分";
                    // The points amount is printed as String.valueOf gives it, without the ".0"
                    // trimming applied to the price rows.
                    cent.value = String.valueOf(node.current_price);
                    cent.iconRes = R.drawable.market_icon_from_integration;

                    goodsInfo.add(cent);
                }
                break;
                case 2: {
                    type.value = "货币";

                    GoodsInfoItem currency = new GoodsInfoItem();
                    currency.name = "物品现价";
                    if (node.current_price != 0.0f) {
                        String price = String.valueOf(node.current_price);
                        if (price.endsWith(".0")) {
                            price = price.substring(0, price.length() - 2);
                        }

                        price = price + " 元";
                        currency.value = price;
                        currency.iconRes = R.drawable.market_icon_from_price;

                        goodsInfo.add(currency);
                    }
                }
                break;
                case 3:
                    type.value = "易物";
                    if (!TextUtils.isEmpty(node.trade_remark)) {
                        GoodsInfoItem exchange = new GoodsInfoItem();
                        exchange.name = "期待交换";
                        exchange.value = node.trade_remark;

                        exchange.iconRes = R.drawable.market_icon_from_more;
                        goodsInfo.add(exchange);
                    }

                    break;
                case 4:
                    type.value = "其他";
                    if (!TextUtils.isEmpty(node.trade_remark)) {
                        GoodsInfoItem other = new GoodsInfoItem();
                        other.name = "其他方式";
                        other.value = node.trade_remark;
                        other.iconRes = R.drawable.market_icon_from_more;
                        goodsInfo.add(other);
                    }

                    break;

                default:

                    break;
            }
            GoodsInfoItem postage = new GoodsInfoItem();
            postage.name = "运费方式";
            // Postage codes: 0 receiver pays, 1 sender pays, 2 each pays. Any other code still
            // adds the row, with no value.
            if (node.postage_payment == 0) {
                postage.value = "收件人支付";
            } else if (node.postage_payment == 1) {
                postage.value = "发件人支付";
            } else if (node.postage_payment == 2) {
                postage.value = "各自支付";
            }
            postage.iconRes = R.drawable.itemdetail_feepayment;
            goodsInfo.add(postage);
        }

        if (!TextUtils.isEmpty(node.made_in)) {

            GoodsInfoItem madeIn = new GoodsInfoItem();
            madeIn.name = "物品产地";
            madeIn.value = node.made_in;
            madeIn.iconRes = R.drawable.itemdetail_productionplace;
            goodsInfo.add(madeIn);
        }
        if (!TextUtils.isEmpty(node.made_at)) {

            GoodsInfoItem madeAt = new GoodsInfoItem();
            madeAt.name = "生产日期";
            madeAt.value = CommonUtil.getStringDate(node.made_at);
            madeAt.iconRes = R.drawable.itemdetail_productiondate;
            goodsInfo.add(madeAt);
        }
        if (!TextUtils.isEmpty(node.material)) {
            GoodsInfoItem material = new GoodsInfoItem();
            material.name = "物品材质";
            material.value = node.material;
            material.iconRes = R.drawable.itemdetail_material;

            goodsInfo.add(material);
        }
        if (node.size != null) {
            GoodsSize size = node.size;

            // A size row needs a height and at least a length or a width. The three parts are
            // always printed in length × width × height order.
            if ((!TextUtils.isEmpty(size.length) || !TextUtils.isEmpty(size.width)) && !TextUtils.isEmpty(size.height)) {

                GoodsInfoItem goodssize = new GoodsInfoItem();
                goodssize.name = "物品尺寸";
                goodssize.value = size.length + " X " + size.width + " X " + size.height + " cm";
                goodssize.iconRes = R.drawable.itemdetail_size;

                goodsInfo.add(goodssize);
            }
        }
        if (node.weight != 0.0f) {
            GoodsInfoItem weight = new GoodsInfoItem();
            weight.name = "物品重量";
            weight.value = node.weight + " 千克";
            weight.iconRes = R.drawable.itemdetail_weight;

            goodsInfo.add(weight);
        }

        // Shop and video links share one row with an empty name. They are joined by a six-asterisk
        // marker, and the row is added when either link is non-empty.
        if (!TextUtils.isEmpty(node.shop_url) || !TextUtils.isEmpty(node.video_url)) {
            GoodsInfoItem url = new GoodsInfoItem();

            url.name = "";
            url.value = node.shop_url + "******" + node.video_url;

            url.iconRes = R.drawable.itemdetail_links;

            goodsInfo.add(url);
        }

    }

    private MarketDetailCommentAdapter commentAdapter;

    // Toggles the comment input. When comments are blocked, it only shows a prompt. Opening shows
    // the input, hides the action bar, focuses the field, sets a reply hint and installs a Done
    // handler. An id of -1 posts a top-level comment; any other id is sent as the parent. Opening
    // again while visible closes the input.
    private void inputComment(final int id, String name) {
        if (!can_comment) {
            CustomDialogPrompt dialog = new CustomDialogPrompt(this, "", 0, "由于该用户的设置,您不能回复");

            dialog.show();
        } else {

            InputMethodManager imm = (InputMethodManager) edt_comment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input_comment_layout.getVisibility() == View.GONE) {
                input_comment_layout.setVisibility(View.VISIBLE);
                goods_op_layout.setVisibility(View.GONE);

                edt_comment.requestFocus();
                if (!name.isEmpty()) {
                    edt_comment.setHint("回复  " + name);
                }
                // toggleSoftInput flips the keyboard state, so the open and close paths call it
                // the same way.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                // A new listener replaces the previous one on every open, so Done always sends
                // with the id and name of the latest call.
                edt_comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String comment = edt_comment.getText().toString();
                            if (!comment.isEmpty()) {

                                if (GoodsType == 0) {
                                    nameValuePair.clear();
                                    // User activities send the parent as comment_id. Mall goods
                                    // send it as parent_id together with goods_id.
                                    if (id != -1) {
                                        nameValuePair.add(new BasicNameValuePair("comment_id", String.valueOf(id)));
                                    }
                                    nameValuePair.add(new BasicNameValuePair("content", comment));
                                    String url = BaseTitleActivity.getNVPString(nameValuePair);
                                    url = "https://api.market.example/activities/" + activityId + "/comment?" + url;
                                    addRequest(1, url, TYPE_GOODS_COMMENT);
                                } else if (GoodsType == 1) {
                                    nameValuePair.clear();
                                    if (id != -1) {
                                        nameValuePair.add(new BasicNameValuePair("parent_id", String.valueOf(id)));
                                    }

                                    nameValuePair.add(new BasicNameValuePair("content", comment));
                                    nameValuePair.add(new BasicNameValuePair("goods_id", String.valueOf(activityId)));
                                    String url = BaseTitleActivity.getNVPString(nameValuePair);
                                    url = "https://api.market.example/goods/evaluate?" + url;
                                    addRequest(2, url, TYPE_GOODS_COMMENT);

                                }


                            } else {
                                CustomToast.makeText(MarketDetailDataActivity.this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Returning false lets the input method keep its default handling of the
                        // action.
                        return false;
                    }
                });

            } else {
                edt_comment.clearFocus();
                input_comment_layout.setVisibility(View.GONE);
                goods_op_layout.setVisibility(View.VISIBLE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    // Dispatches every click this activity is registered for. Like and collect read the current
    // state from the like button's selection and the marked tag's visibility, then send the
    // opposite request.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // user current activity
            case R.id.img_head:
                // The official publisher has no user page, so the avatar does nothing for it.
                if (goodsActivity != null && PublishEr != PUBLISHER_LEDI) {
                    String username = goodsActivity.account.username;
                    if (!TextUtils.isEmpty(username)) {
                        Intent user = new Intent(this, UserDetailActivity.class);
                        user.putExtra("username", username);
                        startActivity(user);
                    }
                }
               break;
            case R.id.btn_more: {
                // The "觉得赞" marker appears only in the truncated text, so finding it means the
                // next tap shows the full praiser text.
                String txt = txt_like_more.getText().toString();
                if (txt.indexOf("觉得赞") != -1) {
                    txt_like_more.setText(praisersStr);
                } else {
                    txt_like_more.setText(praisersStr.substring(0, 18) + "..." + praisersCount + "觉得赞");
                }
            }
            break;
            case R.id.titlebar_set_btn: {
                showMenu();

            }
            break;
            case R.id.ll_31://share
            {
                startSelectShare();

            }
            break;
            case R.id.ll_32://collect
            {
                if (activityId != -1) {
                    nameValuePair.clear();

                    if (GoodsType == 0) {
                        String url = getNVPString(nameValuePair);
                        // A visible marked tag means already collected. showLoading is cleared
                        // only for the add request.
                        if (img_item_marked.getVisibility() == View.VISIBLE) {
                            url = String.format("https://api.market.example/activities/%s/uncollect?", activityId) + url;
                            addRequest(1, url, TYPE_GOODS_COLLECT_CANCEL);
                        } else {
                            url = String.format("https://api.market.example/activities/%s/collect?", activityId) + url;
                            showLoading = false;
                            addRequest(1, url, TYPE_GOODS_COLLECT_ADD);
                        }
                    } else if (GoodsType == 1) {

                        nameValuePair.add(new BasicNameValuePair("goods_id", String.valueOf(activityId)));
                        String url = BaseTitleActivity.getNVPString(nameValuePair);

                        // Mall goods test the same tag the other way round: a hidden tag means not
                        // yet collected.
                        if (img_item_marked.getVisibility() == View.GONE) {
                            url = "https://api.market.example/goods/collect?" + url;
                            addRequest(2, url, TYPE_GOODS_COLLECT_ADD);
                        } else {
                            url = "https://api.market.example/goods/uncollect?" + url;
                            addRequest(2, url, TYPE_GOODS_COLLECT_CANCEL);
                        }
                    }
                }
            }
            break;
            case R.id.ll_33://want
            {
                if (activityId != -1) {
                    if (GoodsType == 0) {
                        // Own items have no want action. For others, the request screen gets the
                        // publisher ids, the header's nickname and time read back from their
                        // labels, the avatar, and the goods as JSON.
                        if (PublishEr != PUBLISHER_SELF) {

                            Intent intent = new Intent(this, RequestNewActivity.class);
                            intent.putExtra("type", 4);
                            intent.putExtra("id", accountId);
                            intent.putExtra("activity_id", activityId);
                            intent.putExtra("account_type", accountType);

                            TextView tv1 = (TextView) findViewById(R.id.txt_user);
                            intent.putExtra("nickname", tv1.getText().toString());

                            TextView tv2 = (TextView) findViewById(R.id.txt_time);
                            intent.putExtra("created_at", tv2.getText().toString());
                            intent.putExtra("avatar_thumb", goodsActivity.account.avatar_thumb);
                            try {
                                intent.putExtra("goods", CommonUtil.objToJson(goods));

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            startActivity(intent);
                        }

                    } else if (GoodsType == 1) {

                        // Mall goods branch on MallGoodsType, the passed node's goods_type: 0 is
                        // ordered, 1 is paid in points.
                        if (MallGoodsType == 0)
                        {
                            startExpressGoods();

                        } else if (MallGoodsType == 1)
                        {
                            //get user exchangeable point
                            nameValuePair.clear();
                            String url  = getNVPString(nameValuePair);
                            url = "https://api.market.example/accounts/my_cent?" + url;
                            // The points reply arrives as TYPE_GOODS_CHECK_CENTS and goes to
                            // exchangeEmoji.
                            addRequest(0, url, TYPE_GOODS_CHECK_CENTS);

                        }

                    }

                }
            }
            break;
            case R.id.txt_content:
            case R.id.btn_content_more: {
                // Expanding removes the ellipsis and allows many lines. Collapsing restores three
                // lines with an end ellipsis.
                if (!contentIsOpen) {
                    contentIsOpen = true;
                    txt_content.setEllipsize(null);
                    txt_content.setSingleLine(false);
                } else {
                    contentIsOpen = false;
                    txt_content.setLines(3);
                    txt_content.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
            break;
            case R.id.txt_user:
                startUserGoods();
                break;
            case R.id.img_item_like:
                if (activityId != -1) {
                    nameValuePair.clear();

                    if (GoodsType == 0) {
                        String url = getNVPString(nameValuePair);
                        if (img_item_like.isSelected()) {
                            url = String.format("https://api.market.example/activities/%s/unpraise?", activityId) + url;
                            addRequest(1, url, TYPE_GOODS_PRAISE_CANCEL);
                        } else {
                            url = String.format("https://api.market.example/activities/%s/praise?", activityId) + url;
                            showLoading = false;
                            addRequest(1, url, TYPE_GOODS_PRAISE_ADD);
                        }
                    } else if (GoodsType == 1) {

                        nameValuePair.add(new BasicNameValuePair("goods_id", String.valueOf(activityId)));
                        String url = BaseTitleActivity.getNVPString(nameValuePair);

                        if (!img_item_like.isSelected()) {
                            url = "https://api.market.example/goods/praise?" + url;
                            addRequest(2, url, TYPE_GOODS_PRAISE_ADD);
                        } else
                        {
                            url = "https://api.market.example/goods/unpraise?" + url;
                            addRequest(2, url, TYPE_GOODS_PRAISE_CANCEL);
                        }
                    }
                }
            break;
            case R.id.img_item_comment:
            case R.id.comment_empty:
                inputComment(-1,"");
                break;
            case R.id.btn_follow:
                // Only another user's item with a known account can be followed. With isFollowed
                // true, an unselected button is first only selected, and the unfollow request goes
                // out on the next tap. With isFollowed false, the follow request goes out at once.
                if ((accountId != -1) && (PublishEr == PUBLISHER_OTHER)) {
                    if (isFollowed) {
                        if (btn_follow.isSelected()) {
                            nameValuePair.clear();
                            String url = getNVPString(nameValuePair);
                            url = "https://api.market.example/accounts/" + accountId + "/unfollow?" + url;
                            addRequest(1, url, TYPE_GOODS_UNFOLLOW);
                        } else {
                            btn_follow.setSelected(!btn_follow.isSelected());
                        }
                    } else {
                        nameValuePair.clear();
                        String url = getNVPString(nameValuePair);
                        url = "https://api.market.example/accounts/" + accountId + "/follow?" + url;
                        addRequest(1, url, TYPE_GOODS_FOLLOW);
                    }
                }
                break;
            case R.id.txt_forward_user: {
                startForwardUserDetail();
            }
            break;

        }

    }

    // Opens the profile of the goods' own account, which for a forwarded item is the original
    // poster. Nothing happens without a username.
    private void startForwardUserDetail() {
        CommonUtil.debug(TAG, "startForwardUserDetail");

        if (goodsActivity != null) {
            String username = goodsActivity.goods.account.username;
            if (!TextUtils.isEmpty(username)) {
                Intent user = new Intent(this, UserDetailActivity.class);
                user.putExtra("username", username);
                startActivity(user);
            }
        }
    }

    // Opens the publisher's goods list, passing the account id as a string.
    private void startUserGoods() {
        CommonUtil.debug(TAG, "startUserGoods accountId = " + accountId);

        if (goodsActivity != null && accountId != -1) {
            Intent intent = new Intent(this, UserGoodsActivity.class);
            intent.putExtra("account_id", String.valueOf(accountId));
            startActivity(intent);
        }
    }


    // Shown when the points are too low. The confirm button opens the points recharge screen.
    IDialogCallback callback1 = new IDialogCallback() {

        @Override
        public void onBtn2Click() {
            // yes command
            Intent intent = new Intent(MarketDetailDataActivity.this, PointsRechargeActivity.class);
            startActivity(intent);
        }

        @Override
        public void onBtn1Click() {
        }

    };

    // Shown when the points are enough. The confirm button sends the purchase through
    // purchaseConfirm.
    IDialogCallback callback2 = new IDialogCallback() {

        @Override
        public void onBtn2Click() {
            // yes command
            purchaseConfirm(); //积分兑换表情
        }

        @Override
        public void onBtn1Click() {
            // do nothing
        }

    };

    // to exchange the emoji
    private void exchangeEmoji(int current_point) {

        boolean enough = false;

        if (current_point > goodsPrice) {
            enough = true;
        }
        CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(MarketDetailDataActivity.this, "", 0, 0,
                (enough) ?
                        ("兑换此表情将扣除您账户内" + goodsPrice + "积分") : "您的积分不足以兑换此表情,您可以先充值积分",
                (enough) ? callback2 : callback1
        );

        dialog.show();
        dialog.hideEditText();
        dialog.hideImageLayout();
        dialog.setContextCenter();
    }

    // Confirms the points exchange for this goods id. The reply toasts success under
    // TYPE_GOODS_PURCHASE_CONFIRM.
    private void purchaseConfirm() {

        nameValuePair.clear();
        nameValuePair.add(new BasicNameValuePair("goods_id", "" + activityId));
        String url = getNVPString(nameValuePair);

        url = "https://api.market.example/goods/purchase_confirm?" + url;
        addRequest(2, url, TYPE_GOODS_PURCHASE_CONFIRM);
    }

    // Opens the order screen for ordered mall goods, passing this goods id.
    private void startExpressGoods() {
        CommonUtil.debug(TAG, "startExpressGoods");
        Intent intent = new Intent(this, MallNewOrderActivity.class);
        intent.putExtra("id", activityId);
        startActivity(intent);

    }

    // Back closes an open comment input and hides the keyboard, consuming the key so the screen
    // stays. Every other key, and back with no input open, goes to the base class.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        CommonUtil.debug(TAG, "onKeyDown keyCode = " + keyCode + ", event = " + event);
        boolean consume_event = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (input_comment_layout.getVisibility() == View.VISIBLE) {
                InputMethodManager imm = (InputMethodManager) edt_comment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                edt_comment.clearFocus();
                input_comment_layout.setVisibility(View.GONE);
                goods_op_layout.setVisibility(View.VISIBLE);
                imm.hideSoftInputFromWindow(edt_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                consume_event = true;

            } else {
                consume_event = super.onKeyDown(keyCode, event);
            }
        } else {
            consume_event = super.onKeyDown(keyCode, event);
        }

        return consume_event;

    }

    // Shares the activity to the market feed with the share dialog's text as an optional "content"
    // field. Empty text sends an empty JSON body. The reply is handled by the JSONObject overload
    // under TYPE_GOODS_SHARE.
    private void shareToMarket() {

        String content = "";

        if (shareDialog != null) {
            content = shareDialog.getInputContent();
        }

        JSONObject json = new JSONObject();

        try {
            if (!TextUtils.isEmpty(content)) {
                json.put("content", content);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        nameValuePair.clear();
        String url = getNVPString(nameValuePair);
        url = String.format("https://api.market.example/activities/%s/share?", Integer.valueOf(activityId)) + url;

        addJsonRequest(1, url, json, TYPE_GOODS_SHARE);
    }

    // Opens the share compose dialog, previewing the first picture or nothing when there is none.
    // Its send button posts to the market for type 0 and sends a chat image for any other type.
    // goods must already be loaded, because its picture list is read here.
    private void showShareDialog(final int type) {
        CommonUtil.debug(TAG, "shareToMarket");
        if (activityId != -1) {

            String url = null;
            ArrayList<GoodsPicture> pics = goods.pictures;
            if (pics != null && pics.size() > 0) {
                GoodsPicture pic = pics.get(0);
                url = pic.url;
            }

            shareDialog = new CustomDialogPopupShare(MarketDetailDataActivity.this, (type == 0) ? "分享到我的物集" : "分享给我的好友",
                    url,
                    R.drawable.integral_exchange_btn_cancel,
                    R.drawable.market_popup_bth_send,
                    new IDialogCallback() {

                        @Override
                        public void onBtn2Click() {
                            // yes command
                            if (type == 0) {
                                shareToMarket();
                            }
                            else {
                                shareGoods();
                            }
                        }

                        @Override
                        public void onBtn1Click() {
                        }
                    });
            shareDialog.show();

            shareDialog.hideSetting();
        }
    }

    // Runs the action whose label matches the clicked row's text, then dismisses the menu in every
    // case. The checks are separate ifs, so each label triggers at most the one action equal to
    // it.
    private AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CommonUtil.debug(TAG, "position = " + position + ", name = " + parent.getItemAtPosition(position));

            TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
            String opration = txt_name.getText().toString();
            if (opration.equals(popup[0])) {
                startOriginal();
            }
            if (opration.equals(popup[1])) {
                deleteActivity();
            }
            if (opration.equals(popup[2])) {
                Intent intent = new Intent(MarketDetailDataActivity.this, ComplaintReportActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("id", activityId);
                startActivity(intent);
            }

            if (opration.equals(popup[3])) {

                toBlackList();
            }
            menu.dismiss();
        }
    };

    // Official goods open in the mall detail screen with type 1. Otherwise, a known original id
    // opens a new instance of this screen with type TYPE_ORIGINAL. With neither id known, nothing
    // opens.
    private void startOriginal() {
        if (is_official && original_goods_id != -1) {
            Intent gooddetail = new Intent(this, MarketDetailActivity.class);

            gooddetail.putExtra("type", 1);
            gooddetail.putExtra("id", original_goods_id);

            startActivity(gooddetail);
        } else if (original_id != -1) {
            Intent intent = new Intent(MarketDetailDataActivity.this, MarketDetailDataActivity.class);
            intent.putExtra("type", TYPE_ORIGINAL);
            intent.putExtra("id", original_id);
            startActivity(intent);
        }
    }

    // Confirm dialog whose second button deletes the activity. The reply under TYPE_GOODS_DELETE
    // finishes the screen with result 1101.
    private void deleteActivity() {
        CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(MarketDetailDataActivity.this, "", R.drawable.integral_exchange_btn_cancel, R.drawable.integral_exchange_btn_sure, "确定删除此物品?",
                new IDialogCallback() {

                    @Override
                    public void onBtn2Click() {
                        // yes command
                        nameValuePair.clear();
                        String url = BaseTitleActivity.getNVPString(nameValuePair);
                        url = "https://api.market.example/activities/" + activityId + "?" + url;
                        addRequest(3, url, TYPE_GOODS_DELETE);
                    }

                    @Override
                    public void onBtn1Click() {
                        // do nothing
                    }
                });

        dialog.show();
        dialog.hideEditText();
        dialog.hideImageLayout();
        dialog.setContextCenter();
    }

    // Adds the publisher to the blacklist. It is skipped for the official account (id -1). The
    // reply finishes the screen with result 1101.
    private void toBlackList() {
        if (accountId != -1) {
            nameValuePair.clear();
            nameValuePair.add(new BasicNameValuePair("account_id", String.valueOf(accountId)));
            nameValuePair.add(new BasicNameValuePair("type", String.valueOf(3)));
            String url = BaseTitleActivity.getNVPString(nameValuePair);
            url = "https://api.market.example/black_list/add?" + url;
            addRequest(1, url, TYPE_GOODS_TO_BLACK);

        }
    }

    // When sharing is allowed, offers five targets: market feed, chat contact, WeChat timeline,
    // WeChat chat and Weibo.
    private void startSelectShare() {

        if (!can_share) {
            CustomDialogPrompt dialog = new CustomDialogPrompt(this, "", 0, "由于该用户的设置, 该物集不能被分享");

            dialog.show();
        } else {
            CommonUtil.debug(TAG, "startSelectShare");

            final CustomDialogShare dialog = new CustomDialogShare(MarketDetailDataActivity.this,
                    new IDialogShareCallback() {

                        @Override
                        public void onBtn1Click() {
                            // yes command
                            showShareDialog(0);

                        }

                        @Override
                        public void onBtn2Click() {

                            startSelectContact();
                        }

                        @Override
                        public void onBtn3Click() {
                            shareToWX(TO_WX_TIMELINE);
                        }
                        @Override
                        public void onBtn4Click() {
                            shareToWX(TO_WX_FRIEND);
                        }
                        @Override
                        public void onBtn5Click(){
                            shareToSinaWeiboTimeline(); // share to weibo
                        }
                    });

            dialog.show();
        }
    }


    // Scene selectors passed to shareToWX. Timeline posts to the moments feed, and any other value
    // sends to a chat session.
    private static final int TO_WX_TIMELINE = 111;
    private static final int TO_WX_FRIEND = 112;


    // Byte cap that the JPEG compression loops try to get under. THUMB_SIZE is the square
    // thumbnail edge in pixels.
    private static final int WX_IMAGE_SIZE = 32 * 1024;
    private static final int THUMB_SIZE = 150;

    // Created on first use and reused. registerApp is called before every share.
    private IWXAPI api;

    // Needs the goods' share picture URL and shows a toast without it. The "-large" image and the
    // "-thumb" image are downloaded on a new thread because Android forbids network access on the
    // main thread. Any failure there is only printed, and no request is sent.
    private void shareToWX(final int type) {

        final String url = goodsActivity.goods.share_pic_url;

        if (TextUtils.isEmpty(url)) {
            CustomToast.makeText(this, "对不起，服务器没有分享链接。", Toast.LENGTH_SHORT).show();//没有图片
            return;
        }

        if (api == null)
            api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

        api.registerApp("YOUR_WX_APP_ID");

        CommonUtil.debug(TAG, "shareToWX from http picture");

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    WXImageObject WxImageObj = new WXImageObject();
                    WxImageObj.imageData = getByteFromURL(url + "-large");

                    URL url1 = new URL(url + "-thumb");
                    InputStream is = (InputStream) url1.getContent();

                    Bitmap bmpThumb = BitmapFactory.decodeStream(is);
                    // The thumbnail is scaled to a fixed square, whatever its aspect ratio, before
                    // compression.
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmpThumb, THUMB_SIZE, THUMB_SIZE, true);
                    bmpThumb.recycle();

                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = WxImageObj;
                    msg.thumbData = bmpToByteArray(thumbBmp, true, 80);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    // TO_WX_TIMELINE posts to the timeline, and any other type sends to a chat.
                    req.scene = (type == TO_WX_TIMELINE) ?
                            SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

                    api.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }).start();
    }

    // Downloads and decodes an image, then recompresses it as JPEG until it fits WX_IMAGE_SIZE. If
    // the download fails, the bytes written so far are returned, which may be an empty array. The
    // stream is closed in all cases.
    private byte[] getByteFromURL(String uriString) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        InputStream is = null;
        try {
            URL url = new URL(uriString);
            is = url.openStream();

            Bitmap bitmap = BitmapFactory.decodeStream(is);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            int options = 100;

            // Qualities tried after the first pass are 100, 90 and so on down to 20. The loop
            // stops once options reaches 10, so the result may still exceed the cap.
            while (baos.toByteArray().length > WX_IMAGE_SIZE && options != 10) {
                // Clean up os
                baos.reset();
                // 这里压缩quality，把compress的数据存放到baos中
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                // interval 10
                options -= 10;
            }
            bitmap.recycle();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (is != null) {
                try {
                    is.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        CommonUtil.debug(TAG, "getByteFromURL baos.size = " + baos.size() + ", baos.length = " + baos.toByteArray().length);
        return baos.toByteArray();
    }

    // compresses the bitmap as JPEG, lowering the quality until it fits WX_IMAGE_SIZE
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle, int percent) {
        if (percent > 100 || percent < 0) {
            CommonUtil.debug("MarketDeatailDataActivtity", "bmpToByteArray percent = " + percent);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        int options = 100;

        // Same loop as getByteFromURL: quality steps from 100 down to 20 while the output is over
        // WX_IMAGE_SIZE. The bitmap is recycled afterwards only when needRecycle is true.
        while (output.toByteArray().length > WX_IMAGE_SIZE && options != 10) {
            // Clean up os
            output.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, options, output);
            // interval 10
            options -= 10;
        }
        if (needRecycle) {
            bmp.recycle();
        }

        return output.toByteArray();
    }

    // Unique transaction tag: the type prefix followed by the current milliseconds, for example
    // "img" plus the time, or only the time when type is null.
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // Sends at once with a valid saved token, but only if the Weibo app is installed; otherwise
    // nothing happens. Without a valid token it starts authorization. AuthListener saves the new
    // token and sends, and onActivityResult forwards the auth result to mSsoHandler.
    private void shareToSinaWeiboTimeline(){
        CommonUtil.debug(TAG, "shareToSinaWeiboTimeline");
        // 从 SharedPreferences 中读取上次已保存好 AccessToken 等信息，第一次启动本应用，AccessToken 不可用
        mAccessToken = readAccessToken(MarketDetailDataActivity.this);

        CommonUtil.debug(TAG, "shareToSinaWeiboTimeline token.isValid = " + mAccessToken.isSessionValid());
        if (mAccessToken.isSessionValid()) {
            try {
                if (mWeiboShareAPI.isWeiboAppInstalled()) {
                    sendMessage();
                }
            } catch (WeiboShareException e) {
                e.printStackTrace();
            }
        } else {
            mSsoHandler = new SsoHandler(this, mAuthInfo);
            mSsoHandler.authorize(new AuthListener());
        }
    }


    // Builds a token from the three saved preferences. Missing values read as empty strings and an
    // expiry of 0. A null context returns null.
    private Oauth2AccessToken readAccessToken(Context context) {
        Oauth2AccessToken token;
        if (context == null) {
            token = null;
        } else {
            token = new Oauth2AccessToken();

            token.setUid(CommonUtil.getPrefString(this, KEY_UID, ""));
            token.setToken(CommonUtil.getPrefString(this, KEY_ACCESS_TOKEN, ""));
            token.setExpiresTime(CommonUtil.getPrefLong(this, KEY_EXPIRES_IN, 0));
            CommonUtil.debug(TAG, "readAccessToken token.uid = " + token.getUid());

        }

        return token;
    }

    // Saves uid, token and expiry under the keys readAccessToken reads. Null arguments skip the
    // save.
    private void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context != null && token != null) {

            CommonUtil.putPrefString(this, KEY_UID, token.getUid());
            CommonUtil.putPrefString(this, KEY_ACCESS_TOKEN, token.getToken());
            CommonUtil.putPrefLong(this, KEY_EXPIRES_IN, token.getExpiresTime());

        }
    }

    // Runs on a new thread because getImageObj downloads the images. The request goes out even
    // when getImageObj returns null.
    private void sendMessage() {
        CommonUtil.debug(TAG, "sendMessage");

        new Thread(new Runnable() {
            public void run() {
                WeiboMessage weiboMessage = new WeiboMessage();

                weiboMessage.mediaObject = getImageObj();
                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = weiboMessage;

                CommonUtil.debug(TAG, "sendMessage to weibo message = " + weiboMessage);
                mWeiboShareAPI.sendRequest(MarketDetailDataActivity.this, request);
            }
        }).start();
    }


    // 微博分享的图片
    private ImageObject getImageObj() {
        // Downloads the large image and a 150px thumbnail for Weibo, as in shareToWX. A failure
        // while fetching the thumbnail leaves thumbData unset but still returns the object.
        CommonUtil.debug(TAG,"getImageObj");
        String url = goodsActivity.goods.share_pic_url;
        ImageObject imageObject = null;

        // This runs on the worker thread from sendMessage, and it returns null when there is no
        // share URL; the toast is shown from the UI thread.
        if (TextUtils.isEmpty(url)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    CustomToast.makeText(MarketDetailDataActivity.this, "对不起，服务器没有分享链接。", Toast.LENGTH_SHORT).show();//没有图片
                }
            });

            return imageObject;
        }


        imageObject = new ImageObject();
        imageObject.imageData = getByteFromURL(url + "-large");
        try {
            URL url1 = new URL(url + "-thumb");
            InputStream is = (InputStream) url1.getContent();

            Bitmap bmpThumb = BitmapFactory.decodeStream(is);

            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmpThumb, THUMB_SIZE, THUMB_SIZE, true);
            bmpThumb.recycle();
            imageObject.thumbData = bmpToByteArray(thumbBmp, true, 80);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imageObject;
    }

    // Callback for Weibo authorization. Only a valid token is saved and followed by a send. Cancel
    // and errors are only logged.
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                writeAccessToken(MarketDetailDataActivity.this, mAccessToken);
                sendMessage();
            } else {
                // 当您注册的应用程序签名不正确时，就会收到 Code，请确保签名正确
                String code = values.getString("code");
                String message = "failed";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained a code";
                }
                CommonUtil.debug(TAG, "mAccessToken is not session valid, message = " + message);
            }
        }

        @Override
        public void onCancel() {
            CommonUtil.debug(TAG, "WeiboAuthListener cancel");
        }

        @Override
        public void onWeiboException(WeiboException e) {
            CommonUtil.debug(TAG, "WeiboAuthListener exception e = " + e.getMessage());
        }
    }

    // The Weibo client returns share results by relaunching this activity with a new intent.
    // Forwarding it delivers the result to onResponse.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    // Opens the contact picker with type 13. Its result comes back under request code 1013 in
    // onActivityResult.
    private void startSelectContact() {
        CommonUtil.debug(TAG, "startSelectContact");
        Intent contacts = new Intent(this, ContactsActivity.class);
        contacts.putExtra("type", 13);
        startActivityForResult(contacts, 1013);


    }

    // Result code 11 carries this screen's own pickers. Codes 205 to 207 return share permission
    // settings to the share dialog, and 1013 returns the chosen chat contact. Every other result
    // code goes to mSsoHandler so Weibo authorization can complete.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 11) {
            if (data != null) {
                int visibleValue;

                switch (requestCode) {

                    case 205:
                    case 206:
                    case 207:
                        visibleValue = data.getIntExtra("auth_setting", -1);
                        // Negative settings are ignored. Setting 4 also carries a tag id list.
                        // setPrefData gets -1 for the two slots this request does not change.
                        if (visibleValue >= 0) {
                            ArrayList<Integer> ids = new ArrayList<Integer>();
                            if (visibleValue == 4) {
                                ids = data.getIntegerArrayListExtra("tags");
                            }

                            if (requestCode == 205) {
                                readValue = visibleValue;
                                readTags = ids;
                                shareDialog.setPrefData(readValue, -1, -1);
                            } else if (requestCode == 206) {
                                commValue = visibleValue;
                                commTags = ids;
                                shareDialog.setPrefData(-1, commValue, -1);
                            } else if (requestCode == 207) {
                                shareValue = visibleValue;
                                shareTags = ids;
                                shareDialog.setPrefData(-1, -1, shareValue);
                            }
                        }
                        break;
                    case 1013:
                        shareToFriendId = data.getStringExtra("userId");
                        // The friend share opens only if the chat SDK returns a conversation for
                        // the chosen user.
                        conversation = EMChatManager.getInstance().getConversation(shareToFriendId);
                        if (conversation != null) {
                            showShareDialog(TYPE_FORWARDING);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (mSsoHandler != null) {
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

    // Sends the item to the chosen contact as a chat image. It saves a screenshot to
    // "market_<id>.png" in the cache path and adds the goods id and optional note as message
    // attributes. If the screenshot cannot be saved, nothing is sent. On send, heart animation
    // type 1 plays.
    private void shareGoods() {
        //public image
        CommonUtil.debug(TAG, "shareGoods activityId = " + activityId);
        if ( activityId >= 0) {
            String content = "";
            if (shareDialog != null) {
                content = shareDialog.getInputContent();
            }

            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);

            message.setReceipt(shareToFriendId);

            //send photo
            String fileName;
            String path = CommonUtil.getCacheScreenShotPath();
            fileName = path + "/market_" + activityId + ".png";

            File f = null;
            if (ImageUtil.saveBitmapToSDCard(fileName)) {
                f = new File(fileName);
            }

            ImageMessageBody body = null;
            if (f != null) {
                body = new ImageMessageBody(f);
                message.setAttribute("msg_ext_type", Consts.MSG_EXT_TYPE_GOODS);
                message.setAttribute("msg_ext_goods_id",activityId);
                if (!TextUtils.isEmpty(content)) {
                    message.setAttribute("msg_ext_content",content);
                }

                message.addBody(body);

                EMChatManager.getInstance().sendMessage(message, null);

                showAnim(1);
            }
        }
    }

    // Share dialog currently open. The permission values and tag lists from onActivityResult are
    // kept alongside it.
    CustomDialogPopupShare shareDialog;
    private ArrayList<Integer> readTags;
    private int readValue;
    private ArrayList<Integer> commTags;
    private int commValue;
    private ArrayList<Integer> shareTags;
    private int shareValue;

    // Handles replies sent with a JSON body. A failure toasts the server's message. A successful
    // market share marks the item shared, shows the heart for 1680 ms, then finishes with result
    // 1104.
    @Override
    protected void parseJsonResponse(JSONObject node, int requestTag) {
        super.parseJsonResponse(node, requestTag);
        if (!okStatus(node)) {
            try {
                CustomToast.makeText(this, node.getString("message"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestTag == TYPE_GOODS_SHARE) {
            img_item_shared.setVisibility(View.VISIBLE);
            CommonUtil.debug(TAG, "parseJsonResponse position = " + requestTag);
            HeartDialog.showHeartDialog(this, 1);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    HeartDialog.hideHeartDialog();
                    setResult(1104);
                    finish();
                }
            }, 1680);
        }
    }

    // Maps the Weibo result codes: 0 success plays the share animation, 1 cancel and 2 failure
    // show a toast. Any other code leaves the text empty and shows nothing.
    @Override
    public void onResponse(BaseResponse response) {
        CommonUtil.debug(TAG, "onResponse response = " + response);
        String result = "";
        switch (response.errCode) {
            case 0:
                CommonUtil.debug(TAG, "share to weibo ok.");
                result = "成功分享到新浪微博";
                break;
            case 1:
                CommonUtil.debug(TAG, "share to weibo cancel.");
                result = "取消了分享";
                break;
            case 2:
                CommonUtil.debug(TAG, "share to weibo fail. error message = " + response.errMsg);
                result = "分享到新浪微博失败，错误信息：" + response.errMsg;
                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(result)) {
            if (response.errCode == 0) {
                showAnim(1);
            } else {
                CustomToast.makeText(this, result, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Shows the heart dialog and hides it after 1680 ms. Callers pass 0 after a praise, 1 after a
    // share and 2 after a collect.
    private void showAnim(final int type) {
        HeartDialog.showHeartDialog(this,type);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                HeartDialog.hideHeartDialog();
            }
        }, 1680);
    }

    // The official publisher's viewers get only "report", plus "view original" for forwarded
    // items. Example: the viewer's own forwarded item lists "view original" and "delete".
    private void showMenu() {
        ArrayList<String> items = new ArrayList<String>();

        // Menu entries depend on the viewer. "View original" is for forwarded items, delete is for
        // the publisher, report is for everyone else, and the blacklist for other accounts' items.
        for(int i=0; i < popup.length; i++) {
            if(i == 0) {
                if (activity_type == TYPE_FORWARDING) {
                    items.add(popup[i]);
                }
            } else if(i == 1) {
                if(PublishEr == PUBLISHER_SELF) {
                    items.add(popup[i]);
                }
            } else if (i == 2){
                if(PublishEr != PUBLISHER_SELF) {
                    items.add(popup[i]);
                }
            } else if (PublishEr == PUBLISHER_OTHER) {
                items.add(popup[i]);
            }
        }
        menu = new CustomDialogMenu(this, items,menuItemClick);
        menu.show();
    }

    // Dragging the page closes an open comment input and its keyboard. Returning false lets the
    // scroll view still scroll on the same touch.
    private class TouchListenerImpl implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (input_comment_layout.getVisibility() == View.VISIBLE) {
                        InputMethodManager imm = (InputMethodManager) edt_comment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                        edt_comment.clearFocus();
                        input_comment_layout.setVisibility(View.GONE);
                        goods_op_layout.setVisibility(View.VISIBLE);
                        imm.hideSoftInputFromWindow(edt_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }
}
