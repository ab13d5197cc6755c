/*
 * Shows the detail page of one shared item and lets the user act on it, for either a
 * user-published listing (type 0) or an official mall goods item (type 1). restoreState reads the
 * intent extras and binds views through initViews, then fills the header early from an optional
 * JSON node. initContent wires the comment list and sends the detail request. Every server call
 * goes through addRequest or addRequestGet with a TYPE_ constant, and parseJsonResponse switches
 * on that constant to update the shared state: praiser text and count, the comment list, and the
 * collect and praise flags. The same state decides which request the next click sends.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import com.eltatix.ledi.adapter.GoodsDetailAdapter;
import com.eltatix.ledi.adapter.MarketDetailCommentAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.data.GoodsComment;
import com.eltatix.ledi.data.GoodsInfoItem;
import com.eltatix.ledi.data.GoodsPicture;
import com.eltatix.ledi.data.LediAccount;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialog;
import com.eltatix.view.CustomDialogMenu;
import com.eltatix.view.CustomDialogPopupCenter;
import com.eltatix.view.CustomDialogPopupShare;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.HeartDialog;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.NestedListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

import uk.co.senab.photoview.PhotoView;

/**
 * 集市单个商品的详细信息
 */
@SuppressLint({ "InflateParams", "ClickableViewAccessibility", "HandlerLeak" })
public class MarketDetailActivity extends BaseTitleActivity implements
		View.OnClickListener{

	// Id of the activity (type 0) or goods item (type 1), taken from the "id" extra and possibly
	// replaced by the id in the passed JSON node; most action handlers do nothing while it is -1.
	private int activityId;

	// 活动的发布人   0: 自己   1：其他人  2: 官方
	private static final int PUBLISHER_SELF = 0;
	private static final int PUBLISHER_OTHER = 1;
	// Used when the type is 1 or the detail has no publisher account; in that case the menu and
	// follow buttons are hidden.
	private static final int PUBLISHER_LEDI = 2;

	// 活动的状态  0:预期发货  1: 已经发货  2: 发货中
	private static final int STATUS_EXPECT = 0;
	private static final int STATUS_DELIVERED = 1;
	// showAllData always passes STATUS_DELIVERABLE, while restoreState passes the goods "status"
	// field, which defaults to 0.
	private static final int STATUS_DELIVERABLE = 2;

	private static final int TYPE_FORWARDING = 1;
	// 请求类型
	private static final int TYPE_GOODS_DETAIL = 11;		//获取当前商品的详细信息
	private static final int TYPE_GOODS_PRAISE_ADD = 12;	//点赞
	private static final int TYPE_GOODS_PRAISE_CANCEL = 13;	//取消点赞
	private static final int TYPE_GOODS_COMMENT = 14;		//评论
	private static final int TYPE_GOODS_SHARE = 15;			//转发
	private static final int TYPE_GOODS_COLLECT_ADD = 16;	//收藏
	private static final int TYPE_GOODS_COLLECT_CANCEL = 17;//取消收藏
	private static final int TYPE_GOODS_UNFOLLOW = 18;		//取消关注
	private static final int TYPE_GOODS_PURCHASE_CONFIRM = 19;	//购买确认
	private static final int TYPE_GOODS_CHECK_CENTS = 20;	//检测积分
	private static final int TYPE_GOODS_DELETE = 21; 		//删除行情
	private static final int TYPE_GOODS_TO_BLACK = 22;		//拉黑发布人
	private static final int TYPE_COMMENT_DELETE = 23;		//删除评论

	// 标题栏的弹出菜单的选项
	private static final String[] popup = {"查看原物品", "删除",
			"投诉与举报", "加入黑名单"};
	
	private int activity_type;
	// Expanded state of the goods property list; btn_expand flips it and passes it to
	// adapter.toggleGoodsDetail.
	private boolean isExpand = false;
	private GoodsDetailAdapter adapter;
	private MarketDetailCommentAdapter commentAdapter;
	private TextView txt_user, txt_like_more, txt_forward_from;
	private TextView txt_collect, txt_like_count;
	private TextView txt_content;
	private TextView txt_piccount;
	private LinearLayout rl_bg;
	private ImageView txt_item_status;
	private ListView listViewGoodsDetail;
	private ListView listViewComments;
	private TextView txt_address, txt_goods_name;
	private TextView txt_comment_count;
	private TextView comment_empty;
	private TextView txt_time, txt_forward;
	// Praiser nicknames, each followed by one space, e.g. "A B C "; rebuilt by getPraisersList and
	// edited in place when a praise is added or cancelled.
	private String praisers_str;
	// Number of praisers; getPraisersList recounts it, and the praise add and cancel responses
	// move it by one.
	private int praisers_count = 0;
	// accountId is the publisher's id from the detail "account" node, where -1 means no account
	// and so an official item; MyAccountId is the logged-in user, compared against it to detect
	// the user's own listing.
	private int accountId = -1, MyAccountId = -1;
	private Button btn_follow;
	private ImageView btn_content_more;
	private GlideCircleImageView img_head;		//发布人头像
	private ImageView img_item_wanted, img_item_shared, img_item_like, img_item_comment;

	// Backing list of commentAdapter: comments from the detail response are appended in server
	// order, and a newly posted comment is inserted at index 0.
	private ArrayList<GoodsComment> dataList = new ArrayList<>();
	private LinearLayout goods_op_layout;	//操作栏布局
	private RelativeLayout input_comment_layout;
	private EditText edt_comment;
	private ImageView btnSet;
	private LinearLayout op_want;
	// Whether the long description is shown in full; btn_content_more toggles it against the
	// 3-line collapsed form.
	private boolean contentIsOpen = false;
	// Who published the item (self, other or official); it gates the follow button, the menu
	// entries, want requests and sharing to the market.
	private int PublishEr = PUBLISHER_OTHER;

	private ImageView img_more, img_item_marked;
	private ImageView btn_more;
	private ScrollView scroll;
	// The "goods" object of the detail response, assigned only in showAllData; picture viewing and
	// the share dialog read its "pictures" array.
	private JsonNode goods;
	// Value of "current_price"; for points goods, exchangeEmoji compares it with the user's
	// points.
	private float goodsPrice = 0;
	// Intent "type": 0 selects the activities endpoints and 1 the goods endpoints; with any other
	// value initContent sends no detail request.
	private int GoodsType;
	// The "goods_type" field: 1 means a points exchange that checks points first, 0 opens the
	// goods order screen, and -1 means not yet loaded.
	private int MallGoodsType = -1;
	private CustomDialogMenu	menu;
	private CustomDialogPopupShare shareDialog;
	// Chat partner and conversation picked in onActivityResult; shareGoods adds the image message
	// to this conversation.
	private String shareToFriendId = null;
	private EMConversation conversation = null;

	// Rows for GoodsDetailAdapter, filled by getGoodsProperties in display order.
	private ArrayList<GoodsInfoItem> goodsInfo = new ArrayList<>();
	private ImageView pic_shadow;
	private LinearLayout ll_pics;
	// Targets for startOriginal: original_id comes from the detail root, and original_goods_id
	// only from official goods.
	private int original_id = -1, original_goods_id = -1;
	// Comment chosen for deletion; both the delete request and refreshCommentList read it to find
	// the row.
	private int del_comment_id = -1;
	private boolean is_official = false;
	// Whether all pictures are shown or only the first one; togglePics flips it.
	private boolean isExpandPics = false;
	private ArrayList<GoodsPicture> pic_data = new ArrayList<GoodsPicture>();

	//长按图片触发
	AdapterView.OnItemLongClickListener longclickListener=new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
									   int position, long id) {
			startImageShow(position);
			return true;
		}
	};

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_market_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_goods_detail;
	}

	/** set title view */
	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}
	
	// Sets up the comment list listeners and sends the detail request; the page content is filled
	// later by showAllData when the TYPE_GOODS_DETAIL response succeeds.
	@SuppressWarnings("deprecation")
	@Override
	protected void initContent() {

		listViewGoodsDetail = (NestedListView) findViewById(R.id.lst_goods_detail);
		listViewComments = (ListView) findViewById(R.id.lst_comment);

		commentAdapter = new MarketDetailCommentAdapter(this, 0, dataList, 201);
		listViewComments.setAdapter(commentAdapter);
		listViewComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or beyond the adapter count are ignored, so only real comment rows
				// react.
				if (position < commentAdapter.getCount()) {
					GoodsComment comment = (GoodsComment) commentAdapter
							.getItem(position);
					// Tapping a comment opens the input bar as a reply to that comment's id, with
					// the author's nickname in the hint (empty if the comment has no account).
					int comment_id = comment.id;
					LediAccount account = comment.account;
					String s = account == null ? "" : account.nickname;
					inputComment(comment_id, s);
				}
			}

		});
		listViewComments.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (position < commentAdapter.getCount()) {
					final GoodsComment comment = (GoodsComment) commentAdapter
							.getItem(position);
					LediAccount account = comment.account;
					// Only the author of the comment gets the copy and delete dialog; a long press
					// on anyone else's comment is still consumed by returning true, but does
					// nothing.
					if(account.id == AccountUtil.getAccountID(MarketDetailActivity.this)){
						CustomDialog dialog = new CustomDialog(MarketDetailActivity.this, R.string.market_str_menu, R.string.market_str_copy,
								R.string.market_str_delete, new IDialogCallback() {
							@Override
							public void onBtn1Click() {
								//复制到剪切板
								ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
								String text = comment.content;
								ClipData myClip = ClipData.newPlainText("text", text);
								cm.setPrimaryClip(myClip);
								CustomToast.makeText(MarketDetailActivity.this,"已经复制到剪切板", Toast.LENGTH_SHORT).show();

							}

							@Override
							public void onBtn2Click() {
								//获得的comment里面的id
								del_comment_id = comment.id;
								deleteComment();
							}
						});
						dialog.show();
					}
				}
				return true;
			}
		});
		comment_empty = (TextView) findViewById(R.id.comment_empty);
		comment_empty.setOnClickListener(this);
		rl_bg = (LinearLayout) findViewById(R.id.rl_bg);
		// Stays invisible until a successful detail response reaches showAllData.
		rl_bg.setVisibility(View.INVISIBLE);

		// nameValuePair is shared by every request, so it is cleared first to keep parameters from
		// an earlier request out of this URL.
		nameValuePair.clear();
		String params = getNVPString(nameValuePair);
		String url;
		// Type 0 requests the activity detail and type 1 the goods detail, with a progress dialog
		// for type 1; both answers arrive as TYPE_GOODS_DETAIL.
		if(GoodsType == 0){
			url = "https://api.goods-share.example/activities/" + activityId + "?" + params;
			addRequestGet(url, TYPE_GOODS_DETAIL);

		}else if (GoodsType == 1) {
			showProgressDialog();
			url = "https://api.goods-share.example/goods/" + activityId + "?" + params;
			addRequestGet(url, TYPE_GOODS_DETAIL);

		}

		img_more = (ImageView) findViewById(R.id.img_more);
		// Comments arrive later from the detail response, so this normally hides the button; the
		// same more-than-3 check is repeated wherever comments change.
		img_more.setVisibility(commentAdapter.getCount() > 3 ? View.VISIBLE : View.GONE);

	}

	/**
	 * 删除评论入口 弹出框
	 */
	private void deleteComment(){

		// Asks for confirmation; the confirm button sends the delete request with comment_id set
		// to del_comment_id, and the TYPE_COMMENT_DELETE response decrements the count and removes
		// the row.
		CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(MarketDetailActivity.this, "", R.drawable.integral_exchange_btn_cancel,
				R.drawable.integral_exchange_btn_sure,"确定删除此评论?",new IDialogCallback() {

			@Override
			public void onBtn2Click() {
				//点击确定删除并执行删除评论请求
				nameValuePair.clear();
				nameValuePair.add(new BasicNameValuePair("comment_id", String.valueOf(del_comment_id)));
				String params = getNVPString(nameValuePair);
				String url;
				url = "https://api.goods-share.example/goods/unevaluate?" + params;
				addRequest(2, url, TYPE_COMMENT_DELETE);
			}

			@Override
			public void onBtn1Click() {
				//不做处理，关闭对话框
			}
		});
		dialog.show();
		dialog.hideEditText();
		dialog.hideImageLayout();
		dialog.setContextCenter();
	}

	// Handles every response by its request type; on failure, a failed detail load shows a prompt
	// whose button closes the screen, and any other failure shows the server message or a network
	// error toast.
	@SuppressWarnings("unchecked")
	@Override
	protected void parseJsonResponse(JsonNode node, int msgWhat) {
		super.parseJsonResponse(node, msgWhat);

		if (okStatus(node)) {
			switch (msgWhat) {

				case TYPE_GOODS_DETAIL:
					JsonNode data = node.get("data");
					if (data != null) {
						showAllData(data);
					}
					break;

				case TYPE_GOODS_PRAISE_ADD:		// 点赞成功
					img_item_like.setSelected(true);
					String me = AccountUtil.getNickname(this);
					// The user becomes the first praiser: with nickname "A", the text "B C "
					// becomes "A B C ".
					praisers_str = me + " " + praisers_str;	//自己是新增的
					praisers_count++;
					showPraisers();
					showAnim(0);
					break;

				case TYPE_GOODS_PRAISE_CANCEL:	//取消点赞成功
					img_item_like.setSelected(false);
					// Looks for the name with a space on both sides and keeps the leading space:
					// "B A C " finds " A " at index 1, keeps "B " and appends the text from index
					// 4, "C ", giving "B C ".
					String myname = " " + AccountUtil.getNickname(this) + " ";
					int index = praisers_str.indexOf(myname);
					if(index != -1) {
						praisers_str = praisers_str.substring(0, index + 1) +
								(praisers_str.length() >= myname.length() + index?praisers_str.substring(myname.length() + index):"");
					}
					else{	//名字位于开头时前面没有空格
						// At the start of the text there is no leading space: "A B " finds "A " at
						// index 0, giving "" + "B " = "B ".
						myname = AccountUtil.getNickname(this) + " ";
						index = praisers_str.indexOf(myname);
						if(index != -1) {
							praisers_str = praisers_str.substring(0, index) +
									(praisers_str.length() >= myname.length() + index?praisers_str.substring(myname.length() + index):"");
						}
					}
					// Decremented even if the nickname was not found in the text.
					praisers_count--;
					showPraisers();
					break;

				case TYPE_GOODS_COMMENT:
					CustomToast.makeText(this,"评论成功", Toast.LENGTH_SHORT).show();
					JsonNode comment = node.get("data");
					GoodsComment goodsComment = null;
					try {
						// If parsing fails, no row is added but the displayed count below is still
						// incremented.
						goodsComment = CommonUtil.nodeToObj(comment, GoodsComment.class);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (goodsComment != null) {
						dataList.add(0,goodsComment);
						commentAdapter.notifyDataSetChanged();
						img_more.setVisibility(commentAdapter.getCount() > 3 ? View.VISIBLE : View.GONE);
						setListViewHeightBasedOnChildren(listViewComments);
					}
					// Integer.parseInt needs the label to hold a plain integer, which showAllData
					// sets from dataList.size(); other text would throw NumberFormatException.
					int size = Integer.parseInt(txt_comment_count.getText().toString());
					size++;
					txt_comment_count.setText(""+size);
					commentAdapter.notifyDataSetChanged();
					// Closes the input bar and brings back the action bar after a comment is
					// posted.
					input_comment_layout.setVisibility(View.GONE);
					goods_op_layout.setVisibility(View.VISIBLE);
					break;

				case TYPE_GOODS_SHARE:
					img_item_shared.setVisibility(View.VISIBLE);
					showAnim(1);
					break;

				case TYPE_GOODS_COLLECT_ADD:
					// The marked flag set here is what onClick reads to choose between the collect
					// and uncollect requests next time.
					txt_collect.setText(R.string.market_str_uncollect);
					img_item_marked.setVisibility(View.VISIBLE);
					showAnim(2);
					break;

				case TYPE_GOODS_COLLECT_CANCEL:
					txt_collect.setText(R.string.market_str_collect);
					img_item_marked.setVisibility(View.GONE);
					CustomToast.makeText(this,getResources().getString(R.string.market_str_uncollect) + "成功", Toast.LENGTH_LONG).show();
					break;

				case TYPE_GOODS_UNFOLLOW:
					CustomToast.makeText(this,getResources().getString(R.string.market_str_unfollow) + "成功", Toast.LENGTH_LONG).show();
					// Unfollow, delete and blacklist all return result 1101 and close the screen.
					setResult(1101);
					finish();
					break;

				case TYPE_GOODS_PURCHASE_CONFIRM:
					CustomToast.makeText(this, "兑换成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(MarketDetailActivity.this, EmotionManageActivity.class);
					startActivity(intent);
					break;

				case TYPE_GOODS_CHECK_CENTS:	//获取当前积分
					// A missing "current_cent" counts as 0 points, which always leads to the
					// not-enough dialog.
					int current_cents = CommonUtil.getIntFieldValue(node.get("data"), "current_cent", 0);
					exchangeEmoji(current_cents);
					break;

				case TYPE_GOODS_DELETE:	//删除行情
				case TYPE_GOODS_TO_BLACK:
					setResult(1101);
					finish();
					break;

				case TYPE_COMMENT_DELETE:
					CustomToast.makeText(this,"删除评论成功", Toast.LENGTH_SHORT).show();
					// The label drops first, then refreshCommentList removes the row that matches
					// del_comment_id.
					int count = Integer.parseInt(txt_comment_count.getText().toString());
					count--;
					txt_comment_count.setText(""+count);
					refreshCommentList();
					break;
			}

		} else if (msgWhat == TYPE_GOODS_DETAIL) {

			// A failed detail load leaves nothing to show, so the prompt's first button closes the
			// screen.
			CustomDialogPrompt dialog = new CustomDialogPrompt(MarketDetailActivity.this, "", 0,
					CommonUtil.getStringFieldValue(node, "message", "对不起,您没有该权限"), new IDialogCallback() {
				@Override
				public void onBtn1Click() {
					finish();
				}

				@Override
				public void onBtn2Click() {
				}
			});
			dialog.show();

		} else {
			CustomToast.makeText(this,CommonUtil.getStringFieldValue(node, "message",
					"网络异常 请检查网络"), Toast.LENGTH_LONG).show();
		}
	}

	//刷新评论列表
	private void refreshCommentList() {
		// Only the first comment with the matching id is removed; the loop breaks right after
		// remove because continuing a for-each after removing from an ArrayList throws
		// ConcurrentModificationException.
		if(del_comment_id != -1) {
			//定位待删的comment对象
			for(GoodsComment node : dataList){
				if(node.id == del_comment_id){
					dataList.remove(node);			//找到就从链表删除
					commentAdapter.notifyDataSetChanged();
					img_more.setVisibility(commentAdapter.getCount() > 3 ? View.VISIBLE : View.GONE);
					setListViewHeightBasedOnChildren(listViewComments);
					break;
				}
			}
		}
	}

	// Fills the whole page from the detail "data" node: publisher, text, pictures, property rows,
	// praisers, comments, flags and status icon.
	private void showAllData(JsonNode node) {

		rl_bg.setVisibility(View.VISIBLE);
		MyAccountId = AccountUtil.getAccountID(this);
		JsonNode accountNode = node.get("account");
		original_id = CommonUtil.getIntFieldValue(node, "original_id", -1);
		accountId = CommonUtil.getIntFieldValue(accountNode, "id", -1);
		String avator = CommonUtil.getStringFieldValue(accountNode, "avatar_thumb", "");
		ImageUtil.setImageUrlAndBorder(img_head,avator,R.drawable.integral_icon_ledi,R.drawable.portrait_intimate_0);
		// No account id in the response means an official item, so the menu and follow buttons are
		// hidden.
		if(accountId == -1){
			PublishEr = PUBLISHER_LEDI;
			btnSet.setVisibility(View.GONE);	//设置按钮为 三个点  ···
			btn_follow.setVisibility(View.GONE);	//关注按钮
		}
		else{
			// The follow button appears only when someone else published the item.
			PublishEr = (accountId == MyAccountId ? PUBLISHER_SELF:PUBLISHER_OTHER);	//我是发布人则不显示关注按钮
			btn_follow.setVisibility(PublishEr == PUBLISHER_SELF?View.GONE:View.VISIBLE);
		}

		goods = node.get("goods");
		is_official = CommonUtil.getBooleanFieldValue(goods,"is_official",false);
		//若是官方行情,才有原始id
		if(is_official){
			original_goods_id = CommonUtil.getIntFieldValue(goods, "id", -1);
		}

		String content = CommonUtil.getStringFieldValue(goods, "content","");
		txt_content.setText(CommonUtil.replaceReturn(content));

		int layout_height = txt_content.getLineCount();
		// Text longer than 3 lines is cut to 3 with an ellipsis and the more button is shown;
		// btn_content_more then switches between full and cut text.
		if(layout_height > 3){
			contentIsOpen = false;
			txt_content.setLines(3);
			txt_content.setEllipsize(TextUtils.TruncateAt.END);
			btn_content_more.setVisibility(View.VISIBLE);
		}

		//处理物品图片
		JsonNode pics = goods.get("pictures");
		if(pics != null) {
			if(pics.isArray()) {
				int size = pics.size();
				for(int i=0;i<size;i++){
					JsonNode pic = pics.get(i);
					GoodsPicture picture = null;
					try {
						picture = CommonUtil.nodeToObj(pic, GoodsPicture.class);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(picture != null){
						pic_data.add(picture);
					}
				}

				if(pic_data != null){
					size = pic_data.size();
					if(size > 0) {
						ll_pics.removeAllViews();
						// Each picture fills the container width and keeps its aspect ratio: an
						// 800x600 picture in a 1080 px container gets height 600*1080/800 = 810.
						// Multiplying before dividing keeps integer precision, and a picture width
						// of 0 would throw ArithmeticException.
						int ll_pics_width = ll_pics.getMeasuredWidth();
						for(int i=0;i<size;++i){
							final GoodsPicture pic = pic_data.get(i);
							PhotoView netImageView = new PhotoView(this);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.height = pic.height*ll_pics_width/pic.width;
							lp.width = ll_pics_width;
							// Only the first picture starts visible; the others are GONE with a 3
							// dp top gap until togglePics shows them.
							if(i > 0) {
								netImageView.setVisibility(View.GONE);
								lp.topMargin = CommonUtil.dp(3);
							}
							netImageView.setBackgroundResource(R.drawable.bg_goods_pic_stroke);
							ll_pics.addView(netImageView, lp);

							//显示网络图片
							Glide.with(this).load(pic.url).into(netImageView);

							// Final copy of the index so the listener below can open the viewer at
							// this picture.
							final int position = i;

							//单击展开/收起图片，双击查看大图
							netImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener(){
								@Override
								public boolean onSingleTapConfirmed(MotionEvent e) {
									togglePics();
									return true;
								}
								@Override
								public boolean onDoubleTap(MotionEvent e) {
									startImageShow(position);
									return true;
								}
								@Override
								public boolean onDoubleTapEvent(MotionEvent e) {
									return false;
								}
							});
						}
					}
				}
				// The picture count is shown only when there is more than one picture.
				txt_piccount.setText(size+"");
				txt_piccount.setVisibility(size > 1?View.VISIBLE:View.GONE);
			}
			// Posted so the scroll reset runs after the new pictures are laid out, which leaves
			// the page at the top.
			scroll.post(new Runnable() {
				public void run() {
					scroll.scrollTo(0, 0);
				}
			});
		}
		getGoodsProperties(goods);
		// The exchange-type and price rows always exist, so the expand button is hidden unless at
		// least two optional rows were added as well.
		if(goodsInfo.size() < 4){
			findViewById(R.id.btn_expand).setVisibility(View.INVISIBLE);
		}

		adapter = new GoodsDetailAdapter(this, 0, goodsInfo);
		listViewGoodsDetail.setAdapter(adapter);
		setListViewHeightBasedOnChildren(listViewGoodsDetail);

		// 处理点赞数量及点赞人
		JsonNode praisers = node.get("praisers");
		getPraisersList(praisers);
		showPraisers();

		// Repeats the count that showPraisers has just written.
		txt_like_count.setText(String.valueOf(praisers_count));

		// 处理多条评论
		JsonNode comments = node.get("comments");
		if (comments.isArray()) {
			int size = comments.size();
			for (int i = 0; i < size; ++i) {
				JsonNode list = comments.get(i);
				GoodsComment goodsComment = null;
				try {
					goodsComment = CommonUtil.nodeToObj(list, GoodsComment.class);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (goodsComment != null) {
					dataList.add(goodsComment);
				}
			}
		}
		commentAdapter.notifyDataSetChanged();
		img_more.setVisibility(commentAdapter.getCount() > 3 ? View.VISIBLE : View.GONE);

		// The comment count starts as the number of parsed comments; the post and delete handlers
		// later parse and adjust this text.
		txt_comment_count.setText(String.valueOf(dataList.size()));
		txt_user.setText(CommonUtil.getStringFieldValue(accountNode, "nickname", ""));

		setListViewHeightBasedOnChildren(listViewComments);
		// With no comments the empty view shows, and a click on it opens the comment input like
		// the comment icon.
		listViewComments.setEmptyView(comment_empty);

		//设置点赞、收藏等状态
		setItemTag(goods);

		//设置预期发货 已发货 待发货图片标识
		setStatusTag(txt_item_status, STATUS_DELIVERABLE);

	}

	// Flips the expanded state: the shadow hides when expanded, except with a single picture,
	// where it always shows. With several pictures the count label hides while expanded and every
	// picture after the first is shown or hidden; the first picture always stays visible.
	private void togglePics() {
		isExpandPics = !isExpandPics;
		pic_shadow.setVisibility(isExpandPics?View.INVISIBLE:View.VISIBLE);
		int size = ll_pics.getChildCount();
		if(size > 0){
			if(size == 1){
				pic_shadow.setVisibility(View.VISIBLE);
			}
			else {
				txt_piccount.setVisibility(isExpandPics?View.GONE:View.VISIBLE);
				for(int i=0;i<size;++i){
					PhotoView netImageView = (PhotoView)ll_pics.getChildAt(i);
					if(netImageView != null && i > 0){
						netImageView.setVisibility(isExpandPics?View.VISIBLE:View.GONE);
					}
				}
			}
		}


	}

	// Reads the has_shared, has_stored, has_claimed and has_praised flags, treating a missing
	// field as false. The marked visibility and the selected state of the like icon set here
	// decide which collect and praise requests onClick sends.
	private void setItemTag(JsonNode node){
		boolean showtag;
		showtag = CommonUtil.getBooleanFieldValue(node, "has_shared", false);
		img_item_shared.setVisibility(showtag? View.VISIBLE:View.GONE);	//已转送标识
		showtag = CommonUtil.getBooleanFieldValue(node, "has_stored", false);
		img_item_marked.setVisibility(showtag? View.VISIBLE:View.GONE);	//收藏标志
		txt_collect.setText(showtag? getResources().getString(R.string.market_str_uncollect):getResources().getString(R.string.market_str_collect));
		showtag = CommonUtil.getBooleanFieldValue(node, "has_claimed", false);
		img_item_wanted.setVisibility(showtag? View.VISIBLE:View.GONE);	//已认领标识
		showtag = CommonUtil.getBooleanFieldValue(node, "has_praised", false);
		img_item_like.setSelected(showtag);
	}

	// Passes the whole pictures array as JSON text plus the start index; goods is only set after
	// the detail response.
	private void startImageShow(int position) {
		CommonUtil.debug(TAG, "startImageShow");
		JsonNode pics = goods.get("pictures");
		if(pics != null) {
			Intent intent = new Intent(this, ImageShowActivity.class);
			intent.putExtra("pictures", pics.toString());
			intent.putExtra("addr", position);	//需要记录指定图片的位置，方便显示图片列表
			startActivity(intent);
		}
	}

	// Text over 18 characters is cut with a count suffix: 25 characters with 5 praisers shows the
	// first 18, then "...等5人觉得赞", and btn_more appears so onClick can switch to the full text.
	private void showPraisers(){
		if (praisers_str.length() > 18) {
			txt_like_more.setText(praisers_str.substring(0, 18) + "...等" + praisers_count + "人觉得赞");
			btn_more.setVisibility(View.VISIBLE);
		} else {
			txt_like_more.setText(praisers_str);
			btn_more.setVisibility(View.GONE);
		}
		txt_like_count.setText(String.valueOf(praisers_count));
	}
	
	// Hooks up btn_expand: isExpand flips on each click, but the adapter, and so the display, only
	// changes once the detail has created it.
	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		final ImageView btn = (ImageView)findViewById(R.id.btn_expand);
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

	// Binds the views and their click listeners; restoreState calls it before any header preset
	// uses these fields. ll_33 is the want or exchange column and txt_32 is the collect label.
	private void initViews() {

		img_item_shared = (ImageView) findViewById(R.id.img_item_shared);	//已转送标识
		img_item_marked = (ImageView) findViewById(R.id.img_item_marked);	//行情收藏标识
		img_item_wanted = (ImageView) findViewById(R.id.img_item_wanted);
		img_item_like = (ImageView) findViewById(R.id.img_item_like);
		img_item_like.setOnClickListener(this);
		img_head = (GlideCircleImageView) findViewById(R.id.img_head);

		txt_user = (TextView) findViewById(R.id.txt_user);
		txt_forward = (TextView) findViewById(R.id.txt_forward);
		txt_forward_from = (TextView) findViewById(R.id.txt_forward_user);
		txt_time = (TextView) findViewById(R.id.txt_time);
		btn_follow = (Button) findViewById(R.id.btn_follow);
		btn_follow.setOnClickListener(this);

		txt_content = (TextView) findViewById(R.id.txt_content);
		btn_content_more = (ImageView) findViewById(R.id.btn_content_more);
		btn_content_more.setOnClickListener(this);

		pic_shadow = (ImageView) findViewById(R.id.pic_shadow);
		ll_pics = (LinearLayout) findViewById(R.id.ll_pics);
		ll_pics.setVisibility(View.VISIBLE);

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

		// The menu button starts visible; the official cases in restoreState and showAllData hide
		// it again.
		btnSet = (ImageView) findViewById(R.id.titlebar_set_btn);
		btnSet.setImageResource(R.drawable.tabtop_icon_more);
		btnSet.setVisibility(View.VISIBLE);
		btnSet.setOnClickListener(this);

		scroll = (ScrollView) findViewById(R.id.scroll);
		// Dragging the page closes an open comment bar.
		scroll.setOnTouchListener(new TouchListenerImpl());
		txt_piccount = (TextView) findViewById(R.id.txt_piccount);
	}

	//获取string的时间
	private String getTimeStr(JsonNode node, String field) {
		// An empty or missing field gives null instead of a formatted time.
		String time = CommonUtil.getStringFieldValue(node, field, "");
		return time.isEmpty() ? null : CommonUtil.getTimeStr(time);
	}

	// Expected and delivered items hide the want column and set the weight sum to 2 for the two
	// remaining actions; deliverable leaves the layout as it is, and unknown values only show the
	// expected icon.
	private void setStatusTag(ImageView txtView, int status) {
		switch (status) {
			case STATUS_EXPECT:
				txtView.setImageResource(R.drawable.boutique_icon_expect_detail);
				goods_op_layout.setWeightSum(2f);
				op_want.setVisibility(View.GONE);
				break;
			case STATUS_DELIVERED:
				txtView.setImageResource(R.drawable.boutique_icon_send_detail);
				goods_op_layout.setWeightSum(2f);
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

	// The do/while(false) lets a missing intent break out and return false; otherwise the method
	// reads the type, id, page and json_node extras, binds the views and presets the header for
	// official goods (type 1) or for a listing that is the user's own (page 1) or someone else's
	// (page 0).
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {

		boolean result = false;

		Intent intent = getIntent();
		do {
			if (intent == null)
				break;
			GoodsType = intent.getIntExtra("type", -1);
			activityId = intent.getIntExtra("id", -1);
			int page = intent.getIntExtra("page", -1);
			JsonNode node = null;
			try {
				// A parse IOException leaves node null, which skips the presets that depend on it
				// below.
				node = CommonUtil.jsonToNode(intent.getStringExtra("json_node"));
			} catch (IOException e) {
				e.printStackTrace();
			}

			initViews();

			if(GoodsType == 1){
				PublishEr = PUBLISHER_LEDI;
				img_head.setImageResource(R.drawable.integral_icon_ledi);
				btnSet.setVisibility(View.GONE);	//设置按钮为 三个点  ···
				btn_follow.setVisibility(View.GONE);	//关注按钮
				img_item_wanted.setVisibility(View.GONE);
				txt_user.setText("官方");
				//空数据不处理
				if(node != null) {
					// The id inside the passed node replaces the "id" extra when present, with -1
					// when the field is missing.
					activityId = CommonUtil.getIntFieldValue(node, "id", -1);
					setItemTag(node);
				}
				setBottomButton(R.string.btn_share, R.string.btn_mark,
						R.string.btn_exchange, R.drawable.tabbottom_icon_share,
						R.drawable.tabbottom_icon_collection, R.drawable.tabbottom_icon_want);
			}
			else if(GoodsType == 0){
				if(page == 1){
					PublishEr = PUBLISHER_SELF;
					// On the user's own listing the want column and the follow button are hidden,
					// leaving two actions.
					goods_op_layout.setWeightSum(2f);
					op_want.setVisibility(View.GONE);
					btn_follow.setVisibility(View.GONE);
				}
				else if(page == 0){
					PublishEr = PUBLISHER_OTHER;
				}
				//空数据不处理
				if(node != null) {
					setItemTag(node);
					txt_time.setText(getTimeStr(node, "created_at"));
					JsonNode accountNode = node.get("account");
					ImageUtil.setImageUrlAndBorder(img_head,
							CommonUtil.getStringFieldValue(accountNode, "avatar_thumb", ""), R.drawable.portrait_man, R.drawable.portrait_intimate_0);
					activityId = CommonUtil.getIntFieldValue(node, "id", -1);
					JsonNode goods = node.get("goods");
					int status = CommonUtil.getIntFieldValue(goods, "status", 0);
					setStatusTag(txt_item_status, status);


				}

				setBottomButton(R.string.btn_share, R.string.btn_mark,
						R.string.btn_want, R.drawable.tabbottom_icon_share,
						R.drawable.tabbottom_icon_collection, R.drawable.tabbottom_icon_trunhad);
			}

			result = true;
		} while(false);

		return result;
		
	}
	
	// Heights are only known after layout, so on each focus change the vertical divider is resized
	// to the content block's current height.
	@Override
    public void onWindowFocusChanged(boolean hasFocus)   
    {   
        super.onWindowFocusChanged(hasFocus);
        RelativeLayout rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		ImageView goods_line_vertical = (ImageView) findViewById(R.id.goods_line_vertical);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) goods_line_vertical.getLayoutParams();
		params.height = rl_content.getHeight();	//获取当前控件的高度
		goods_line_vertical.setLayoutParams(params);
	}

	// A missing or non-array node leaves an empty text and does not reset the count; otherwise
	// each nickname (empty if missing) is appended with a trailing space and counted.
	private void getPraisersList(JsonNode praisers) {
		if (praisers == null) {
			praisers_str = "";
		} else if (!praisers.isArray()) {
			praisers_str = "";
		} else {
			StringBuilder sb = new StringBuilder();
			praisers_count = 0;
			for (JsonNode node : praisers) {
				++praisers_count;
				sb.append(CommonUtil.getStringFieldValue(node, "nickname", ""))
						.append(" ");
			}
			praisers_str = sb.toString();
		}
	}

	//物品属性
	private void getGoodsProperties(JsonNode node) {

		// The title joins brand, name and quantity: brand "X", name "Bag", quantity 2 gives "X Bag
		// 2件"; an empty brand drops its part, and a quantity of 0 or less drops the suffix.
		int num = CommonUtil.getIntFieldValue(node,"quantity",-1);
		String brand = CommonUtil.getStringFieldValue(node,"brand","");
		String name = CommonUtil.getStringFieldValue(node,"name","");
		name = (TextUtils.isEmpty(brand)?"":brand + " ") + name + (num > 0?" "+num+"件":"");
		txt_goods_name.setText(name);
		MallGoodsType = CommonUtil.getIntFieldValue(node,"goods_type",-1);
		goodsPrice = CommonUtil.getFloatFieldValue(node,"current_price",0);

		// The exchange-type and price rows are always added first, then filled by goods_type: 1
		// uses points wording, and any other value uses currency wording plus a fixed postage row.
		GoodsInfoItem type = new GoodsInfoItem();
		type.name = "交换方式";
		type.iconRes = R.drawable.itemdetail_exchangemode;
		goodsInfo.add(type);

		GoodsInfoItem price = new GoodsInfoItem();
		price.value = String.valueOf(goodsPrice);
		goodsInfo.add(price);
		if(MallGoodsType == 1){
			type.value = "积分";
			price.name = "所需积分";
			price.iconRes = R.drawable.market_icon_from_integration;
		}
		else{
			type.value = "货币";
			price.name = "物品现价";
			price.iconRes = R.drawable.market_icon_from_price;
			GoodsInfoItem postage = new GoodsInfoItem();
			postage.name = "运费方式";
			postage.value = "发件人支付";
			postage.iconRes = R.drawable.itemdetail_feepayment;
			goodsInfo.add(postage);
		}
		String madein = CommonUtil.getStringFieldValue(node,"made_in","");
		if(!TextUtils.isEmpty(madein)) {
			GoodsInfoItem madeIn = new GoodsInfoItem();
			madeIn.name = "物品产地";
			madeIn.value = madein;
			madeIn.iconRes = R.drawable.itemdetail_productionplace;
			goodsInfo.add(madeIn);
		}

		String madeat = CommonUtil.getStringFieldValue(node, "made_at", "");
		if(!TextUtils.isEmpty(madeat)) {
			GoodsInfoItem madeAt = new GoodsInfoItem();
			madeAt.name = "生产日期";
			madeAt.value = CommonUtil.getStringDate(madeat);
			madeAt.iconRes = R.drawable.itemdetail_productiondate;
			goodsInfo.add(madeAt);
		}

		String materialStr = CommonUtil.getStringFieldValue(node, "material", "");
		if(!TextUtils.isEmpty(materialStr)) {
			GoodsInfoItem material = new GoodsInfoItem();
			material.name = "物品材质";
			material.value = materialStr;
			material.iconRes = R.drawable.itemdetail_material;
			goodsInfo.add(material);
		}

		JsonNode size = node.get("size");
		if(size != null) {
			String length = CommonUtil.getStringFieldValue(size,"length","");
			String width = CommonUtil.getStringFieldValue(size,"width","");
			String height = CommonUtil.getStringFieldValue(size,"height","");
			// Any non-empty dimension adds the row, and missing ones stay blank, e.g. "30 X  X
			// 10".
			if(!TextUtils.isEmpty(length) || !TextUtils.isEmpty(width) || !TextUtils.isEmpty(height)) {
				GoodsInfoItem goodssize = new GoodsInfoItem();
				goodssize.name = "物品尺寸";
				goodssize.value = length + " X " + width + " X " +height;
				goodssize.iconRes = R.drawable.itemdetail_size;
				goodsInfo.add(goodssize);
			}
		}

		float weightValue = CommonUtil.getFloatFieldValue(node, "weight", 0f);
		// A weight of 0 or a missing weight adds no row.
		if(weightValue != 0){
			GoodsInfoItem weight = new GoodsInfoItem();
			weight.name = "物品重量";
			weight.value = String.valueOf(weightValue);
			weight.iconRes = R.drawable.itemdetail_weight;
			goodsInfo.add(weight);
		}

		String shop_url = CommonUtil.getStringFieldValue(node, "shop_url", "");
		String video_url = CommonUtil.getStringFieldValue(node, "video_url", "");
		// The shop and video links share one row, joined by a fixed separator in the value.
		if(!TextUtils.isEmpty(shop_url) || !TextUtils.isEmpty(video_url)) {
			GoodsInfoItem url = new GoodsInfoItem();
			url.name = "";
			url.value = shop_url + "******" + video_url;
			url.iconRes = R.drawable.itemdetail_links;
			goodsInfo.add(url);
		}

	}

	// Opens the comment bar if it is hidden, otherwise closes it. Opening sets the reply hint,
	// toggles the keyboard and installs a Done handler that keeps the target comment id; -1 posts
	// a top-level comment.
	private void inputComment(final int id, String name){
		final InputMethodManager imm = (InputMethodManager) edt_comment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(input_comment_layout.getVisibility() == View.GONE) {

			input_comment_layout.setVisibility(View.VISIBLE);
			goods_op_layout.setVisibility(View.GONE);
			edt_comment.requestFocus();
			if(!name.isEmpty()) {
				edt_comment.setHint("回复  " + name);
			}
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			//监听键盘完成事件
			edt_comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String str = edt_comment.getText().toString();
						if (!str.isEmpty()) {
							if(GoodsType == 0) {
								//发行情的评论
								nameValuePair.clear();
								// Type 0 sends the reply target as comment_id; type 1 below sends
								// it as parent_id together with goods_id.
								if(id != -1)
									nameValuePair.add(new BasicNameValuePair("comment_id", String.valueOf(id)));
								nameValuePair.add(new BasicNameValuePair("content", str));
								String params = getNVPString(nameValuePair);
								String url = "https://api.goods-share.example/activities/" + activityId + "/comment?" + params;
								addRequest(1, url, TYPE_GOODS_COMMENT);
							} else if (GoodsType == 1) {
								//发集市商品的评论
								nameValuePair.clear();
								if(id != -1)
									nameValuePair.add(new BasicNameValuePair("parent_id", String.valueOf(id)));
								nameValuePair.add(new BasicNameValuePair("content", str));
								nameValuePair.add(new BasicNameValuePair("goods_id", String.valueOf(activityId)));
								String params = getNVPString(nameValuePair);
								String url = "https://api.goods-share.example/goods/evaluate?" + params;
								addRequest(2, url, TYPE_GOODS_COMMENT);
							}

						} else {
							CustomToast.makeText(MarketDetailActivity.this,"评论内容不能为空", Toast.LENGTH_SHORT).show();
						}
					}
					// Returns false so the input method's own handling of the action still runs.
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

	// Routes every click in the page by view id; the like, collect and follow requests pick their
	// direction from the current flag state, which only changes when the response arrives.
	@SuppressLint("InflateParams")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_more:
				// Switches between the full praiser text and the cut form by checking whether the
				// cut suffix is shown.
				if(txt_like_more.getText().toString().indexOf("觉得赞") != -1){
					txt_like_more.setText(praisers_str);
				}
				else {
					txt_like_more.setText(praisers_str.substring(0, 18) + "...等" + praisers_count + "人觉得赞");
				}
				break;

			case R.id.titlebar_set_btn:			// 右上角菜单按钮
				showMenu();
				break;

			case R.id.ll_31:					// 转发
				startSelectShare();

				break;

			case R.id.ll_32:					// 收藏与取消
				if (activityId != -1){
				nameValuePair.clear();

				if (GoodsType == 0) {
					String params2 = getNVPString(nameValuePair);
					// For listings a visible marked flag means uncollect; goods below test the
					// opposite condition, so both follow the same flag.
					if (img_item_marked.getVisibility() == View.VISIBLE) {
						String url = String.format("https://api.goods-share.example/activities/%s/uncollect?",
								activityId) + params2;
						addRequest(1, url, TYPE_GOODS_COLLECT_CANCEL);
					} else {
						String url = String.format("https://api.goods-share.example/activities/%s/collect?",
								activityId) + params2;
						addRequest(1, url, TYPE_GOODS_COLLECT_ADD);
					}
				} else if (GoodsType == 1) {
					nameValuePair.add(new BasicNameValuePair("goods_id", String.valueOf(activityId)));
					String params2 = getNVPString(nameValuePair);
					if (img_item_marked.getVisibility() == View.GONE) {
						String url = "https://api.goods-share.example/goods/collect?" + params2;
						showLoading = false;
						addRequest(2, url, TYPE_GOODS_COLLECT_ADD);
					} else {
						String url = "https://api.goods-share.example/goods/uncollect?" + params2;
						addRequest(2, url, TYPE_GOODS_COLLECT_CANCEL);
					}
				}
				}
				break;

			case R.id.ll_33:					//想要/兑换按钮
				if (activityId != -1){
				if(GoodsType == 0){
					// Wanting someone else's listing opens the request screen with the publisher's
					// id and nickname, the goods name (with a default) and the price; own listings
					// do nothing.
					if (PublishEr != PUBLISHER_SELF){
						Intent intent = new Intent(this,RequestNewActivity.class);
						intent.putExtra("type",3);
						intent.putExtra("id",accountId);
						intent.putExtra("nickname",txt_user.getText().toString());
						intent.putExtra("name",CommonUtil.getStringFieldValue(goods,"name","您的物品"));
						intent.putExtra("price",CommonUtil.getFloatFieldValue(goods,"current_price",0f));
						startActivity(intent);
					}
				}
				else if(GoodsType == 1){
					// Goods type 0 goes straight to the order screen, while type 1 first asks for
					// the user's points, and the TYPE_GOODS_CHECK_CENTS response continues in
					// exchangeEmoji.
					if (MallGoodsType == 0) {//交换物品
						startExpressGoods();
					} else if (MallGoodsType == 1) {
						//兑换前先查询积分
						nameValuePair.clear();
						String params2 = getNVPString(nameValuePair);
						String url = "https://api.goods-share.example/accounts/my_cent?" + params2;
						addRequest(0, url, TYPE_GOODS_CHECK_CENTS);
					}
				}
				}
				break;

			case R.id.btn_content_more:
				if(!contentIsOpen){
					contentIsOpen = true;
					txt_content.setEllipsize(null);
					txt_content.setSingleLine(false);	//多行
				}
				else{
					contentIsOpen = false;
					txt_content.setLines(3);
					txt_content.setEllipsize(android.text.TextUtils.TruncateAt.END);
				}
				break;

			case R.id.img_item_like:			// 点赞与取消
				if (activityId != -1){
				nameValuePair.clear();
				if(GoodsType == 0) {
					String params = getNVPString(nameValuePair);
					// A selected like icon means the user already praised, so this sends unpraise;
					// the response then updates the icon, text and count.
					if (img_item_like.isSelected()) {
						String url = String.format("https://api.goods-share.example/activities/%s/unpraise?",
								activityId) + params;
						addRequest(1, url, TYPE_GOODS_PRAISE_CANCEL);
					} else {
						String url = String.format("https://api.goods-share.example/activities/%s/praise?",
								activityId) + params;
						addRequest(1, url, TYPE_GOODS_PRAISE_ADD);
					}
				} else if (GoodsType == 1) {
					nameValuePair.add(new BasicNameValuePair("goods_id", String.valueOf(activityId)));
					String params = getNVPString(nameValuePair);
					if (!img_item_like.isSelected()) {
						String url = "https://api.goods-share.example/goods/praise?" + params;
						addRequest(2, url, TYPE_GOODS_PRAISE_ADD);
					} else {
						String url = "https://api.goods-share.example/goods/unpraise?" + params;
						showLoading = false;
						addRequest(2, url, TYPE_GOODS_PRAISE_CANCEL);
					}
				}
				}
				break;

			case R.id.comment_empty:
			case R.id.img_item_comment:
				inputComment(-1, "");
				break;

			case R.id.btn_follow:
				if (accountId != -1) {
					// The follow button only sends an unfollow, and only for another user's
					// listing.
					if (PublishEr == PUBLISHER_OTHER) {	//取消关注此人
						nameValuePair.clear();
						String params = getNVPString(nameValuePair);
						String url = "https://api.goods-share.example/accounts/"+accountId+"/unfollow?" + params;
						addRequest(1, url, TYPE_GOODS_UNFOLLOW);
					}
				}
				break;
			default:
				break;
		}

	}

	//兑换物品
	private void exchangeEmoji(int current_point){
		// Points must be strictly greater than the price: with 100 points and a price of 100 the
		// recharge dialog is shown instead of the exchange.
		boolean enough = (current_point > goodsPrice);
		CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(this, "", R.drawable.express_btn_cancel,
				R.drawable.integral_exchange_btn_sure,enough?"兑换此表情将扣除您账户内"+goodsPrice+"积分":
				"您的积分不足以兑换此表情,您可以先充值积分",enough?callback2:callback1);
		dialog.show();
		dialog.hideEditText();
		dialog.hideImageLayout();
		dialog.setContextCenter();
	}

	/**
	 * 积分不足时兑换对话框的回调
	 */
	IDialogCallback callback1 = new IDialogCallback() {
		@Override
		public void onBtn1Click() {
			// 点击取消 什么都不做  关闭对话框
		}
		@Override
		public void onBtn2Click() {
			// 单击确定 启动活动 积分充值
			Intent intent = new Intent(MarketDetailActivity.this, PointsRechargeActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * 积分足够时兑换对话框的回调
	 */
	IDialogCallback callback2 = new IDialogCallback() {
		@Override
		public void onBtn1Click() {
			// 点击取消 什么都不做  关闭对话框
		}
		@Override
		public void onBtn2Click() {
			// 单击确定 兑换表情
			purchaseConfirm();
		}
	};

	// The TYPE_GOODS_PURCHASE_CONFIRM response shows a toast and opens the emoticon manager.
	private void purchaseConfirm(){
		nameValuePair.clear();
		nameValuePair.add(new BasicNameValuePair("goods_id", String.valueOf(activityId)));
		String params = getNVPString(nameValuePair);
		String url;
		url = "https://api.goods-share.example/goods/purchase_confirm?" + params;
		addRequest(2, url, TYPE_GOODS_PURCHASE_CONFIRM);
	}

	//启动物品交换活动
	private void startExpressGoods(){
		CommonUtil.debug(TAG, "startExpressGoods");
		Intent intent = new Intent(MarketDetailActivity.this, MallNewOrderActivity.class);
		intent.putExtra("id", activityId);
		startActivity(intent);
	}

	//键盘监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		CommonUtil.debug(TAG,"onKeyDown keyCode = "+keyCode+", event = "+event);
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// While the comment bar is open, back closes the bar and the keyboard; otherwise it
			// leaves the screen.
			if(	input_comment_layout.getVisibility() == View.VISIBLE){	//如果处在输入评论条下
				InputMethodManager imm = (InputMethodManager) edt_comment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				edt_comment.clearFocus();
				input_comment_layout.setVisibility(View.GONE);
				goods_op_layout.setVisibility(View.VISIBLE);
				imm.hideSoftInputFromWindow(edt_comment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				bRet = true;
			} else
				bRet = super.onKeyDown(keyCode, event);
		}
		else
			bRet = super.onKeyDown(keyCode, event);
		return bRet;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only result 11 for request 1013, the contact picker from startSelectContact, is handled;
		// the share dialog appears only if the chat SDK returns a conversation for the chosen
		// user.
		if (resultCode == 11) {
			if (data != null) {
				switch(requestCode) {
					case 1013:
						shareToFriendId = data.getStringExtra("userId");
						conversation = EMChatManager.getInstance().getConversation(shareToFriendId);
						if(conversation != null){
							showShareDialog(1);
						}
						break;
					default:
						break;
				}
			}
		}

	}

	// Type 0 shares to the market, blocked for the user's own listing; type 1 shares to a friend
	// and hides the dialog's settings. The preview uses the first picture's URL, and goods must
	// already be loaded.
	private void showShareDialog(final int type){
		CommonUtil.debug(TAG,"shareToMarket");
		if (activityId != -1 && !(type == 0 && PublishEr == PUBLISHER_SELF)){//不可以转送我自己的行情
			String url = null;
			JsonNode pics = goods.get("pictures");
			if(pics != null && pics.size() > 0){
				url = CommonUtil.getStringFieldValue(pics.get(0),"url","");
			}
			shareDialog = new CustomDialogPopupShare(this,type == 0?"分享到我的物集":"分享给我的好友", url,
					R.drawable.integral_exchange_btn_cancel, R.drawable.market_popup_bth_send, new IDialogCallback() {
				@Override
				public void onBtn1Click() {  }
				@Override
				public void onBtn2Click() {
					if(type == 0)
						shareToMarket();
					else shareGoods();
				}
			});
			shareDialog.show();
			if(type != 0){
				shareDialog.hideSetting();
			}
		}
	}

	//好友之间的分享
	private void shareGoods(){

		CommonUtil.debug(TAG,"shareGoods activityId = "+activityId);
		if (activityId >= 0){
			String content = "";
			if(shareDialog != null){
				content = shareDialog.getInputContent();
			}

			// Builds an image message for the chosen friend carrying the goods id and any typed
			// note; if the screenshot cannot be saved to the cache path, no message is added.
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
			message.setReceipt(shareToFriendId);
			String imagePath = CommonUtil.getCacheScreenShotPath() + "/mall_" + activityId + ".png";
			File imageFile = null;
			if(ImageUtil.saveBitmapToSDCard(imagePath)){
				imageFile = new File(imagePath);
			}
			if(imageFile != null){
				ImageMessageBody body1 = new ImageMessageBody(imageFile);
				message.setAttribute("msg_ext_type", Consts.MSG_EXT_TYPE_GOODS);
				message.setAttribute("msg_ext_goods_id", activityId);
				if(!TextUtils.isEmpty(content)) {
					message.setAttribute("msg_ext_content", content);
				}

				message.addBody(body1);

				conversation.addMessage(message);

			}
		}

	}

	// Entries are filtered by publisher: "view original" only when activity_type is 1, delete only
	// for the user's own listing, report for anyone else's, and blacklist only for another user,
	// so an official item can only show report.
	private void showMenu(){

		ArrayList<String> items = new ArrayList<>();
		for(int i=0; i< popup.length; i++){
			if(i == 0) {    //查看原物品
				if(activity_type == 1) {
					items.add(popup[i]);
				}
			}
			else if(i == 1){
				if(PublishEr == PUBLISHER_SELF){	//如果是我自己的行情
					items.add(popup[i]);
				}
			}
			else if(i == 2){
				if(PublishEr != PUBLISHER_SELF){	//如果是其他人的行情
					items.add(popup[i]);
				}
			}
			else if(i == 3){
				if(PublishEr == PUBLISHER_OTHER){	//其他人的
					items.add(popup[i]);
				}
			}
		}

		menu = new CustomDialogMenu(this,items,menuItemClick);
		menu.show();

	}

	//标题栏菜单的点击事件
	private AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

			// The clicked row is matched by its text rather than its position, because the
			// filtered list shifts positions; the report entry only closes the menu.
			CommonUtil.debug(TAG, "position = " + position + ", name = " + parent.getItemAtPosition(position));
			TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
			String opration = txt_name.getText().toString();
			if(opration.equals(popup[0])){
				startOriginal();
			}
			if(opration.equals(popup[1])){
				deleteActivity();
			}
			if(opration.equals(popup[2])){	//投诉与举报
			}
			if(opration.equals(popup[3])){	//加入黑名单
				toBlackList();
			}
			menu.dismiss();
		}
	};

	//启动原始行情页面  分两种  一种是官方商品   一种是原始活动
	private void startOriginal(){
		// An official goods original is preferred; otherwise the original activity opens, and with
		// neither id nothing happens.
		if(is_official && original_goods_id != -1){
			Intent gooddetail = new Intent(this, MarketDetailActivity.class);
			gooddetail.putExtra("type", 1);
			gooddetail.putExtra("id", original_goods_id);
			startActivity(gooddetail);
		}
		else if(original_id != -1){
			Intent intent = new Intent(this, MarketDetailActivity.class);
			intent.putExtra("type", 0);
			intent.putExtra("id",original_id);
			startActivity(intent);
		}

	}

	//删除行情
	private void deleteActivity(){
		nameValuePair.clear();
		String params = getNVPString(nameValuePair);
		String url = "https://api.goods-share.example/activities/"+ activityId +"?"+ params;
		addRequest(3, url, TYPE_GOODS_DELETE);
	}

	//将发行人加入黑名单
	private void toBlackList(){
		// Needs a known publisher account; success finishes the screen with result 1101.
		if(accountId != -1){
			nameValuePair.clear();
			nameValuePair.add(new BasicNameValuePair("account_id", String.valueOf(accountId)));
			nameValuePair.add(new BasicNameValuePair("type", String.valueOf(3)));
			String params = getNVPString(nameValuePair);
			String url = "https://api.goods-share.example/black_list/add?"+params;
			addRequest(1, url, TYPE_GOODS_TO_BLACK);
		}
	}


	//启动分享功能
	private void startSelectShare() {
		CommonUtil.debug(TAG, "startSelectShare");

		CustomDialog dialog = new CustomDialog(this, R.string.market_str_share, R.string.share_to_market,
				R.string.share_to_friend, new IDialogCallback() {
			@Override
			public void onBtn1Click() {
				shareToMarket();
			}
			@Override
			public void onBtn2Click() {
				startSelectContact();
			}
		});
		dialog.show();
	}

	//执行转送
	private void shareToMarket(){
		CommonUtil.debug(TAG,"shareToMarket");
		// Sharing the user's own listing to the market is refused here as well as in
		// showShareDialog.
		if (activityId != -1 && PublishEr != PUBLISHER_SELF) {//不可以转送自己的行情
			nameValuePair.clear();
			// 转发
			if(GoodsType == 0) {
				String params1 = getNVPString(nameValuePair);
				String url1 = String.format("https://api.goods-share.example/activities/%s/share?",
						activityId) + params1;
				addRequest(1, url1, TYPE_GOODS_SHARE);
			} else if (GoodsType == 1) {
				nameValuePair.add(new BasicNameValuePair("goods_id", String.valueOf(activityId)));
				String params1 = getNVPString(nameValuePair);
				String url1 = "https://api.goods-share.example/goods/share?" + params1;
				addRequest(2, url1, TYPE_GOODS_SHARE);
			}
		}
	}

	/**
	 * 动态设置ListView的高度
	 * @param listView
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		// Measures every row at most the list width and sums their heights plus the dividers, so
		// the list shows all rows at full height: 3 rows of 100 px with a 2 px divider give 300 +
		// 2*2 = 304. With 0 or 1 rows the height is left unchanged.
		if (listAdapter != null) {
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(
					listView.getWidth(), View.MeasureSpec.AT_MOST);
			int totalHeight = 0;
			int size = listAdapter.getCount();
			if(size > 1) {
				for (int i = 0; i < size; i++) { // listAdapter.getCount()返回数据项的数目
					View listItem = listAdapter.getView(i, null, listView);
					// 计算子项View 的宽高
					listItem.setLayoutParams(new AbsListView.LayoutParams(desiredWidth, AbsListView.LayoutParams.WRAP_CONTENT));
					listItem.measure(desiredWidth, 0);
					totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
				}
				// listView.getDividerHeight()获取子项间分隔符占用的高度
				// params.height最后得到整个ListView完整显示需要的高度
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				params.height = totalHeight
						+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
				listView.setLayoutParams(params);
				listView.requestLayout();
			}
		}
	}

	//选择联系人
	private void startSelectContact() {
		CommonUtil.debug(TAG, "startSelectContact");
		Intent contacts = new Intent(this, ContactsActivity.class);
		contacts.putExtra("type", 13);
		// The 1013 request code is what onActivityResult checks to continue the friend share.
		startActivityForResult(contacts, 1013);
	}

	private class TouchListenerImpl implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if(input_comment_layout.getVisibility() == View.VISIBLE){	//如果处在输入评论条下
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
			// Returns false so the scroll view still gets the touch and scrolls normally.
			return false;
		}
	}

	// Index 0 is passed for praise, 1 for share and 2 for collect; the heart dialog hides itself
	// 1680 ms later through a Handler post.
	private void showAnim(int drawableID){
		HeartDialog.showHeartDialog(this, drawableID);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				HeartDialog.hideHeartDialog();
			}
		}, 1680);
	}
}
