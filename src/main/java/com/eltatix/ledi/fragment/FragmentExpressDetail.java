/*
 * Shows the full detail of one express order inside ExpressDetailActivity and runs the actions a
 * user can take on it. newInstance packs the order data and the type codes into arguments, and
 * initView reads them back. For list types 1 to 4, initView pulls the order id from the list item
 * and asks the host to fetch the detail; setExpressDetail(JsonNode) then fills the five
 * collapsible sections. For the preview types 5 and 6, the org.json order is rendered at once by
 * setExpressDetail(JSONObject). Button and menu handlers share the host's nameValuePair list for
 * query parameters and pass the built URLs to the host's addRequest, in most cases after a
 * confirmation dialog.
 */
package com.eltatix.ledi.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.ExpressDetailActivity;
import com.eltatix.ledi.ExpressNewActivity;
import com.eltatix.ledi.ImageShowActivity;
import com.eltatix.ledi.MarketGoodsNewActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.RequestRoutePlanMap;
import com.eltatix.ledi.UserDetailActivity;
import com.eltatix.ledi.base.BaseFragment;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialogMenu;
import com.eltatix.view.CustomDialogPopupCenter;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.NestedListView;
import com.eltatix.view.expandable.ExpandableLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below keep view references found once in initView, plus the order state (type, id,
 * box, snapshots of the JSON) that the click and menu handlers need later.
 */
