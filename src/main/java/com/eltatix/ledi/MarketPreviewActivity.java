/*
 * Previews a goods listing before it is published and, on request, uploads it. initContent reads
 * the listing JSON and a list of picture paths from the launching intent and shows them through
 * showJSONData, getPicJson and getGoodsProperties. The parsed JSON is kept in marketinfo and the
 * paths in pics_path, and both are reused when publishing. The release button runs checkAllPath,
 * which first downloads any https pictures to local JPEG files, replaces their entries in
 * pics_path, and only then calls publishGoods to send a multipart POST. The abandon and modify
 * buttons close the screen with different results.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.eltatix.ledi.adapter.GoodsDetailAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.data.GoodsInfoItem;
import com.eltatix.ledi.data.GoodsPicture;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialogPopupCenter;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.NestedListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

@SuppressLint("InflateParams")
public class MarketPreviewActivity extends BaseTitleActivity {
	
	/**
	 * The "goods" sub-object of the intent data; getGoodsProperties reads it, so showJSONData must
	 * assign it first.
	 */
	private JSONObject goods;
	private TextView txt_content;
	
	private LinearLayout ll_pics;
	private ImageView pic_shadow;
	
	/**
	 * Values of the goods "status" field, mapped to tag icons in setStatusTag; STATUS_DELIVERABLE
	 * also switches on the trade and postage rows.
	 */
	private static final int STATUS_EXPECT     = 0;
	private static final int STATUS_DELIVERED  = 1;
	private static final int STATUS_DELIVERABLE= 2;
	
	/**
	 * The whole parsed intent JSON; checkAllPath passes it unchanged to publishGoods as the
	 * request body.
	 */
	private JSONObject marketinfo;
	/**
	 * Picture entries from the intent, either local file paths or https URLs; checkAllPath
	 * rewrites URL entries in place to local paths before upload. It is reassigned from the
	 * intent, so it may be null.
	 */
	private ArrayList<String> pics_path=new ArrayList<String>();
	
	/**
	 * Counts https pictures already saved locally during one checkAllPath run; publishing starts
	 * when it equals the number of URLs found.
	 */
	private int netToLoacalCount=0;
	
	private GoodsDetailAdapter goods_adapter;
	private ArrayList<GoodsInfoItem> goodsInfo = new ArrayList<GoodsInfoItem>();    
	private ImageView btn_expand;
	private boolean isExpand = false;			//标志详细物品信息是否展开,true代表展开
	private boolean contentIsOpen=false;//展开全文
	/**
	 * True when all pictures are shown; togglePics flips it on a single tap.
	 */
	private boolean isExpandPics=false;
	private ImageView more_content;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_market_detail;
	}
	
	@Override
	protected int getTitleStrId() {
		return R.string.str_goods_new;
	}
	

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}
	
	@Override
    protected void initContent() {		
		// This is a preview of the user's own unpublished item, so the top-right actions, the
		// follow button and the like/comment bar are hidden.
		final LinearLayout top_right = (LinearLayout) findViewById(R.id.layout_right);
		top_right.setVisibility(View.GONE);
		final Button follow =(Button)findViewById(R.id.btn_follow);
		follow.setVisibility(View.GONE);
		//显示发布者头像，姓名
		final GlideCircleImageView head = (GlideCircleImageView)findViewById(R.id.img_head);
		// The poster shown is the current account, because nothing has been published yet.
		ImageUtil.setImageUrlAndBorder(head, AccountUtil.getAvatar(this),R.drawable.portrait_man,R.drawable.portrait_intimate_0);
		final TextView user_name = (TextView)findViewById(R.id.txt_user);
		String nickname = AccountUtil.getNickname(this);
		if (nickname == null) {
			nickname = "";
		}
		user_name.setText(nickname);
        int account_type = AccountUtil.getAccountType(this);
        AccountUtil.setAccountTypeDrawable(account_type, user_name);
		
		View layout_bottom = findViewById(R.id.market_like_comment);
		layout_bottom.setVisibility(View.GONE);
		
		// The three bottom buttons map to ll_31 (abandon), ll_32 (modify) and ll_33 (release) in
		// onClick.
		setBottomButton(R.string.btn_abandon, R.string.btn_modify, R.string.btn_release, R.drawable.tabbottom_icon_giveup, R.drawable.tabbottom_icon_edit, R.drawable.tabbottom_icon_release);
		
		// Registered before showJSONData runs, because showJSONData may make this button visible
		// when the content is longer than three lines.
		more_content=(ImageView) findViewById(R.id.btn_content_more);
		more_content.setOnClickListener(this);
		
		ll_pics = (LinearLayout)findViewById(R.id.ll_pics);
		pic_shadow = (ImageView)findViewById(R.id.pic_shadow);
		// The shadow starts visible, matching isExpandPics being false.
		pic_shadow.setVisibility(View.VISIBLE);
		
		Intent intent = getIntent();
		String data_str = intent.getStringExtra("data");//data_goods
		pics_path = intent.getStringArrayListExtra("pictures");
			
		// Any JSONException while parsing is only printed, which leaves marketinfo null and the
		// detail views unfilled.
		if (!TextUtils.isEmpty(data_str)) {//data_goods
			JSONObject data;
			try {
				data = new JSONObject(data_str);
				marketinfo=data;
				showJSONData(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		TextView txt_piccount= (TextView) findViewById(R.id.txt_piccount);
		// The count badge is hidden for a single picture; with no "pictures" extra it keeps its
		// layout value.
		if(pics_path!=null){
			txt_piccount.setText(pics_path.size()+"");
			if(pics_path.size()==1){
				txt_piccount.setVisibility(View.GONE);
			}
		}
	}
	
	/*
	 * 显示物品数据goods
	 */
	private void showJSONData(JSONObject data) {
		CommonUtil.debug(TAG, "showJSONData data = " + data);
		if (data != null) {
			try {
				
				// Every detail view is filled inside this branch, so data without a "goods" key
				// shows only the header set up in initContent.
				if (data.has("goods")) {//{"goods"}
					goods = (JSONObject)data.get("goods");
					//content显示
					txt_content = (TextView)findViewById(R.id.txt_content);
					txt_content.setText(goods.getString("content"));
					// Content longer than three lines is cut to three with an ellipsis and the
					// "more" button is shown; onClick toggles between this and the full text.
					int layout_height=txt_content.getLineCount();
					if(layout_height>3){
						contentIsOpen=false;
						txt_content.setLines(3);
						txt_content.setEllipsize(TextUtils.TruncateAt.END);
						more_content.setVisibility(View.VISIBLE);
					}
					
					// A missing status defaults to 0, so it gets the STATUS_EXPECT tag and no
					// trade or postage rows.
					int goods_status =0;
					if(goods.has("status")){
						goods_status= goods.getInt("status");
					}
					
					ImageView item_status = (ImageView)findViewById(R.id.txt_item_status);
					setStatusTag(item_status, goods_status);

					//物品地址显示
					if(goods.has("location")){
						JSONObject addr = (JSONObject) goods.getJSONObject("location");
						String city = "";
						String detail = "";
						String res = "";
						if (addr.has("city")){
							city = addr.getString("city");
						}
						if (addr.has("detail")){
							detail = addr.getString("detail");
						}
						if(!TextUtils.isEmpty(city)){
							res = city;
						}
						if(!TextUtils.isEmpty(detail)){
							if(!TextUtils.isEmpty(res)){
								res = res+" ・ "+detail;
							}else{
								res = detail;
							}
						}
						if(!TextUtils.isEmpty(res)){
							TextView txt_address = (TextView)findViewById(R.id.txt_address);
							txt_address.setText(res);
						}
						View pin =findViewById(R.id.img_pin);
						pin.setVisibility(View.VISIBLE);
					}
				
					//图片动态加载---------
					ArrayList<GoodsPicture> pic_data = getPicJson();
					if(pic_data!=null){
						int size = pic_data.size();
						if(size>0){
							ll_pics.removeAllViews();
							
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							for(int i=0;i<size;i++){
								GoodsPicture pic = pic_data.get(i);
								//图片NetImageView显示
								final PhotoView netImageView = new PhotoView(this);
								if(i>0){
									lp.topMargin = CommonUtil.dp(3);
								}
								ll_pics.addView(netImageView,lp);
								// Each PhotoView loads its URL or path through Glide; single tap
								// toggles the picture list, and long press passes the picture
								// index to startImageShow.
								Glide.with(this).load(pic.url).into(netImageView);
								// Copied into a final local so the anonymous listener captures
								// this iteration's index.
								final int position = i;
								netImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener(){
									@Override
									public boolean onDoubleTap(MotionEvent e) {
										return false;
									}
									@Override
									public boolean onDoubleTapEvent(MotionEvent e) {
										return false;
									}
									@Override
									public boolean onSingleTapConfirmed(MotionEvent e) {
										togglePics();
										return true;
									}
								});
								netImageView.setOnLongClickListener(new View.OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										startImageShow(position);
										return true;
									}
								});
							}
						}
					}
					
					//物品信息
					btn_expand = (ImageView) findViewById(R.id.btn_expand);
					btn_expand.setOnClickListener(this);
					NestedListView listViewGoodsDetail = (NestedListView) findViewById(R.id.lst_goods_detail);
					// goodsInfo must be filled before the size check and before the adapter is
					// built. With fewer than four rows there is nothing to fold, so the expand
					// button is hidden.
					getGoodsProperties(goods_status);
					if(goodsInfo.size()<4){
						btn_expand.setVisibility(View.GONE);
					}
					
					goods_adapter = new GoodsDetailAdapter(this, 0, goodsInfo);
					listViewGoodsDetail.setAdapter(goods_adapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Toggles between showing all pictures and only the first. The shadow is shown while
	 * collapsed; with one picture it stays visible whatever the flag is. Child 0 is never hidden,
	 * and the others are set to VISIBLE or GONE.
	 */
	private void togglePics() {
		isExpandPics = !isExpandPics;
		pic_shadow.setVisibility(isExpandPics? View.INVISIBLE:View.VISIBLE);
		int size = ll_pics.getChildCount();
		if(size>0){
			if(size==1){
				pic_shadow.setVisibility(View.VISIBLE);
			}else{
				for(int i=0;i<size;i++){
					PhotoView netImageView = (PhotoView) ll_pics.getChildAt(i);
					if(netImageView!=null&&i>0){//第一张图片始终显示
						netImageView.setVisibility(isExpandPics?View.VISIBLE:View.GONE);
					}
				}
			}
		}
	}
	
	private void startImageShow(int position) {
		CommonUtil.debug(TAG, "startImageShow");
	}
	
	/**
	 * Any status outside the three constants falls back to the "expect" icon.
	 */
	private void setStatusTag(ImageView txtView,int status){
		switch(status){
			case STATUS_EXPECT:
				txtView.setImageResource(R.drawable.boutique_icon_expect_detail);
				break;
			case STATUS_DELIVERED:
				txtView.setImageResource(R.drawable.boutique_icon_send_detail);
				break;
			case STATUS_DELIVERABLE:
				txtView.setImageResource(R.drawable.boutique_icon_transitive_detail);
				break;
			default:
				txtView.setImageResource(R.drawable.boutique_icon_expect_detail);
		}
	}
	
	/**
	 * Wraps each entry of pics_path as a GoodsPicture whose url is the raw entry, local or remote.
	 * Returns an empty list, never null, when there are no paths.
	 */
	public ArrayList<GoodsPicture> getPicJson(){
		ArrayList<GoodsPicture> picJson = new ArrayList<GoodsPicture>(); 
		if(pics_path !=null){
			try{
				for(String pic_item:pics_path){
					GoodsPicture pic = new GoodsPicture();
					pic.url = pic_item;
					picJson.add(pic);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return picJson;
	}
	
	/*
	 * 物品参数列表
	 */
	private void getGoodsProperties(int goodsStatus) {
		try {
			// -1 means no quantity; the "件" suffix is added only when the quantity is above 0. For
			// example, brand "X", name "Y" and quantity 2 give "X Y 2件".
			int num=-1;//商品数量
			if(goods.has("quantity")){
				num= goods.getInt("quantity");
			}
			
			if(goods.has("name")){
				String name = goods.getString("name");
				TextView goods_name = (TextView)findViewById(R.id.txt_goods_name);
				String brand="";
				if(goods.has("brand")){
					brand= goods.getString("brand");
				}
				goods_name.setText((TextUtils.isEmpty(brand)?"":(brand+" "))+name+(num>0?(" " + num + "件"):""));
			}
			
			if (goods.has("original_price")) {
				GoodsInfoItem old_price = new GoodsInfoItem();
				old_price.name = "物品原价";
				// Whole prices drop the trailing ".0" from Double.toString: 120.0 becomes "120 元",
				// while 99.5 stays "99.5 元".
				String price = String.valueOf(goods.getDouble("original_price"));
				if(price.endsWith(".0")){
					price = price.substring(0, price.length()-2);
				}
				price = price+" 元";
				old_price.value = price;
				old_price.iconRes = R.drawable.market_icon_from_originalcost;
				goodsInfo.add(old_price);
			}
			

			// Trade and postage rows apply only to deliverable items. The trade-type row is added
			// first and its value is filled in by the switch below; an unlisted trade code leaves
			// the value unset.
			if(goodsStatus==STATUS_DELIVERABLE ){//only可送
				GoodsInfoItem type = new GoodsInfoItem();
				type.name = "交换方式";
				type.iconRes = R.drawable.itemdetail_exchangemode;
				goodsInfo.add(type);

				int trade = goods.getInt("trade");
				switch(trade){
					case 0:
						type.value = "免费";
						break;
					case 1:
						type.value = "积分";
						GoodsInfoItem cent = new GoodsInfoItem();
						cent.name = "所需积分";
						if (goods.has("current_price")) {
							// The points value is shown as raw Double text, so 50 appears as
							// "50.0", unlike the price rows.
							cent.value = String.valueOf(goods.getDouble("current_price"));
						} else {
							cent.value = "0";
						}
						cent.iconRes = R.drawable.market_icon_from_integration;
						goodsInfo.add(cent);
						break;
					case 2:
						type.value = "货币";
						GoodsInfoItem currency = new GoodsInfoItem();
						currency.name = "物品现价";
						if (goods.has("current_price")) {
							String price = String.valueOf(goods.getDouble("current_price"));;
							if(price.endsWith(".0")){
								price = price.substring(0, price.length()-2);
							}
							price = price+" 元";
							currency.value = price;
						} else {
							currency.value = "0 元";
						}
						currency.iconRes = R.drawable.market_icon_from_price;
						goodsInfo.add(currency);
						break;
					case 3:
						type.value = "易物";

						if (goods.has("trade_remark")) {
							GoodsInfoItem exchange = new GoodsInfoItem();
							exchange.name = "期待交换";
							exchange.value = goods.getString("trade_remark");
							exchange.iconRes = R.drawable.market_icon_from_more;
							goodsInfo.add(exchange);
						}
						break;
					case 4:
						type.value = "其他";
						if (goods.has("trade_remark")) {
							GoodsInfoItem other = new GoodsInfoItem();
							other.name = "其他方式";
							other.value = goods.getString("trade_remark");
							other.iconRes = R.drawable.market_icon_from_more;
							goodsInfo.add(other);
						}
						break;
				}
				
				GoodsInfoItem postage = new GoodsInfoItem();
				postage.name = "运费方式";
				int postagetype = goods.getInt("postage_payment");
				// Postage codes other than 0, 1 and 2 leave the value unset, but the row is still
				// added.
				if (postagetype == 0) {
					postage.value = "收件人支付";
				} else if (postagetype == 1) {
					postage.value = "发件人支付";
				} else if (postagetype == 2) {
					postage.value = "各自支付";
				}
				postage.iconRes = R.drawable.itemdetail_feepayment;
				goodsInfo.add(postage);
			}
			
			if (goods.has("made_in")) {
				GoodsInfoItem madeIn = new GoodsInfoItem();
				madeIn.name = "物品产地";
				madeIn.value = goods.getString("made_in");
				madeIn.iconRes = R.drawable.itemdetail_productionplace;
				goodsInfo.add(madeIn);
			}
			
			if (goods.has("made_at")) {
				GoodsInfoItem madeAt = new GoodsInfoItem();
				madeAt.name = "生产日期";
				madeAt.value = goods.getString("made_at");
				madeAt.iconRes = R.drawable.itemdetail_productiondate;
				goodsInfo.add(madeAt);
			}
			
			if (goods.has("material")) {
				GoodsInfoItem material = new GoodsInfoItem();
				material.name = "物品材质";
				material.value = goods.getString("material");
				material.iconRes = R.drawable.itemdetail_material;
				goodsInfo.add(material);
			}
			
			if (goods.has("size")) {
				// The size object is converted to a Jackson node so CommonUtil can read each field
				// as a string with "" as the default. A row is added when any dimension is
				// non-empty, and empty ones stay blank, e.g. "30 X  X 10 cm".
				JSONObject size = goods.getJSONObject("size");
				JsonNode sizeNode = null;
				try {
					sizeNode = CommonUtil.jsonToNode(size.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				String length = CommonUtil.getStringFieldValue(sizeNode,"length", "");
				String width = CommonUtil.getStringFieldValue(sizeNode,"width", "");
				String height = CommonUtil.getStringFieldValue(sizeNode,"height", "");
				if (!TextUtils.isEmpty(length) || !TextUtils.isEmpty(width)|| !TextUtils.isEmpty(height)) {
					GoodsInfoItem goodssize = new GoodsInfoItem();
					goodssize.name = "物品尺寸";
					goodssize.value = length + " X " + width + " X " + height+ " cm";
					goodssize.iconRes = R.drawable.itemdetail_size;
					goodsInfo.add(goodssize);
				}
			}
			
			if (goods.has("weight")) {
				GoodsInfoItem weight = new GoodsInfoItem();
				weight.name = "物品重量";
				// The weight is narrowed to float before formatting, so 2 kg shows as "2.0 千克".
				float weightValue = (float) goods.getDouble("weight");
				weight.value = String.valueOf(weightValue) + " 千克";
				weight.iconRes = R.drawable.itemdetail_weight;
				goodsInfo.add(weight);
			}
			
			//链接
			String urlRes="";
			if (goods.has("shop_url")) {
				urlRes= goods.getString("shop_url");
			}
			if (goods.has("video_url")) {
				urlRes= urlRes+"******"+goods.getString("video_url");
			}

			if(urlRes.length()>0){
				GoodsInfoItem url = new GoodsInfoItem();
				url.name = "";
				url.value = urlRes;
				url.iconRes = R.drawable.itemdetail_links;
				goodsInfo.add(url);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the listing as a multipart POST. The JSON is flattened into form pairs by
	 * CommonUtil.jsonObjectToList, and each picture file is attached under the key
	 * "goods[pictures][]_____" plus its index. Every callback closes the progress dialog opened in
	 * checkAllPath.
	 */
	public void publishGoods(JSONObject json){
		CommonUtil.debug(TAG, "publishGoods ... json = " + json);
		// Uses port 80 for http and 443 for https, with a 20-second timeout.
		final AsyncHttpClient client = new AsyncHttpClient(80, 443);
		client.setTimeout(20000);
		
		ArrayList<NameValuePair> list = CommonUtil.jsonObjectToList("", true, json);
		RequestParams params = new RequestParams();
		for (NameValuePair pair : list)
			params.add(pair.getName(), pair.getValue());
		if(pics_path != null && pics_path.size()>0){
			int size = pics_path.size();
			for(int i=0;i<size;i++){
				String filepath = pics_path.get(i);
				// Null entries are skipped, but the index i still advances, so the keys of later
				// pictures keep their list positions.
				if(filepath == null){
					continue;
				}
				File pic = new File(filepath);
				String filename;
				try {
					String key="goods[pictures][]_____" +i;
					// Integer division in KB: files of 820,224 bytes (801 KB) or more are
					// recompressed into a new file from CommonUtil.generatePicturePath; smaller
					// ones are sent as they are.
					if ((pic.length() / 1024) > 800) {
						File file = CommonUtil.generatePicturePath();
						CommonUtil.compressBmpToFile(filepath, file);
						filename = file.getName();
						if (filename == null) {
							filename = "express_paper.jpg";
						}
						params.put(key, file, "image/jpeg", filename);
					} else {
						if (CommonUtil.getFileName(filepath) == null) {
							filename = "goods_picture"+i+".jpg";
						} else {
							filename = CommonUtil.getFileName(filepath);
						}
						File file = new File(filepath);
						params.put(key, file, "image/jpeg", filename);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		CommonUtil.debug(TAG, "publishGoods params = " + params.toString());
		client.post("https://api.market-service.example/activities/publish_goods?", params,new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject json) {
					super.onSuccess(statusCode, headers, json);
					closeProgressDialog();
					String status = null;
					try {
						status = json.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Only a "status" of "ok" counts as success; the screen then returns result 11
					// and closes. Any other body, including one without "status", is shown to the
					// user.
					if ("ok".equals(status)) {
						CustomToast.makeText(MarketPreviewActivity.this, "物品发布成功", Toast.LENGTH_LONG).show();
						setResult(11);
						finish();
					} else {
						CustomToast.makeText(MarketPreviewActivity.this, "物品发布失败，错误信息："+ json.toString(),Toast.LENGTH_SHORT).show();
					}
				}
		
				@Override
				public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject json) {
					super.onFailure(statusCode, headers, throwable, json);
					closeProgressDialog();
					// Shows a generic busy message when the error response has no JSON body.
					CustomToast.makeText(MarketPreviewActivity.this,(json==null)?"服务器繁忙,请稍候再试":json.toString(), Toast.LENGTH_SHORT).show();
				}
		
				@Override
				public void onFailure(int statusCode, Header[] headers,String json, Throwable throwable) {
					super.onFailure(statusCode, headers, json, throwable);
					closeProgressDialog();
					CustomToast.makeText(MarketPreviewActivity.this, json,Toast.LENGTH_SHORT).show();
				}
		});
	}
	
	private void checkAllPath(){
		showProgressDialog();
		if(pics_path!=null&&pics_path.size()>0){
			int size= pics_path.size();
			int count=0;
			for(int i=0;i<size;i++){
				String temp_path = pics_path.get(i);
				if(temp_path.contains("https://")){
					count++;
				}
			}
			if(count==0){
				publishGoods(marketinfo);
			}
			else{ //替换网络 地址
				final int netCount=count;
				// The counter is reset on each run, so a repeated press counts from zero again.
				netToLoacalCount=0;
				for(int i=0;i<size;i++){
					final String temp_path = pics_path.get(i);
					if (temp_path.contains("https://")) {
							final int index =i;
							// Each bitmap is requested at 800x600, written as quality-100 JPEG to
							// a newly generated file path, and the local path replaces the URL.
							Glide.with(this).load(temp_path).asBitmap().into(new SimpleTarget<Bitmap>(800,600){
									@Override
									public void onResourceReady(Bitmap resource,GlideAnimation<? super Bitmap> glideAnimation) {
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										resource.compress(Bitmap.CompressFormat.JPEG, 100, baos);
										File pic = CommonUtil.generatePicturePath();
										try {
											FileOutputStream fos = new FileOutputStream(pic);
											fos.write(baos.toByteArray());
											fos.flush();
											fos.close();
										}catch(Exception e) {
											e.printStackTrace();
										}
										String path = pic.getPath();
										// The local path is inserted at the URL's index, which
										// pushes the URL one place later; removing the first entry
										// equal to the URL then keeps the list length and order
										// unchanged.
										pics_path.add(index, path);
										pics_path.remove(temp_path);
										netToLoacalCount++;
										if(netToLoacalCount==netCount){
											publishGoods(marketinfo);
										}
							}});
					}
				}
			}
		}
		else{
			publishGoods(marketinfo);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_31:
				// Abandon asks for confirmation first; only the second button closes the screen,
				// with result 1101, while the first just dismisses.
				CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(this,
						"", R.drawable.integral_exchange_btn_cancel,
						R.drawable.integral_exchange_btn_sure, "如果放弃,已填写内容不能保存",
						new IDialogCallback() {
							public void onBtn2Click() {
								setResult(1101);
								finish();
							}
							public void onBtn1Click() {}
						});
				dialog.show();
				dialog.hideEditText();
				dialog.hideImageLayout();
				dialog.setContextCenter();
				break;
			// Modify simply closes the preview so the previous screen can be edited; no result is
			// set here.
			case R.id.ll_32://修改
				finish();//返回上层页面
				break;
			case R.id.ll_33://发布
				checkAllPath();
				break;
			case R.id.btn_content_more:
				// Expanding removes the ellipsis and the line limit; collapsing goes back to three
				// lines with an ellipsis at the end.
				if(!contentIsOpen){
					contentIsOpen=true;
					txt_content.setEllipsize(null);
					txt_content.setSingleLine(false);
				}
				else {
					contentIsOpen=false;
					txt_content.setLines(3);
					txt_content.setEllipsize(TextUtils.TruncateAt.END);
				}
				break;
			case R.id.btn_expand:
				// The flag flips even when there is no adapter, but the adapter and the button's
				// selected state are updated only when the adapter exists.
				isExpand = !isExpand;
				if(goods_adapter!=null){
					goods_adapter.toggleGoodsDetail(isExpand);
					goods_adapter.notifyDataSetChanged();
					btn_expand.setSelected(isExpand);
				}
				break;
			default:
				break;
		}
	}

}
