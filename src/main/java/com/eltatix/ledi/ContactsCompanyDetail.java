/*
 * Shows an express company chosen by the "id" intent extra: its name, description, rating, logo,
 * business domains and tappable phone numbers. getCompanyData and setIsComm both send requests
 * through addRequest with a position tag. parseJsonResponse routes DATA_COMP_INFO results to
 * showCompanyData and treats DATA_SET_COMMON results as confirming the "common" toggle. is_comm is
 * first set from the loaded data and decides which toggle URL is sent. It is flipped only after
 * the server answers ok, so a failed toggle leaves the icon unchanged.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;

import org.codehaus.jackson.JsonNode;

/**
 * 快递详情
 *
 */
@SuppressLint("InflateParams") 
public class ContactsCompanyDetail extends BaseTitleActivity implements View.OnClickListener {
	private GlideCircleImageView img_logo;
	private TextView comp_name;
	private TextView comp_intro;
	private TextView business;
	private RatingBar credit_star;
	private TextView evaluation;
	private LinearLayout tel_layout;
	private ImageView tel_divider;
	private ImageView setcomm;
	/**
	 * -1 means the extra was missing. In that case no company data is fetched, though the toggle
	 * and evaluation buttons still use this value.
	 */
	private int com_id = -1;
	
	private JsonNode mData;
	private LayoutInflater mInflater;
	/**
	 * Position tags given to addRequest and echoed back to parseJsonResponse for dispatch.
	 */
	private final int DATA_COMP_INFO = 0;
	private final int DATA_SET_COMMON = 1;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_courier_company;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.commu_compdetail_title;
	}

	@SuppressLint("NewApi") 
	@Override
	protected void initContent() {
		img_logo = (GlideCircleImageView)findViewById(R.id.comp_logo);
		comp_name = (TextView)findViewById(R.id.comp_name);
		business = (TextView)findViewById(R.id.business);
		credit_star = (RatingBar)findViewById(R.id.comp_star);
		evaluation = (TextView)findViewById(R.id.evaluation);
		evaluation.setOnClickListener(this);
		setcomm = (ImageView)findViewById(R.id.set_comm);
		setcomm.setOnClickListener(this);
		comp_intro = (TextView)findViewById(R.id.comp_intro);
		tel_layout = (LinearLayout)findViewById(R.id.tel_layout);
		tel_divider = (ImageView)findViewById(R.id.tel_divider);
		
		setBottomButton(R.string.btn_modify);
		com_id = getIntent().getIntExtra("id", -1);
		mInflater = LayoutInflater.from(this);

		if (com_id != -1) {
			getCompanyData();
		}
		RelativeLayout book = (RelativeLayout)findViewById(R.id.bg);
		// Tiled width is getScreenWidthDP() minus 104. For example, 360 gives 256.
		int width = getScreenWidthDP() - 52*2;
		Drawable bg = ImageUtil.getMixTileXDrawable(this, R.drawable.address_bgmiddle_black,
				R.drawable.address_bgleft_black, R.drawable.address_bgright_black, width);
		book.setBackgroundDrawable(bg);
		
		View paper = (View)findViewById(R.id.paper);
		Drawable paper_bg = ImageUtil.getMixTileYDrawable(this, R.drawable.address_bgmiddle_paper,
				R.drawable.address_bgtop_paper, R.drawable.address_bgbottom_paper, 1200);
		paper.setBackgroundDrawable(paper_bg);
	}
	
	private void getCompanyData() {
		// The shared parameter list is cleared first so entries from an earlier request are not
		// appended to this query.
		nameValuePair.clear();
		String params = getNVPString(nameValuePair);
		String url = "https://api.backend.example/express_companies/" + com_id +"?"+ params;
		addRequest(0, url, DATA_COMP_INFO);
	}
	
	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		super.parseJsonResponse(node, position);
		// A missing status defaults to "", so it counts as failure and falls through to the
		// message toast.
		if (CommonUtil.getStringFieldValue(node, "status", "").equals("ok")) {			
			switch (position) {
			case DATA_COMP_INFO :
				mData = node.get("data");
				if (mData != null) {
					showCompanyData(mData);
				}
				break;
			case DATA_SET_COMMON :
				// The flag is flipped only on the server's ok, keeping the icon in step with the
				// confirmed state.
				is_comm = !is_comm;
				setcomm.setSelected(is_comm);
			break;
			default:
				break;
			}
		} else {
			new CustomToast(this, CommonUtil.getStringFieldValue(node, "message", "网络异常"), Toast.LENGTH_SHORT);
		}
	}
	
	private void showCompanyData(JsonNode data) {
		comp_name.setText(CommonUtil.getStringFieldValue(data, "name", ""));
		comp_intro.setText(CommonUtil.getStringFieldValue(data, "description", ""));	
		credit_star.setRating(CommonUtil.getFloatFieldValue(data, "evaluate_level", (float) 0));	
		String url = CommonUtil.getStringFieldValue(data, "logo_url", "");
		ImageUtil.setImageUrlAndBorder(img_logo, url, R.drawable.express_icon_expressdefaulthead, R.drawable.portrait_intimate_no_intimacy);
	
		// Domains are joined with a trailing space each; for example, ["a","b"] gives "a b ". A
		// missing or non-array field leaves the text view unchanged.
		JsonNode business = data.get("business_domains");
		if ((business != null) && business.isArray()) {
			String domain = "";
    		for (JsonNode temp : business) {
    			domain += temp.getTextValue() + " ";
    			
    		}
    		this.business.setText(domain);
		}
		is_comm = CommonUtil.getBooleanFieldValue(data, "is_common", false);
		setcomm.setSelected(is_comm);
		
		//设置电话列表
		JsonNode tels = data.get("tels");
		if(tels != null) {
			boolean array = tels.isArray();
			// Phone rows and the divider appear only for a non-empty array. Each number is
			// appended to tel_layout, which is never cleared here.
			if (tels.size() > 0 & array) {
				tel_layout.setVisibility(View.VISIBLE);
				tel_divider.setVisibility(View.VISIBLE);
				for (JsonNode tel : tels) {
					addTel(tel);
				}
			}	
		}
	}

	//设置电话list view
	private void addTel(JsonNode tel) {
		// Inflated without a parent, so layout params are set after adding it: -1 and -2 are
		// match-parent width and wrap-content height, with a 13dp top margin.
		RelativeLayout telrow = (RelativeLayout) mInflater.inflate(R.layout.express_tel_row,null);
		tel_layout.addView(telrow);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,-2); 
		lp.setMargins(0, CommonUtil.dp(13f), 0, 0);
		telrow.setLayoutParams(lp);
		ImageView icon = (ImageView) telrow.findViewById(R.id.express_contact_type);
		TextView telltype = (TextView) telrow.findViewById(R.id.tell_type);
		telltype.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.address_icon_telephone);
		telltype.setText(R.string.str_teltype_phone);
		final String telnum = tel.getTextValue();
		TextView number = (TextView) telrow.findViewById(R.id.express_contact_number);
		number.setText(telnum);
		
		number.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call itself.
				Uri uri = Uri.parse("tel:" + telnum);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);			
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//进入评价页面
		case R.id.evaluation:
			// Opens the evaluation screen for the same company id.
			Intent intent = new Intent(this, ContactsEvalutionActivity.class);
			intent.putExtra("id", com_id);
			startActivity(intent);
			
			break;
		case R.id.set_comm:
			setIsComm();
			break;
		default:
			break;
		}	
	}

	/**
	 * True when the company is marked common. It is read by setIsComm to choose between unset and
	 * set, and flipped in parseJsonResponse.
	 */
	private boolean is_comm;
	private void setIsComm() {
		nameValuePair.clear();
		String params = getNVPString(nameValuePair);
		// The current state picks the opposite action. For example, with com_id 42 and is_comm
		// true, the URL is ".../express_companies/42/unset_common?" followed by params.
		String url = String.format(is_comm ? "https://api.backend.example/express_companies/%s/unset_common?" : "https://api.backend.example/express_companies/%s/set_common?", com_id)+params;
		addRequest(1, url, DATA_SET_COMMON);
	}
	
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

}