@SuppressLint("InflateParams")
public class FragmentExpressDetail extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Argument keys. newInstance writes them and initView reads them. STATE_ITEM holds the raw
	 * JSON text of the order, which is parsed with Jackson for types 1 to 4 and with org.json for
	 * types 5 and 6.
	 */
	private static final String STATE_ITEM		= "state_item";
	private static final String STATE_POSITION	= "state_position";
	private static final String EXPRESS_TYPE	= "express_type";
	private static final String SOURCE_TYPE		= "source_type";
	public static final String SHARE_KEY = "share_key";
	private ExpressDetailActivity mContext;
	/**
	 * Read from the list item in initView. It picks both the label of menu entry 1 and which of
	 * the two pin endpoints the menu calls, together with the matching operation code.
	 */
	public boolean is_toped = false;
	/**
	 * JSON text snapshots written only by setExpressDetail(JsonNode). They stay null until that
	 * runs, and the modify, resend and back buttons check for null before adding them as extras.
	 */
	private String express_json;
	private String receiver_json;
	private String sender_json;
	private RelativeLayout main_layout;
	private ExpandableLayout first, second, third, fourth, fifth;
	private LinearLayout op_layout;
	private LinearLayout express_sending_op, express_receiving_op, express_new_op;
	private FrameLayout express_paper_layout;
	private TextView express_com, express_number;
	private ImageView express_paper;
	private GlideCircleImageView receiver_img, sender_img;
	private TextView receiver_name, receiver_gender, receiver_city, receiver_det, 
					receiver_addr_type, receiver_company, receiver_zipcode;
	private TextView sender_name, sender_gender, sender_city, sender_det, 
					sender_addr_type, sender_company, sender_zipcode;
	private ImageView sender_map, receiver_map;
	private LinearLayout sending_delete, modify, resend,tosended, back;
	private LinearLayout receiving_delete, receiving_modify,toreceived;
	private LinearLayout new_abandon, new_sure, new_modify;
	private LinearLayout  receiver_tel, sender_tel; 
	private TextView goods_content, goods_weight, goods_count, goods_size;
	private ImageView goods_img;
	private TextView pay_people, pay_type;
	/**
	 * express_type is the 1 to 6 argument code. reqid is the list item's "id", or -1 when that is
	 * missing. box starts at -1 and initView sets it per type (1→0, 2→2, 3→1, 4→3); types 5 and 6
	 * keep -1. It is sent as the "box" query parameter.
	 */
	private int express_type, reqid, box = -1;
	private CustomDialogMenu menu;
	private ImageView arrow1,arrow2, arrow3, arrow4, arrow5;
	private JSONObject expinfo;
	
	/**
	 * These hold phone numbers, not names. A number equal to the logged-in account's tel is
	 * blanked, so tapping one's own avatar opens nothing.
	 */
	private String sender_username, receiver_username;
	/**
	 * Menu labels matched by index to the cases in menuItemClick. showMenu puts call_sender in
	 * place of entry 0 for types 2 and 4, and adds a prefix to entry 1 when is_toped is true.
	 */
	private String[] popup = new String[] { "呼叫收件人", "置顶", "删除", "分享单中物品", "打印" }; 
	private String call_sender = "呼叫发件人";
	private RelativeLayout link_request;
	private NestedListView request_lst;
	public List<Map<String, String>>  moreList;
	/**
	 * Only the JsonNode path sets these. For types 5 and 6 they stay null, so the goods image and
	 * map taps fall back to doing nothing or opening the map with no address.
	 */
	private JsonNode goods, goods_pics, receiver_address, sender_address;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_express_detail, container, false);
        
        // The host must be an ExpressDetailActivity, or this cast throws. Every later handler
        // reaches the host's request list, fields and methods through mContext.
        mContext = (ExpressDetailActivity) getActivity();
        
        // Views are bound before the view is returned, so all fields are set by the time any click
        // can arrive.
        initView(view);
        return view;
	}
    /**
     * Stores all inputs as arguments so initView can read them back. setRetainInstance(true) keeps
     * this fragment object across configuration changes, so fields such as reqid and box are not
     * lost.
     */
    public static FragmentExpressDetail newInstance(String dataString, int position, int express_type, int source_type) {
    	FragmentExpressDetail f = new FragmentExpressDetail();
		CommonUtil.debug("FragmentExpressDetail", "newInstance itemJson = " + dataString + ", position = " + position + ", f = " + f);
		f.setStringArgument(STATE_ITEM, dataString);
		f.setIntArgument(STATE_POSITION, position);
		f.setIntArgument(EXPRESS_TYPE, express_type);
		f.setIntArgument(SOURCE_TYPE, source_type);

        f.setRetainInstance(true);
		return f;
    }

	
    /**
     * Binds every view, applies the per-type title, action bar and background, then starts filling
     * the data either through the host or directly from the argument JSON.
     */
    private void initView(View v){

		TextView title;
    	main_layout = (RelativeLayout) v.findViewById(R.id.main_layout);
    	op_layout = (LinearLayout) v.findViewById(R.id.op_layout);

     	LinearLayout back_btn = (LinearLayout) v.findViewById(R.id.back_layout);
    	back_btn.setOnClickListener(this) ;

    	// Source type 12 hides the whole operation bar and never shows the more button. All other
    	// sources show the more button, although types 5 and 6 hide it again further down.
    	if (getIntArgument(SOURCE_TYPE) == 12) {
    		op_layout.setVisibility(View.GONE);
    	} else {
    		ImageView set_btn = (ImageView) v.findViewById(R.id.titlebar_set_btn);
    		set_btn.setBackgroundResource(R.drawable.tabtop_icon_more);
    		set_btn.setVisibility(View.VISIBLE);
     		set_btn.setOnClickListener(this);
    	}
    		
        // The first section (company, number, waybill image) starts collapsed, and
        // setExpressDetail expands it only when one of those values exists. Sections two to five
        // start expanded by making the content visible and selecting the header.
        first = (ExpandableLayout) v.findViewById(R.id.first);
        title = (TextView) first.findViewById(R.id.express_detail_item_title);
        title.setText(R.string.express_info);
        arrow1 = (ImageView) first.findViewById(R.id.exp_arrow_down);
        first.setArrow(arrow1);
        
        second = (ExpandableLayout) v.findViewById(R.id.second);
        arrow2 = (ImageView) second.findViewById(R.id.exp_arrow_down);
        second.setArrow(arrow2);
        second.contentRelativeLayout.setVisibility(View.VISIBLE);
        second.headerRelativeLayout.setSelected(true);
        title = (TextView) second.findViewById(R.id.express_detail_item_title);
        title.setText(R.string.receiver_info);
        
        third = (ExpandableLayout) v.findViewById(R.id.third);
        arrow3 = (ImageView) third.findViewById(R.id.exp_arrow_down);
        third.setArrow(arrow3);
        third.contentRelativeLayout.setVisibility(View.VISIBLE);
        third.headerRelativeLayout.setSelected(true);
        title = (TextView) third.findViewById(R.id.express_detail_item_title);
        title.setText(R.string.sender_info);
        
        fourth = (ExpandableLayout) v.findViewById(R.id.fourth);
        arrow4 = (ImageView) fourth.findViewById(R.id.exp_arrow_down);
        fourth.setArrow(arrow4);
        fourth.contentRelativeLayout.setVisibility(View.VISIBLE);
        fourth.headerRelativeLayout.setSelected(true);
        title = (TextView) fourth.findViewById(R.id.express_detail_item_title);
        title.setText(R.string.goods_info);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set from
        // its minimum size. The same drawable object is reused for the fifth section's title.
        Drawable drawable = getResources().getDrawable(R.drawable.express_new_icon_gray);
        drawable.setBounds(0 , 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        title.setCompoundDrawables(drawable, null, null, null);
        
        fifth = (ExpandableLayout) v.findViewById(R.id.fifth);
        arrow5 = (ImageView) fifth.findViewById(R.id.exp_arrow_down);
        fifth.setArrow(arrow5);
        fifth.contentRelativeLayout.setVisibility(View.VISIBLE);
        fifth.headerRelativeLayout.setSelected(true);
        title = (TextView) fifth.findViewById(R.id.express_detail_item_title);
        title.setText(R.string.postage_info) ;
        title.setCompoundDrawables(drawable, null, null, null);
        
        express_paper_layout = (FrameLayout) first.findViewById(R.id.express_paper_layout);
        express_com = (TextView) first.findViewById(R.id.express_com);
        express_number = (TextView) first.findViewById(R.id.express_number);
        express_paper = (ImageView) first.findViewById(R.id.express_paper_img);
        
        // The receiver and sender sections contain the same contact layout with the same ids. The
        // lookups are therefore scoped to second and third, not to the root view, so each finds
        // its own copy.
        receiver_img = (GlideCircleImageView) second.findViewById(R.id.user_img);
        receiver_img.setOnClickListener(this);
        receiver_name = (TextView) second.findViewById(R.id.receiver_name);
        receiver_city = (TextView) second.findViewById(R.id.receiver_city);
        receiver_det = (TextView) second.findViewById(R.id.receiver_add_det);
        receiver_map = (ImageView) second.findViewById(R.id.icon_map);
        receiver_map.setOnClickListener(this);
        
        receiver_gender = (TextView) second.findViewById(R.id.receiver_gender);
        receiver_addr_type = (TextView) second.findViewById(R.id.addr_type);
        receiver_company = (TextView) second.findViewById(R.id.company_name);
        receiver_zipcode = (TextView) second.findViewById(R.id.zipcode);
        receiver_tel = (LinearLayout) second.findViewById(R.id.tell_layout);
        
        sender_img = (GlideCircleImageView) third.findViewById(R.id.user_img);
        sender_img.setOnClickListener(this);
        sender_name = (TextView) third.findViewById(R.id.receiver_name);
        sender_city = (TextView) third.findViewById(R.id.receiver_city);
        sender_det = (TextView) third.findViewById(R.id.receiver_add_det);
        sender_map = (ImageView) third.findViewById(R.id.icon_map);
        sender_map.setOnClickListener(this);
        
        sender_gender = (TextView) third.findViewById(R.id.receiver_gender);
        sender_addr_type = (TextView) third.findViewById(R.id.addr_type);
        sender_company = (TextView) third.findViewById(R.id.company_name);
        sender_zipcode = (TextView) third.findViewById(R.id.zipcode);
        sender_tel = (LinearLayout) third.findViewById(R.id.tell_layout);
        
        goods_content = (TextView) fourth.findViewById(R.id.goods_content);
        goods_weight = (TextView) fourth.findViewById(R.id.goods_weight);
        goods_count = (TextView) fourth.findViewById(R.id.goods_count);
        goods_size = (TextView) fourth.findViewById(R.id.goods_size);
        goods_img = (ImageView) fourth.findViewById(R.id.goods_img);
        goods_img.setOnClickListener(this);
        // Kept hidden until setExpressDetail finds at least one goods picture.
        goods_img.setVisibility(View.GONE);
        
        pay_people = (TextView) fifth.findViewById(R.id.pay_people);
        pay_type = (TextView) fifth.findViewById(R.id.pay_type);
        
        // Three alternative action bars. The switch below makes only one of them visible, and
        // turns individual buttons on or off within the sending bar.
        express_sending_op = (LinearLayout) v.findViewById(R.id.express_detail_sending);
        express_receiving_op = (LinearLayout) v.findViewById(R.id.express_detail_receiving);
        express_new_op = (LinearLayout) v.findViewById(R.id.express_detail_new);
        sending_delete = (LinearLayout) v.findViewById(R.id.express_detail_delete);
        sending_delete.setOnClickListener(this);
        modify = (LinearLayout) v.findViewById(R.id.express_detail_modify);
        modify.setOnClickListener(this);
        tosended = (LinearLayout) v.findViewById(R.id.express_detail_tosended);
        tosended.setOnClickListener(this);
        resend = (LinearLayout) v.findViewById(R.id.express_detail_resend);
        resend.setOnClickListener(this);
        back = (LinearLayout) v.findViewById(R.id.express_detail_back);
        back.setOnClickListener(this);
        
        receiving_delete = (LinearLayout) v.findViewById(R.id.express_receiving_delete);
        receiving_delete.setOnClickListener(this);
        receiving_modify = (LinearLayout) v.findViewById(R.id.express_receiving_modify);
        receiving_modify.setOnClickListener(this);
        toreceived = (LinearLayout) v.findViewById(R.id.express_receiving_toreceived);
        toreceived.setOnClickListener(this);
        
        new_abandon = (LinearLayout) v.findViewById(R.id.express_new_abandon);
        new_abandon.setOnClickListener(this);
        new_modify = (LinearLayout) v.findViewById(R.id.express_new_modify);
        new_modify.setOnClickListener(this);
        new_sure = (LinearLayout) v.findViewById(R.id.express_new_sure);
        new_sure.setOnClickListener(this);

        link_request = (RelativeLayout) v.findViewById(R.id.link_request);
        request_lst = (NestedListView) v.findViewById(R.id.request_lst);
        
        title = (TextView) v.findViewById(R.id.txt_title);
        express_type = getIntArgument(EXPRESS_TYPE);
        // For example, type 3 shows the sending bar with tosended hidden and resend shown, and
        // sets box to 1. Type 4 uses the same bar with a back button and box 3.
        switch(express_type) {
        case 1:
    		title.setText(R.string.express_sending);
            express_sending_op.setVisibility(View.VISIBLE);
    		ImageUtil.setBackground(mContext, main_layout, R.drawable.express_receive_bg);
    		box = 0;
    		break;
        case 2:
    		title.setText(R.string.express_receiving);
    		express_receiving_op.setVisibility(View.VISIBLE);
    		ImageUtil.setBackground(mContext, main_layout, R.drawable.exp_detail_rec_bg);
    		box = 2;
    		break;
        case 3:
    		title.setText(R.string.express_sended);
            express_sending_op.setVisibility(View.VISIBLE);
    		tosended.setVisibility(View.GONE);
    		resend.setVisibility(View.VISIBLE);
    		ImageUtil.setBackground(mContext, main_layout, R.drawable.express_receive_bg);
    		box = 1;
    		break;
        case 4:
    		title.setText(R.string.express_received);
            express_sending_op.setVisibility(View.VISIBLE);
    		tosended.setVisibility(View.GONE);
    		back.setVisibility(View.VISIBLE);
    		ImageUtil.setBackground(mContext, main_layout, R.drawable.exp_detail_rec_bg);
    		box = 3;
    		break;
        case 5:
        case 6:
    		// Type 6 gets the modify title and type 5 the new-order preview title. Both use the
    		// confirm, modify and abandon bar.
    		title.setText(express_type == 6 ? R.string.express_title_modify : R.string.express_title_new_preview);
        	express_new_op.setVisibility(View.VISIBLE);
    		ImageUtil.setBackground(mContext, main_layout, R.drawable.express_receive_bg);
    		// Overrides the more button shown earlier, so preview screens have no menu and
    		// menuItemClick never runs for types 5 and 6.
    		ImageView set_btn = (ImageView) v.findViewById(R.id.titlebar_set_btn);
    		set_btn.setVisibility(View.GONE);
    		break;
    	}
        
		String dataString = getStringArgument(STATE_ITEM);

        // Types 1 to 4 get a list item parsed with Jackson. A parse failure leaves json null, and
        // then nothing is shown and no fetch is requested.
        if (express_type != 5 && express_type != 6) {
    		JsonNode json = null;
    		
    		try {
    			json = CommonUtil.jsonToNode(dataString);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		
    		if (json != null) {
    			JsonNode receiver = json.get("receiver");
        		// The receiver's name is shown straight from the list item, before any detail
        		// arrives.
        		String name = CommonUtil.getStringFieldValue(receiver, "name", "");
    			receiver_name.setText(name);
    			
    			int position = getIntArgument(STATE_POSITION);
    			// The id is used in every action URL. When it is missing the URLs carry -1.
    			reqid = CommonUtil.getIntFieldValue(json, "id", -1);
    			is_toped = CommonUtil.getBooleanFieldValue(json, "is_toped", false);
    			// Passes the order id and list position to the host. All other sections stay empty
    			// until setExpressDetail(JsonNode) is called with a detail response.
    			mContext.getExpressDetail(reqid, position);
    		}
         } else {
        	// For types 5 and 6 the argument is org.json text with an "express_order" object. It
        	// is kept in expinfo because the confirm button passes it back to the host. A
        	// malformed string leaves every section empty.
        	try {
				expinfo = new JSONObject(dataString);
				setExpressDetail(expinfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
         }
    }
	
	/**
	 * Expects an object with "status" and "data". A null node returns at once, and any status
	 * other than "ok" leaves the screen unchanged.
	 */
	public void setExpressDetail(JsonNode node) {
		CommonUtil.debug("FragmentExpressDetail", "setExpressDetail this = " + this);
		if (node == null)
			return;
		String status = node.get("status").getTextValue();
		
		if (status.equals("ok")) {
			JsonNode data = node.get("data");
			if (data != null) {
				// The whole data object is kept as text for the modify button.
				express_json = data.toString();

				JsonNode express_info = data.get("express_info");
				if (express_info != null) {
					String company = CommonUtil.getStringFieldValue(express_info, "company", "");
					
					// The colon is appended only when a company exists, so an empty company leaves
					// the label as it was.
					if (!TextUtils.isEmpty(company))
						express_com.setText(company + ":");
					
					String express_code = CommonUtil.getStringFieldValue(express_info, "express_code", "");
					express_number.setText(express_code);
					
					// Only the visibility of the waybill image depends on paper_img; here it is
					// shown when the URL is non-empty.
					String paper_img = CommonUtil.getStringFieldValue(express_info, "paper_img", "");
					if (!TextUtils.isEmpty(paper_img))
						express_paper.setVisibility(View.VISIBLE);
					else {
						express_paper.setVisibility(View.GONE);
						arrow1.setVisibility(View.VISIBLE);
					}
			        // The first section expands when any one of the three values is present. For
			        // example, with only express_code "123" and an empty company and image, it
			        // expands to show just the number.
			        if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(express_code) || !TextUtils.isEmpty(paper_img)) {
			        	first.contentRelativeLayout.setVisibility(View.VISIBLE);
			            first.headerRelativeLayout.setSelected(true);
			        	arrow1.setVisibility(View.VISIBLE);
			        }
				}

				JsonNode receiver = data.get("receiver");
				if (receiver != null) {
					// An empty result here, because the value is missing or is the user's own tel,
					// disables the avatar tap for this contact.
					receiver_username = CommonUtil.getStringFieldValue(receiver, "tel", "");
					receiver_username = receiver_username.equals(AccountUtil.getTEL(mContext)) ? "" : receiver_username;
					receiver_json = receiver.toString();

					String name = CommonUtil.getStringFieldValue(receiver, "name", "");
					receiver_name.setText(name);
					// A missing gender defaults to 1, which shows the male label.
					int gender = CommonUtil.getIntFieldValue(receiver, "gender", 1);
					int defaultimg = gender == 1 ? R.drawable.portrait_man : R.drawable.portrait_man;
					receiver_gender.setText(gender == 1 ? R.string.str_gender_male : R.string.str_gender_female);
					String avatar = CommonUtil.getStringFieldValue(receiver, "avatar_thumb", "");
					ImageUtil.setImageUrlAndBorder(receiver_img, avatar, defaultimg, R.drawable.portrait_intimate_0);
					
					JsonNode addr = receiver.get("address");
					if (addr != null) {
						receiver_address  = addr;
						String det = CommonUtil.getStringFieldValue(addr, "detail", "");
						String city = CommonUtil.getStringFieldValue(addr, "city", "");
						String prov = CommonUtil.getStringFieldValue(addr, "province", "");
						String dist = CommonUtil.getStringFieldValue(addr, "district", "");
						int type = CommonUtil.getIntFieldValue(addr, "type", 1);
						// Type 0 shows the home label and anything else the work label. A missing
						// type defaults to 1, which is work.
						receiver_addr_type.setText(type == 0 ? R.string.str_addrtype_home : R.string.str_addrtype_work);
						String comp = CommonUtil.getStringFieldValue(addr, "company", "");
						String zipcode = CommonUtil.getStringFieldValue(addr, "zip_code", "");

						// Province, city and district are joined with no separator.
						receiver_city.setText(prov + city + dist);
						receiver_det.setText(det);
						receiver_company.setText(comp);
						receiver_zipcode.setText(zipcode);
					}
					
					JsonNode tels = receiver.get("tels");
					if (tels != null) {
						// Type 0 tells showTells that each tel's "type" is a numeric string to be
						// parsed.
						showTells(tels, receiver_tel, 0);
					}
				
					// Sender, goods and postage are read inside the receiver block, so a response
					// without "receiver" fills none of them.
					JsonNode sender = data.get("sender");
					if (sender != null) {
						sender_username = CommonUtil.getStringFieldValue(sender, "tel", "");
						sender_username = sender_username.equals(AccountUtil.getTEL(mContext)) ? "" : sender_username;
						
						sender_json = sender.toString();
						String name1 = CommonUtil.getStringFieldValue(sender, "name", "");
						sender_name.setText(name1);
						// Unlike the receiver, a missing sender gender defaults to -1 and hides
						// the gender label instead of showing male.
						int gender1 = CommonUtil.getIntFieldValue(sender, "gender", -1);
						int defaultimg1 = R.drawable.portrait_man;
						if (gender1 == -1)
							sender_gender.setVisibility(View.GONE);
						else {
							defaultimg1 = gender1 == 1 ? R.drawable.portrait_man : R.drawable.portrait_man;
							sender_gender.setText(gender1 == 1 ? R.string.str_gender_male : R.string.str_gender_female);
						}
						String avatar1 = CommonUtil.getStringFieldValue(sender, "avatar_thumb", "");
						ImageUtil.setImageUrlAndBorder(sender_img, avatar1, defaultimg1, R.drawable.portrait_intimate_0);
						JsonNode addr1 = sender.get("address");
						if (addr1 != null) {
							sender_address = addr1;
							String det = CommonUtil.getStringFieldValue(addr1, "detail", "");
							String city = CommonUtil.getStringFieldValue(addr1, "city", "");
							String prov = CommonUtil.getStringFieldValue(addr1, "province", "");
							String dist = CommonUtil.getStringFieldValue(addr1, "district", "");
							int type = CommonUtil.getIntFieldValue(addr1, "type", 1);
							sender_addr_type.setText(type == 0 ? R.string.str_addrtype_home : R.string.str_addrtype_work);
							String comp = CommonUtil.getStringFieldValue(addr1, "company", "");
							String zipcode = CommonUtil.getStringFieldValue(addr1, "zip_code", "");
							
							sender_city.setText(prov + city + dist);
							sender_det.setText(det);
							sender_company.setText(comp);
							sender_zipcode.setText(zipcode);
						}
						
						JsonNode tels1 = sender.get("tels");
						if (tels1 != null) {
							showTells(tels1, sender_tel, 0);
						}
					}
					
					// Kept in fields so the image viewer and the share menu entry can use the
					// goods and its pictures later.
					goods = data.get("goods");
					if (goods != null) {
						String goodsname = CommonUtil.getStringFieldValue(goods, "name", "");
						// "content" is read from the top-level response node, not from the goods
						// object.
						String content = CommonUtil.getStringFieldValue(node, "content", "");
						goods_pics = goods.get("pictures");
						// The goods section collapses when both name and content are empty, or
						// when both are the literal text "null" and the pictures array is empty.
						// Otherwise it shows the name, falling back to content.
						if ((TextUtils.isEmpty(goodsname) && TextUtils.isEmpty(content)) || 
								(goodsname.equals("null") && content.equals("null") && goods_pics.isArray() && goods_pics.size() == 0)) {
							fourth.contentRelativeLayout.setVisibility(View.GONE);
							arrow4.setVisibility(View.VISIBLE);
						} else {
							goods_content.setText(TextUtils.isEmpty(goodsname) ? content : goodsname);
							float weight = CommonUtil.getFloatFieldValue(goods, "weight", 0.0f);
							// Weight is shown, with its unit label, only when it is above zero. A
							// quantity of zero or less leaves the count empty.
							if (weight > 0.0f) {
								goods_weight.setText(String.valueOf(weight));
								fourth.findViewById(R.id.goods_weight_unit).setVisibility(View.VISIBLE);
							}
							int quant = CommonUtil.getIntFieldValue(goods, "quantity", 0);
							if (quant > 0)
								goods_count.setText(String.valueOf(quant));

							
							JsonNode size = goods.get("size");
							if (size != null) {
								String length = CommonUtil.getStringFieldValue(size, "length", "");
								String width = CommonUtil.getStringFieldValue(size, "width", "");
								String height = CommonUtil.getStringFieldValue(size, "height", "");
								// Any one non-empty dimension is enough to show the size line. For
								// example, length "30", width "" and height "10" render as "30 x
								// x 10 cm" with the numbers coloured.
								if (!TextUtils.isEmpty(length) || !TextUtils.isEmpty(width) || !TextUtils.isEmpty(height)) {
									Spanned span = Html.fromHtml(
											String.format("<font color=\"#d58787\">%s</font> x <font color=\"#d58787\">%s</font> x <font color=\"#d58787\">%s</font> cm", length, width, height));
									goods_size.setText(span);
								}
							}
							
			                // Only the first picture's "url" is shown. Tapping it passes the whole
			                // pictures array to the image viewer.
			                goods_img.setVisibility(View.GONE);
			        		if (goods_pics != null && goods_pics.isArray() && goods_pics.size() > 0) {
			        			showPhoto(goods_img, CommonUtil.getStringFieldValue(goods_pics.get(0), "url", "")); 
			                    goods_img.setVisibility(View.VISIBLE);
			        		}
						}
					}
					
					JsonNode payinfo = data.get("pay_info");
					if (payinfo != null) {
						// Payer 0 shows fee string 1 and any other non-negative value shows fee
						// string 2. A missing payer (-1) leaves the text as it was.
						int payer = CommonUtil.getIntFieldValue(payinfo, "payer", -1);
						if (payer > -1)
							pay_people.setText(payer == 0 ? R.string.str_express_fee_1 : R.string.str_express_fee_2);
						
						int payment = CommonUtil.getIntFieldValue(payinfo, "payment", -1);
						// The postage section collapses only when both payer and payment are
						// missing. Payment 0, 1 and 2 map to currency strings 1, 2 and 3, and
						// other values leave the text unchanged.
						if (payer == -1 && payment == -1) {
							fifth.contentRelativeLayout.setVisibility(View.GONE);
							arrow5.setVisibility(View.VISIBLE);
						} else {
							switch(payment) {
							case 0:
								pay_type.setText(R.string.str_currency_1);
								break;
							case 1:
								pay_type.setText(R.string.str_currency_2);
								break;
							case 2:
								pay_type.setText(R.string.str_currency_3);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Logs the path, then lets ImageUtil load it into the view.
	 */
	private void showPhoto(ImageView v, String path) {
		CommonUtil.debug(TAG, "showPhoto path = " + path);
		ImageUtil.setImageView(v, path);
	}
	
	/**
	 * Adds one inflated row per array element to the given container. type 1 means each tel's
	 * "type" is already an int (org.json source); otherwise it is a string parsed with
	 * Integer.parseInt, which throws on non-numeric text. A missing type counts as 1, which is
	 * mobile.
	 */
	private void showTells(JsonNode node, LinearLayout view, int type) {
		if (node.isArray()) {
			for (JsonNode tel : node) {
				int teltype;
				if (type == 1)
					teltype = CommonUtil.getIntFieldValue(tel, "type", 0);
				else
					teltype = Integer.parseInt(CommonUtil.getStringFieldValue(tel, "type", "1"));
				
				// The row is inflated without a parent and added before its layout params are
				// read. addView gives it default LinearLayout params, so the cast that follows
				// works.
				RelativeLayout telrow = (RelativeLayout) LayoutInflater.
						from(mContext).inflate(R.layout.express_tel_row, null);
				// Rows are appended and this method never clears the container, so each call adds
				// another set of rows.
				view.addView(telrow);
				LinearLayout.LayoutParams lprow = (LinearLayout.LayoutParams) telrow.getLayoutParams();
				lprow.topMargin = CommonUtil.dp(10);
				telrow.setLayoutParams(lprow);
				
				ImageView icon = (ImageView) telrow.findViewById(R.id.express_contact_type);
				// Type 1 gets the mobile icon and label, and every other type the landline ones.
				// The label text is set and then hidden.
				icon.setImageResource(teltype == 1 ? R.drawable.address_icon_mobilephone : R.drawable.address_icon_telephone);
				int i = teltype == 1 ? R.string.str_teltype_mobile : R.string.str_teltype_phone;
				TextView telltype = (TextView) telrow.findViewById(R.id.tell_type);
				if (i > 0)
					telltype.setText(i);
				telltype.setVisibility(View.GONE);
				
				// Final so the click listener can capture it. Tapping a row opens the dialer with
				// the number filled in, through ACTION_DIAL, and does not place the call.
				final String telnum = CommonUtil.getStringFieldValue(tel, "number", "");
				TextView number = (TextView) telrow.findViewById(R.id.express_contact_number);
				number.setText(telnum);
				telrow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse("tel:" + telnum);  
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);  
						startActivity(intent); 
					}
				});
			}
		}
	}

	/**
	 * Renders the unsaved order from org.json by walking the keys of "express_order" and handling
	 * each known key. Without "express_order" it returns with the screen untouched. This path sets
	 * none of the JSON snapshots, goods or address fields.
	 */
	public void setExpressDetail(JSONObject expinfo) {
		CommonUtil.debug(TAG, "setExpressDetail expinfo = " + expinfo);
		JSONObject express_order;
		try {
			express_order = expinfo.getJSONObject("express_order");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		Iterator<String> ite = express_order.keys();
		// The default avatar resource is overwritten by whichever info key is reached last, and is
		// applied to both avatars after the loop.
		int defaultimg = R.drawable.portrait_man;
		while (ite.hasNext()) {
			// Each key has its own try, so a missing field throws JSONException and skips only the
			// rest of that key's handling. For example, a receiver_addr without zip_code leaves
			// the remaining receiver_addr steps undone, and the other keys are still processed.
			try {
				String key = ite.next();
				if (key.equals("receiver_info")) {
					JSONObject obj = express_order.getJSONObject(key);
					// getString and getInt require the field to exist, unlike the defaulting
					// helpers on the JsonNode path.
					String name = obj.getString("name");
					int gender = obj.getInt("gender");
					receiver_name.setText(name);
					defaultimg = gender == 1 ? R.drawable.portrait_man : R.drawable.portrait_man;
					receiver_gender.setText(gender == 1 ? R.string.str_gender_male : R.string.str_gender_female);
					continue;
				} else if (key.equals("receiver_tels")) {
					JSONArray obj = express_order.getJSONArray(key);
					try {
						JsonNode tell = CommonUtil.jsonToNode(obj.toString());
						showTells(tell, receiver_tel, 1);
					} catch (IOException e) {
						e.printStackTrace();
					}
					continue;
				} else if (key.equals("receiver_addr")) {
					JSONObject obj = express_order.getJSONObject(key);
					String det = obj.getString("detail");
					String city = obj.getString("city");
					String dist = obj.getString("district");
					String prov = obj.getString("province");
					int type = obj.getInt("type");
					String comp = obj.getString("company");
					String zipcode = obj.getString("zip_code");
					receiver_addr_type.setText(type == 0 ? R.string.str_addrtype_home : R.string.str_addrtype_work);
					receiver_det.setText(det);
					receiver_city.setText(prov + city + dist);
					receiver_company.setText(comp);
					receiver_zipcode.setText(zipcode);
					continue;
				} else if (key.equals("sender_info")) {
					JSONObject obj = express_order.getJSONObject(key);
					String name = obj.getString("name");
					int gender = obj.getInt("gender");
					sender_name.setText(name);
					defaultimg = gender == 1 ? R.drawable.portrait_man : R.drawable.portrait_man;
					sender_gender.setText(gender == 1 ? R.string.str_gender_male : R.string.str_gender_female);
					continue;
				} else if (key.equals("sender_tels")) {
					JSONArray obj = express_order.getJSONArray(key);
					try {
						JsonNode tell = CommonUtil.jsonToNode(obj.toString());
						showTells(tell, sender_tel, 1);
					} catch (IOException e) {
						e.printStackTrace();
					}
					continue;
				} else if (key.equals("sender_addr")) {
					JSONObject obj = express_order.getJSONObject(key);
					String det = obj.getString("detail");
					String city = obj.getString("city");
					String dist = obj.getString("district");
					String prov = obj.getString("province");
					int type = obj.getInt("type");
					String comp = obj.getString("company");
					String zipcode = obj.getString("zip_code");
					sender_addr_type.setText(type == 0 ? R.string.str_addrtype_home : R.string.str_addrtype_work);
					sender_det.setText(det);
					sender_city.setText(prov + city + dist);
					sender_company.setText(comp);
					sender_zipcode.setText(zipcode);
					continue;
				} else if (key.equals("express_code")) {
					// Each of the three waybill keys expands the first section on its own, as the
					// JsonNode path does.
					express_number.setText(express_order.getString(key));
		        	first.contentRelativeLayout.setVisibility(View.VISIBLE);
		            first.headerRelativeLayout.setSelected(true);
		            continue;
				} else if (key.equals("company_name")) {
					express_com.setText(express_order.getString(key) + ":");
		        	first.contentRelativeLayout.setVisibility(View.VISIBLE);
		            first.headerRelativeLayout.setSelected(true);
		            continue;
				} else if (key.equals("express_paper")) {
					express_paper.setVisibility(View.VISIBLE);
		        	first.contentRelativeLayout.setVisibility(View.VISIBLE);
		            first.headerRelativeLayout.setSelected(true);
		            continue;
				} else if (key.equals("goods")) {
					JSONObject obj = express_order.getJSONObject(key);
					CommonUtil.debug(TAG, "JSON_GOODS obj = " + obj);
					if (obj != null) {
						Iterator<String> gite = obj.keys();
						while (gite.hasNext()) {
							String gkey = gite.next();
							if (gkey.equals("content")){
								String content = obj.getString(gkey);
								goods_content.setText(content);
							} else if (gkey.equals("weight")) {
								String weight = obj.getString(gkey);
								goods_weight.setText(weight);
								if (!goods_weight.getText().toString().equals(""))
				    				fourth.findViewById(R.id.goods_weight_unit).setVisibility(View.VISIBLE);
							} else if (gkey.equals("quantity")) {
								String quant = obj.getString(gkey);
								goods_count.setText(quant);
							} else if (gkey.equals("size")) {
								JSONObject size = obj.getJSONObject(gkey);
								// Keeps at most one digit after the decimal point by cutting the
								// text. For example, 12.345 becomes "12.3", 12.0 stays "12.0", and
								// 30 is left as is.
								String length = String.valueOf(size.get("length"));
								if (length.contains(".")) {
									length = length.substring(0, length.indexOf(".") + 2);
		    					}
								String width = String.valueOf(size.get("width"));
								if (width.contains(".")) {
									width = width.substring(0, width.indexOf(".") + 2);
		    					}
								String height = String.valueOf(size.get("height"));
								if (height.contains(".")) {
									height = height.substring(0, height.indexOf(".") + 2);
		    					}
								Spanned span = Html.fromHtml(
										String.format("<font color=\"#d58787\">%s</font> x <font color=\"#d58787\">%s</font> x <font color=\"#d58787\">%s</font> cm", length, width, height));
								goods_size.setText(span);
							} else if (gkey.equals("pictures")) {
								// Here the pictures are plain strings, not objects with a "url",
								// and the first one is shown.
								JSONArray pics = obj.getJSONArray(gkey);
								if (pics.length() > 0 ) {
									String path = pics .getString(0);
									showPhoto(goods_img, path);
		    		                goods_img.setVisibility(View.VISIBLE);
								}
							}
						}
						continue;
					} else {
						fourth.contentRelativeLayout.setVisibility(View.GONE);
						arrow4.setVisibility(View.VISIBLE);
					}
				}
				
				// keys without a branch above reach the postage check below
				int payer = -1;
				// Both are reset for every key and "payer" leaves through continue, so the check
				// below collapses the postage section whenever the current key is not "payment".
				// This mapping is 0, 1, 2 to currency strings 2, 3, 1.
				int payment = -1;
				if (key.equals("payer")) {
					payer = express_order.getInt(key);
					pay_people.setText(payer == 0 ? R.string.str_express_fee_1 : R.string.str_express_fee_2);
					continue;
				} else if (key.equals("payment")) {
					payment = express_order.getInt(key);
					switch(payment) {
					case 0:
						pay_type.setText(R.string.str_currency_2);
						break;
					case 1:
						pay_type.setText(R.string.str_currency_3);
						break;
					case 2:
						pay_type.setText(R.string.str_currency_1);
						break;
					}
				}
				
				if (payment < 0 && payer < 0) {
					fifth.contentRelativeLayout.setVisibility(View.GONE);
					arrow5.setVisibility(View.VISIBLE);
				}
				// When the first section is still collapsed, its arrow is shown so it can be
				// expanded by hand.
				if (first.contentRelativeLayout.getVisibility() == View.GONE) 
					arrow1.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Checked once after the loop. Missing goods collapses the fourth section, and missing
		// both payer and payment collapses the fifth.
		if (!express_order.has("goods")) {
			fourth.contentRelativeLayout.setVisibility(View.GONE);
			arrow4.setVisibility(View.VISIBLE);
		}
		if (!express_order.has("payer") && !express_order.has("payment")) {
			fifth.contentRelativeLayout.setVisibility(View.GONE);
			arrow5.setVisibility(View.VISIBLE);
		}
		
		// Avatar URLs come from the host's fields, not from the order JSON. An empty value loads
		// the default resource, with border resource 0.
		String url = TextUtils.isEmpty(mContext.recivier_avater) ? "" : mContext.recivier_avater;
		ImageUtil.setImageUrlAndBorder(receiver_img, url, defaultimg, 0);
		url = TextUtils.isEmpty(mContext.sender_avater) ? "" : mContext.sender_avater;
		ImageUtil.setImageUrlAndBorder(sender_img, url, defaultimg, 0);
    }
		
	@Override
    public void onClick(View v) {
		// The host's parameter list is shared with menuItemClick, so it is cleared on every click.
		// Only the two delete buttons add "box", which leaves params empty for every other action
		// URL.
		mContext.nameValuePair.clear();
    	if (v.getId() == R.id.express_detail_delete || v.getId() == R.id.express_receiving_delete) 
	    	mContext.nameValuePair.add(new BasicNameValuePair("box", String.valueOf(box)));
		final String params = BaseTitleActivity.getNVPString(mContext.nameValuePair);
		
    	switch(v.getId())
    	{
    	case R.id.back_layout:
        	mContext.finish();
        	break;
        case R.id.titlebar_set_btn:
        	showMenu();
        	break;
    	case R.id.goods_img:
    		if (goods_pics != null && goods_pics.isArray() && goods_pics.size() > 0)
    			startImageShow();
    		break;
    	case R.id.user_img:
    		// Both avatars share the user_img id and are told apart by reference. A blank number
    		// (missing, or the user's own) does nothing.
    		if (v.equals(receiver_img) && !TextUtils.isEmpty(receiver_username))
    			startUserDetail(receiver_username);
    		else if (v.equals(sender_img) && !TextUtils.isEmpty(sender_username))
    			startUserDetail(sender_username);
    		break;
    	// Both map icons share one id. When no address was stored, the map still opens, without a
    	// take_address extra.
    	case R.id.icon_map:
    		Intent mapintent = new Intent(mContext, RequestRoutePlanMap.class);
    		if (v.equals(receiver_map)) {
    			if (receiver_address != null)
    				mapintent.putExtra("take_address" , receiver_address.toString());
    		} else {
    			if (sender_address != null)
    				mapintent.putExtra("take_address" , sender_address.toString());
    		}
    		startActivity(mapintent);
    		break;
    	case R.id.express_detail_delete:
    	case R.id.express_receiving_delete:
    		// The delete URL carries the box parameter. The request is sent only after
    		// confirmation, with method 3 and operation code 3002 passed to the host.
    		String url = String.format("https://api.express-app.example/express_orders/%s?", reqid) + params;
    		showOprationDialog(url, 3002, 3);
			break;
    	case R.id.express_detail_modify:
    	case R.id.express_receiving_modify:
    		// The extras are added only after the detail has loaded. The box extra comes from the
    		// host's express_type, not this fragment's field.
    		Intent moexpress = new Intent(mContext, ExpressNewActivity.class);
    		if (express_json != null) {
    			moexpress.putExtra("box", mContext.express_type);
    			moexpress.putExtra("data", express_json);
    			moexpress.putExtra("id", reqid);
    		}
    		startActivity(moexpress);
			break;
    	case R.id.express_detail_tosended:
    		url = String.format("https://api.express-app.example/express_orders/%s/to_sended?", reqid) + params;
    		showOprationDialog(url, 3010, 2);
    		break;
    	case R.id.express_detail_resend:
    		// Opens a new order prefilled with the same receiver and sender JSON.
    		Intent reexpress = new Intent(mContext, ExpressNewActivity.class);
    		if (receiver_json != null)
    			reexpress.putExtra("receiver", receiver_json);
    		if (sender_json != null)
    			reexpress.putExtra("sender", sender_json);
    		startActivity(reexpress);
    		break;
    	case R.id.express_detail_back:
    		// Opens a new order with the roles swapped: the sender's JSON goes under "receiver"
    		// and the receiver's under "sender".
    		Intent baexpress = new Intent(mContext, ExpressNewActivity.class);
    		if (receiver_json != null)
    			baexpress.putExtra("receiver", sender_json);
    		if (sender_json != null)
    			baexpress.putExtra("sender", receiver_json);
    		startActivity(baexpress);
    		break;
    	case R.id.express_receiving_toreceived:
    		url = String.format("https://api.express-app.example/express_orders/%s/to_received?", reqid) + params;
    		showOprationDialog(url, 3011, 2);
    		break;
    	case R.id.express_new_abandon:
            // Asks before abandoning. Confirming sets result code 1101 on the host and closes it,
            // and cancel only dismisses the dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle("提示").
            setMessage("确定放弃?").
            setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mContext.setResult(1101);
		    		mContext.finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
            alert.create().show();
    		break;
    	case R.id.express_new_modify:
    		mContext.finish();
    		break;
    	case R.id.express_new_sure:
    		// Hands the box type constant and the parsed preview order to the host. This relies on
    		// expinfo having been set by initView for types 5 and 6.
    		mContext.setPickerViewData(Consts.box_type, expinfo);
    		break;
    	}
    }       
	
	/**
	 * The detail screen is keyed by the stored phone number.
	 */
	private void startUserDetail(String tel) {
		Intent intent = new Intent(mContext, UserDetailActivity.class);
		intent.putExtra("tel", tel);
		startActivity(intent);
	}

	/**
	 * Passes the whole pictures array as JSON text, not only the one thumbnail shown, together
	 * with addr 0.
	 */
	private void startImageShow() {
		Intent intent = new Intent(mContext, ImageShowActivity.class);
		intent.putExtra("pictures", goods_pics.toString());
		intent.putExtra("addr", 0);
		startActivity(intent);
	}

	/**
	 * Builds the prompt text from the operation code: 3010, 3011 and 3002 each get their own
	 * label, and any other code gets an empty label. Only the second button sends the request,
	 * through the host's addRequest with the given method, URL and code.
	 */
	private void showOprationDialog(final String url, final int opration, final int method) {
		String opCn = "";
		
		if (opration == 3010) {
			opCn = "转入已发";
		} else if (opration == 3011) {
			opCn = "转入已收";
		} else if (opration == 3002) {
			opCn = "删除";
		}
    	
		CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(mContext, "", 
    			R.drawable.integral_exchange_btn_cancel, R.drawable.integral_exchange_btn_sure, 
    			"确定" + opCn + "?", new IDialogCallback() {
    		@Override
    		public void onBtn1Click() {
    			//NOP
    		}

    		@Override
    		public void onBtn2Click() {
    			mContext.addRequest(method, url, opration);
    		}
    	});
    	
    	dialog.show();
    	// The dialog is trimmed to centred text after show().
    	dialog.hideEditText();
    	dialog.hideImageView();
    	dialog.setContextCenter();
	}
	
	/**
	 * Dials the number in the first tel row that showTells rendered. It reads the number from the
	 * row's text view, so it does nothing when there are no rows or that number is empty.
	 */
	private void callExpress(LinearLayout tel_view) {
		int size = tel_view.getChildCount();
		if (size > 0) {
			View tel_row = tel_view.getChildAt(0);
			TextView num_txt = (TextView) tel_row.findViewById(R.id.express_contact_number);
			String num = num_txt.getText().toString();
			if (!num.isEmpty()) {
				Uri uri = Uri.parse("tel:" + num);  
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);  
				startActivity(intent);
			}
		}
	}


	/**
	 * Positions match the five labels from showMenu in the same order. Position 0 calls the
	 * receiver for types 1 and 3, and the sender for types 2 and 4.
	 */
	private AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CommonUtil.debug(TAG, "position = " + position + ", name = " + parent.getItemAtPosition(position));
			switch(position) {
			case 0:
				switch(express_type) {
				case 1:
				case 3:
					callExpress(receiver_tel);
					break;
				case 2:
				case 4:
					callExpress(sender_tel);
					break;
				}
				break;
				
			case 1:
	        	// Pin and unpin send both id and box. is_toped false calls the top endpoint with
	        	// code 3014, and true calls untop with 3015. This request goes out without a
	        	// confirmation dialog.
	        	mContext.nameValuePair.clear();
		    	mContext.nameValuePair.add(new BasicNameValuePair("id", String.valueOf(reqid)));
		    	mContext.nameValuePair.add(new BasicNameValuePair("box", String.valueOf(box)));
				String params = BaseTitleActivity.getNVPString(mContext.nameValuePair);

				String url = String.format(!is_toped ? "https://api.express-app.example/express_orders/%s/top?"
						: "https://api.express-app.example/express_orders/%s/untop?", reqid) + params;
				mContext.addRequest(1, url, is_toped ? 3015 : 3014);
				break;
			case 2:
	        	// Delete from the menu builds the same URL as the delete buttons and goes through
	        	// the same confirmation.
	        	mContext.nameValuePair.clear();
		    	mContext.nameValuePair.add(new BasicNameValuePair("box", String.valueOf(box)));
				params = BaseTitleActivity.getNVPString(mContext.nameValuePair);

				url = String.format("https://api.express-app.example/express_orders/%s?", reqid) + params;
				showOprationDialog(url, 3002, 3);
				break;
			case 3:
				// Sharing needs a goods object with at least one field. Otherwise a toast is
				// shown. Position 4 has no case, so that entry only dismisses the menu.
				if (goods != null && goods.size() != 0) {
					Intent intent = new Intent(mContext, MarketGoodsNewActivity.class);
					intent.putExtra("goods", goods.toString());
					startActivity(intent);
				} else {
					CustomToast.makeText(mContext, "这个收发没有物品可分享", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			menu.dismiss();
		}
	};

	/**
	 * Builds a five-entry menu. For types 2 and 4, call_sender takes slot 0 and copying starts at
	 * index 1. For example, type 4 with is_toped true gives call_sender, then the cancel prefix
	 * plus popup[1], then popup[2], popup[3] and popup[4].
	 */
	private void showMenu() {
		ArrayList<String> items = new ArrayList<String>();

		int z = 0;
		switch(express_type) {
		case 2:
		case 4:
			items.add(call_sender);
			z = 1;
			break;
		}
		
		for (int i = z; i < popup.length; i++) {
			if (i != 1)
				items.add(popup[i]);
			else
				items.add(is_toped ? "取消" + popup[i] : popup[i]);
		}
		// A new menu is built on every open, and the field is kept so menuItemClick can dismiss
		// it.
		menu = new CustomDialogMenu(mContext, items, menuItemClick);
		menu.show();
	}

	
}
