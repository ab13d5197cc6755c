/*
 * Runs the form for creating a shipment, or for showing an existing one passed in by id with its
 * filled fields locked. initContent reads the launch extras (type, waybill code, company, paper
 * photo path, and JSON for sender, receiver and goods), fills four expandable sections and routes
 * most controls to the one onClick dispatcher. Scanning, photos, contact lookup and preview run as
 * child activities. Their results come back through onActivityResult, keyed by request code, and
 * update shared fields such as exp_code, imgPath, picturesPath and the province/city/district
 * values. On preview, saveExpressInfo checks the form and saveDataToJson packs it into an
 * express_order JSON for ExpressDetailActivity, whose success result closes this screen.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.zxing.CaptureActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomDialog;
import com.eltatix.view.CustomDialogPicker;
import com.eltatix.view.CustomDialogPicker3;
import com.eltatix.view.CustomDialogPopupCenter;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.expandable.ExpandableLayout;
import com.eltatix.view.slidr.Slidr;
import com.eltatix.view.slidr.model.SlidrConfig;
import com.eltatix.view.slidr.model.SlidrPosition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ExpressNewActivity extends BaseTitleActivity implements OnClickListener {
	/**
	 * Request code for the camera shot of the paper waybill; onActivityResult shows the photo on
	 * success and clears imgPath on cancel.
	 */
	private static final int CONSULT_DOC_CAMERA_PAPER = 1000;
	/**
	 * Launch mode from the "express_type" extra: 8 runs startFromMall and reads the id as
	 * goods_id, 9 stores the "box" extra in select_req_type, and 9 and 11 also change how
	 * saveDataToJson starts the preview.
	 */
	private int type;
	private LayoutInflater inflater;
	private ExpandableLayout sender, recipient, goods, postage;
	private EditText recipient_name, sender_name, content, weight, count, recipient_addr_de, sender_addr_de, recipient_number, sender_number, recipient_company_name, sender_company_name, recipient_zip,
			sender_Zipcode, goods_height, goods_width, goods_length;
	private ImageView recipient_search, sender_search, recipient_me, sender_me, recipient_add_row, sender_add_row, show_pic, overlay, takeQrcode;
	private ImageView arrow1, arrow2, arrow3, arrow4, arrow5;
	private LinearLayout paper_layout;
	private TextView recipient_contact_type, sender_contact_type, recipient_addr_type, sender_addr_type, recipient_city, sender_city, recipient_country, sender_country, recipient_company, sender_company,
			QrcodeValue, sender_title, sender_gender, recipient_gender, forbid;
	private Button recipient_clean, recipient_save, sender_clean, sender_save, goods_photo, goods_clean, qrcode_edit;
	private RadioButton payer_sender, payer_receiver, payment_cash, payment_online, payment_agreement;
	/**
	 * Parsed launch JSON; goods_json, sender_json and receiver_json are only read in initContent
	 * to prefill the sections.
	 */
	private JsonNode data_json, goods_json, sender_json, receiver_json;
	private Uri outputFileUri;
	private JSONObject expressObj;
	/**
	 * TYPE_RECEIVER and TYPE_SENDER pick which side a handler works on, and also serve as request
	 * codes for the contact picker (cases 101 and 102 in onActivityResult) and as the position
	 * checked in parseJsonResponse.
	 */
	private final int TYPE_RECEIVER = 101;
	private final int TYPE_SENDER = 102;
	private final int TYPE_GOODS = 103;
	/**
	 * Request code for ExpressPhotoPreview, matched by case 104 in onActivityResult.
	 */
	private final int TYPE_SET_PAPER = 104;
	private final int TYPE_SAVE_NEW_CONTACT = 201;
	private final int TYPE_SAVE_OLD_CONTACT = 202;
	/**
	 * -1 means unset. An exp_id other than -1 puts the screen in edit mode, where handlers are
	 * left off and filled fields are disabled; exp_comp_id is sent only when it is not -1.
	 */
	private int exp_id = -1, goods_id = -1, exp_comp_id = -1;
	/**
	 * imgPath holds the paper photo path, and a non-empty value counts as having a paper. tempPath
	 * holds the path of the goods photo being taken until the camera returns.
	 */
	private String imgPath = "", exp_code = "", exp_company = "", tempPath = "";
	/**
	 * Paths or URLs of goods pictures; the count drives the photo button text, and the list is
	 * sent both inside the JSON and as a separate extra.
	 */
	private ArrayList<String> picturesPath = new ArrayList<String>();
	private RelativeLayout integral_info, rl_take_qrcode, rl_take_pic;
	private Button recharge;
	/**
	 * Box value from the launch intent, passed back as "box" when an existing express is
	 * previewed.
	 */
	private int old_box;


	private CustomDialogPicker dialogPicker;
	private CustomDialogPicker3 dialogPicker3;

	/**
	 * Keys that tell addTelRow and removeTellView which section's tels_layout to use.
	 */
	private final String RECIPIENT = "recipient", SENDER = "sender";
	/**
	 * Province, city and district are kept apart because the city TextView only shows them joined,
	 * and saveDataToJson and startSaveNewContact send each one separately.
	 */
	private String recipient_prov_value = "", recipient_city_value = "", recipient_dist_value = "", recipient_avatar = "", sender_prov_value = "", sender_city_value = "", sender_dist_value = "", sender_avatar = "";
	public final String TAG = "Shipdesk--Courier--" + this.getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Attaches the slide helper on the left edge, with a touch zone 60 dp wide.
		SlidrConfig config = new SlidrConfig.Builder().position(SlidrPosition.LEFT).touchSize(CommonUtil.dp(60)).build();
		Slidr.attach(this, config);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_express_new;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.express_title_new;
	}

	@Override
	protected void initContent() {
		Intent intent = getIntent();
		// -1 when the extra is missing, which falls through to the default preview path in
		// saveDataToJson.
		type = intent.getIntExtra("express_type", -1);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		forbid = (TextView) findViewById(R.id.forbid);
		forbid.setOnClickListener(this);

		// The extras give first values; a "data" JSON below overrides the code, company and paper
		// path when it has express_info.
		exp_code = intent.getStringExtra("express_paper");
		exp_comp_id = intent.getIntExtra("express_company_id", -1);
		exp_company = intent.getStringExtra("company_name");
		imgPath = intent.getStringExtra("paper_img");

		String receiverinfo = intent.getStringExtra("receiver");
		if (receiverinfo != null)
			try {
				receiver_json = CommonUtil.jsonToNode(receiverinfo);
			} catch (IOException e) {
				e.printStackTrace();
			}
		String senderinfo = intent.getStringExtra("sender");
		if (senderinfo != null)
			try {
				sender_json = CommonUtil.jsonToNode(senderinfo);
			} catch (IOException e) {
				e.printStackTrace();
			}
		// Stored only to be forwarded as "box" when an existing express is previewed.
		old_box = intent.getIntExtra("box", -1);
		// When "data" is present, its sender and receiver nodes replace the separate
		// "sender"/"receiver" extras parsed above. Jackson's get returns null for a missing key,
		// so an absent key clears the earlier value.
		String expressinfo = intent.getStringExtra("data");
		if (expressinfo != null)
			try {
				data_json = CommonUtil.jsonToNode(expressinfo);
				if (data_json != null) {
					goods_json = data_json.get("goods");
					sender_json = data_json.get("sender");
					receiver_json = data_json.get("receiver");
					JsonNode express_info = data_json.get("express_info");
					if (express_info != null) {
						exp_code = CommonUtil.getStringFieldValue(express_info, "express_code", "");
						exp_company = CommonUtil.getStringFieldValue(express_info, "company", "");
						imgPath = CommonUtil.getStringFieldValue(express_info, "paper_img", "");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		// The same "id" extra means a goods id in mall mode (type 8) and an express id otherwise,
		// so only one of goods_id and exp_id is ever set from it.
		if (type == 8) {
			goods_id = intent.getIntExtra("id", -1);
		} else {
			exp_id = intent.getIntExtra("id", -1);
		}
		paper_layout = (LinearLayout) findViewById(R.id.paper_layout);
		takeQrcode = (ImageView) findViewById(R.id.take_qrcode);
		takeQrcode.setImageResource(R.drawable.express_new_btn_scanning);
		takeQrcode.setOnClickListener(this);
		QrcodeValue = (TextView) findViewById(R.id.QrCode_value);
		rl_take_qrcode = (RelativeLayout) findViewById(R.id.rl_take_qrcode);
		qrcode_edit = (Button) findViewById(R.id.Qcode_edit);
		qrcode_edit.setOnClickListener(this);
		// Null extras become "" here so the isEmpty check just below and the later checks in
		// saveDataToJson do not throw.
		exp_code = exp_code == null ? "" : exp_code;
		exp_company = exp_company == null ? "" : exp_company;
		rl_take_pic = (RelativeLayout) findViewById(R.id.rl_take_pic);
		rl_take_pic.setOnClickListener(this);
		// A known code replaces the scan icon with the company and code text.
		if (!exp_code.isEmpty()) {
			takeQrcode.setVisibility(View.GONE);
			QrcodeValue.setVisibility(View.VISIBLE);
			QrcodeValue.setText(exp_company + "\n" + exp_code);
			// Only a new express gets the edit button; the row is then split 3:2, the same layout
			// set after a successful scan in onActivityResult.
			if (exp_id == -1) {
				qrcode_edit.setVisibility(View.VISIBLE);
				LayoutParams lp = (LayoutParams) QrcodeValue.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				QrcodeValue.setLayoutParams(lp);
				paper_layout.setWeightSum(5); // 设置总比重为5
				LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) rl_take_qrcode.getLayoutParams();
				lp1.weight = 3;
				rl_take_qrcode.setLayoutParams(lp1); // 将lp装载进去
				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) rl_take_pic.getLayoutParams();
				lp2.weight = 2;
				rl_take_pic.setLayoutParams(lp2); // 将lp装载进去
			}
		}

		show_pic = (ImageView) findViewById(R.id.express_paper_img);
		overlay = (ImageView) findViewById(R.id.exp_overlay);
		// The view shows a fixed background plus the overlay to mark that a paper photo exists;
		// the photo itself is not loaded here.
		if (!TextUtils.isEmpty(imgPath)) {
			show_pic.setImageResource(R.drawable.express_bg_expresslist);
			overlay.setVisibility(View.VISIBLE);
			// In edit mode the paper area stops responding, so the existing photo cannot be
			// replaced.
			if (exp_id != -1) {
				rl_take_pic.setOnClickListener(null);
			}
		}

		ExpandableLayout paper = (ExpandableLayout) findViewById(R.id.express_paper);
		// Paper, sender and recipient start expanded; goods and postage are collapsed further
		// down.
		paper.contentRelativeLayout.setVisibility(View.VISIBLE);
		arrow1 = (ImageView) paper.findViewById(R.id.exp_arrow_down);
		paper.setArrow(arrow1);

		sender = (ExpandableLayout) findViewById(R.id.sender_info);
		arrow2 = (ImageView) sender.findViewById(R.id.exp_arrow_down);
		sender.setArrow(arrow2);
		sender.contentRelativeLayout.setVisibility(View.VISIBLE);
		sender_title = (TextView) sender.findViewById(R.id.info_title);
		sender_title.setText(R.string.sender_info);
		sender_me = (ImageView) sender.findViewById(R.id.me);
		sender_search = (ImageView) sender.findViewById(R.id.search_in_contacts);
		sender.setImageView(sender_me, sender_search);

		recipient = (ExpandableLayout) findViewById(R.id.recipient_info);

		arrow3 = (ImageView) recipient.findViewById(R.id.exp_arrow_down);
		recipient.setArrow(arrow3);
		recipient.contentRelativeLayout.setVisibility(View.VISIBLE);
		recipient.headerRelativeLayout.setSelected(true);
		recipient_me = (ImageView) recipient.findViewById(R.id.me);
		recipient_search = (ImageView) recipient.findViewById(R.id.search_in_contacts);
		recipient.setImageView(recipient_me, recipient_search);
		recipient_gender = (TextView) recipient.findViewById(R.id.gender_value);
		recipient_gender.setOnClickListener(this);
		// The "me" and contact-search icons only work for a new express; in edit mode they stay
		// without a listener.
		if (exp_id == -1) {
			sender_me.setOnClickListener(this);
			sender_search.setOnClickListener(this);
			recipient_me.setOnClickListener(this);
			recipient_search.setOnClickListener(this);
		}
		recipient_contact_type = (TextView) recipient.findViewById(R.id.contact_type_text);
		recipient_contact_type.setOnClickListener(this);
		recipient_add_row = (ImageView) recipient.findViewById(R.id.add_tel_row);
		recipient_add_row.setOnClickListener(this);
		recipient_addr_type = (TextView) recipient.findViewById(R.id.addr_text);
		recipient_addr_type.setOnClickListener(this);
		recipient_country = (TextView) recipient.findViewById(R.id.addr_country);
		recipient_country.setOnClickListener(this);
		recipient_company = (TextView) recipient.findViewById(R.id.company_name_text);
		recipient_company.setOnClickListener(this);

		sender_gender = (TextView) sender.findViewById(R.id.gender_value);
		sender_gender.setOnClickListener(this);
		sender_contact_type = (TextView) sender.findViewById(R.id.contact_type_text);
		sender_contact_type.setOnClickListener(this);
		sender_add_row = (ImageView) sender.findViewById(R.id.add_tel_row);
		sender_add_row.setOnClickListener(this);
		sender_addr_type = (TextView) sender.findViewById(R.id.addr_text);
		sender_addr_type.setOnClickListener(this);
		sender_country = (TextView) sender.findViewById(R.id.addr_country);
		sender_country.setOnClickListener(this);
		sender_company = (TextView) sender.findViewById(R.id.company_name_text);
		sender_company.setOnClickListener(this);

		// The bottom buttons send clicks with ids ll_1 and ll_2, which onClick maps to the
		// confirm-and-close dialog and to saveExpressInfo.
		setBottomButton(R.string.btn_abandon, R.string.btn_preview, R.drawable.tabbottom_icon_giveup, R.drawable.tabbottom_icon_release);

		recipient_name = (EditText) recipient.findViewById(R.id.name_value);
		recipient_number = (EditText) recipient.findViewById(R.id.contact_type_value);
		recipient_city = (TextView) recipient.findViewById(R.id.addr_city);
		recipient_city.setOnClickListener(this);
		recipient_addr_de = (EditText) recipient.findViewById(R.id.addr_detail);
		recipient_company_name = (EditText) recipient.findViewById(R.id.company_name_value);
		recipient_zip = (EditText) recipient.findViewById(R.id.zip_code_value);
		recipient_clean = (Button) recipient.findViewById(R.id.clean_info);
		recipient_save = (Button) recipient.findViewById(R.id.save_info);

		// Prefills the recipient from JSON. In edit mode, each control whose value is non-empty is
		// disabled and its picker listener removed; empty ones stay editable.
		if (receiver_json != null) {
			String name = CommonUtil.getStringFieldValue(receiver_json, "name", "");
			recipient_name.setText(name);
			CommonUtil.setGender(recipient_gender, receiver_json);
			if (exp_id != -1) {
				setCtrlEnable(name, recipient_name);
				recipient_gender.setOnClickListener(null);
			}
			// The first number goes into the section's built-in row, and each further one gets its
			// own row from addTelRow; null entries are skipped.
			JsonNode tels = receiver_json.get("tels");
			if (tels != null) {
				if (tels.isArray()) {
					int size = tels.size();
					for (int i = 0; i < size; i++) {
						JsonNode tel = tels.get(i);
						if (tel != null) {
							if (i == 0) {
								CommonUtil.setPhoneType(recipient_contact_type, tel);
								String num = CommonUtil.getStringFieldValue(tel, "number", "");
								if (!TextUtils.isEmpty(num)) {
									recipient_number.setText(num);
									// For the recipient, the type picker is unhooked only when the
									// first number is non-empty; the sender branch below unhooks
									// it whenever exp_id is set.
									if (exp_id != -1) {
										recipient_contact_type.setOnClickListener(null);
										setCtrlEnable(num, recipient_number);
									}
								}
							} else {
								addTelRow(RECIPIENT, tel);
							}
						}
					}
				}
			}
			JsonNode address = receiver_json.get("address");
			if (address != null) {
				String detail = CommonUtil.getStringFieldValue(address, "detail", "");
				String city = CommonUtil.getStringFieldValue(address, "city", "");
				String dis = CommonUtil.getStringFieldValue(address, "district", "");
				String prov = CommonUtil.getStringFieldValue(address, "province", "");
				String comp = CommonUtil.getStringFieldValue(address, "company", "");
				String zipcode = CommonUtil.getStringFieldValue(address, "zip_code", "");
				CommonUtil.setAddrType(recipient_addr_type, address);
				recipient_addr_de.setText(detail);
				// The city field shows the three parts joined, for example "A"+"B"+"C" gives
				// "ABC", while the three values are also stored apart for saving.
				recipient_city.setText(prov + city + dis);
				recipient_company_name.setText(comp);
				recipient_zip.setText(zipcode);
				recipient_prov_value = prov;
				recipient_city_value = city;
				recipient_dist_value = dis;
				if (exp_id != -1) {
					recipient_addr_type.setOnClickListener(null);
					setCtrlEnable(prov + city + dis, recipient_city);
					setCtrlEnable(detail, recipient_addr_de);
					setCtrlEnable(comp, recipient_company_name);
					setCtrlEnable(zipcode, recipient_zip);
				}
			}
		} else {
			// With no receiver JSON, "realname" and "tel" extras can still prefill the name and
			// number; each is used only if non-empty.
			String name = intent.getStringExtra("realname");
			String tel = intent.getStringExtra("tel");
			if (!TextUtils.isEmpty(name)) {
				recipient_name.setText(name);
			}
			if (!TextUtils.isEmpty(tel)) {
				recipient_number.setText(tel);
			}
		}

		sender_name = (EditText) sender.findViewById(R.id.name_value);
		sender_number = (EditText) sender.findViewById(R.id.contact_type_value);
		sender_city = (TextView) sender.findViewById(R.id.addr_city);
		sender_city.setOnClickListener(this);
		sender_addr_de = (EditText) sender.findViewById(R.id.addr_detail);
		sender_company_name = (EditText) sender.findViewById(R.id.company_name_value);
		sender_Zipcode = (EditText) sender.findViewById(R.id.zip_code_value);
		sender_clean = (Button) sender.findViewById(R.id.clean_info);
		sender_save = (Button) sender.findViewById(R.id.save_info);

		// The clean and save-as-contact buttons only work for a new express.
		if (exp_id == -1) {
			recipient_clean.setOnClickListener(this);
			recipient_save.setOnClickListener(this);
			sender_clean.setOnClickListener(this);
			sender_save.setOnClickListener(this);
		}
		// Fills the sender the same way as the recipient above.
		if (sender_json != null) {
			String name = CommonUtil.getStringFieldValue(sender_json, "name", "");
			sender_name.setText(name);
			CommonUtil.setGender(sender_gender, sender_json);
			if (exp_id != -1) {
				setCtrlEnable(name, sender_name);
				sender_gender.setOnClickListener(null);
			}
			JsonNode tels = sender_json.get("tels");
			if (tels != null) {
				if (tels.isArray()) {
					int size = tels.size();
					for (int i = 0; i < size; i++) {
						JsonNode tel = tels.get(i);
						if (tel != null) {
							if (i == 0) {
								CommonUtil.setPhoneType(sender_contact_type, tel);
								String num = CommonUtil.getStringFieldValue(tel, "number", "");
								if (!num.equals("")) {
									sender_number.setText(num);
								}
								// Runs even for an empty number, and setCtrlEnable then leaves the
								// empty field enabled.
								if (exp_id != -1) {
									sender_contact_type.setOnClickListener(null);
									setCtrlEnable(num, sender_number);
								}
							} else {
								addTelRow(SENDER, tel);
							}
						}
					}
				}
			}
			JsonNode address = sender_json.get("address");
			if (address != null) {
				String detail = CommonUtil.getStringFieldValue(address, "detail", "");
				String city = CommonUtil.getStringFieldValue(address, "city", "");
				String dis = CommonUtil.getStringFieldValue(address, "district", "");
				String prov = CommonUtil.getStringFieldValue(address, "province", "");
				String comp = CommonUtil.getStringFieldValue(address, "company", "");
				String zipcode = CommonUtil.getStringFieldValue(address, "zip_code", "");
				CommonUtil.setAddrType(sender_addr_type, address);
				sender_addr_de.setText(detail);
				sender_city.setText(prov + city + dis);
				sender_company_name.setText(comp);
				sender_Zipcode.setText(zipcode);
				sender_prov_value = prov;
				sender_city_value = city;
				sender_dist_value = dis;
				if (exp_id != -1) {
					sender_addr_type.setOnClickListener(null);
					setCtrlEnable(detail, sender_addr_de);
					setCtrlEnable(prov + city + dis, sender_city);
					setCtrlEnable(comp, sender_company_name);
					setCtrlEnable(zipcode, sender_Zipcode);
				}
			}
		}
		// Goods and postage start collapsed. setNavTitle hides their header icons and sets the
		// section titles.
		goods = (ExpandableLayout) findViewById(R.id.goods_info);
		goods.contentRelativeLayout.setVisibility(View.GONE);
		arrow4 = (ImageView) goods.findViewById(R.id.exp_arrow_down);
		arrow4.setVisibility(View.VISIBLE);
		goods.setArrow(arrow4);
		setNavTitle(goods);

		goods_photo = (Button) goods.findViewById(R.id.add_photo);
		content = (EditText) goods.findViewById(R.id.goods_name_value);
		weight = (EditText) goods.findViewById(R.id.goods_weight_value);
		// Limits decimal places: three for weight, two for each size dimension.
		CommonUtil.setEditTextDecimal(weight, 3);
		count = (EditText) goods.findViewById(R.id.goods_num_value);
		goods_length = (EditText) goods.findViewById(R.id.size_length);
		CommonUtil.setEditTextDecimal(goods_length, 2);
		goods_width = (EditText) goods.findViewById(R.id.size_width);
		CommonUtil.setEditTextDecimal(goods_width, 2);
		goods_height = (EditText) goods.findViewById(R.id.size_height);
		CommonUtil.setEditTextDecimal(goods_height, 2);
		goods_clean = (Button) goods.findViewById(R.id.goods_clean_info);
		// The goods name is locked both for an existing express and in mall mode; the photo and
		// clean buttons are only hooked for a new entry.
		if (exp_id != -1 || goods_id != -1) {
			content.setEnabled(false);
		} else {
			goods_photo.setOnClickListener(this);
			goods_clean.setOnClickListener(this);
		}

		// Missing numbers show as defaults: no weight shows "0.0" and no quantity shows "0"; size
		// fields are taken as strings.
		if (goods_json != null) {
			content.setText(CommonUtil.getStringFieldValue(goods_json, "content", ""));
			weight.setText(String.valueOf(CommonUtil.getFloatFieldValue(goods_json, "weight", 0.0f)));
			JsonNode size = goods_json.get("size");
			if (size != null) {
				goods_length.setText(CommonUtil.getStringFieldValue(size, "length", ""));
				goods_width.setText(CommonUtil.getStringFieldValue(size, "width", ""));
				goods_height.setText(CommonUtil.getStringFieldValue(size, "height", ""));
			}
			count.setText(String.valueOf(CommonUtil.getIntFieldValue(goods_json, "quantity", 0)));
			JsonNode pics = goods_json.get("pictures");
			if (pics != null) {
				// Only non-empty "url" values are kept, and the button text is refreshed to show
				// the count.
				if (pics.isArray() && pics.size() > 0) {
					picturesPath.clear();
					for (JsonNode pic : pics) {
						String url = CommonUtil.getStringFieldValue(pic, "url", "");
						if (!url.isEmpty()) {
							picturesPath.add(url);
						}
					}
					updateButtonText();
				}
			}
		}
		postage = (ExpandableLayout) findViewById(R.id.postage_info);
		postage.contentRelativeLayout.setVisibility(View.GONE);
		arrow5 = (ImageView) postage.findViewById(R.id.exp_arrow_down);
		arrow5.setVisibility(View.VISIBLE);
		postage.setArrow(arrow5);
		setNavTitle(postage);

		payer_receiver = (RadioButton) postage.findViewById(R.id.payer_receiver);
		payer_sender = (RadioButton) postage.findViewById(R.id.payer_sender);
		payment_cash = (RadioButton) postage.findViewById(R.id.payment_cash);
		payment_online = (RadioButton) postage.findViewById(R.id.payment_online);
		payment_agreement = (RadioButton) postage.findViewById(R.id.payment_agreement);
		// In edit or mall mode the payment radios are disabled; otherwise each click goes to
		// onClick, which sets the whole group by hand.
		if (exp_id != -1 || goods_id != -1) {
			payer_receiver.setEnabled(false);
			payer_sender.setEnabled(false);
			payment_cash.setEnabled(false);
			payment_online.setEnabled(false);
			payment_agreement.setEnabled(false);
		} else {
			payer_receiver.setOnClickListener(this);
			payer_sender.setOnClickListener(this);
			payment_cash.setOnClickListener(this);
			payment_online.setOnClickListener(this);
			payment_agreement.setOnClickListener(this);
		}

		// Mall mode: count becomes clickable (onClick opens a picker for it) and startFromMall
		// hides the sender and loads the goods.
		if (type == 8) {
			integral_info = (RelativeLayout) findViewById(R.id.integral_info);
			recharge = (Button) findViewById(R.id.recharge);
			recharge.setOnClickListener(this);
			count.setOnClickListener(this);
			startFromMall();
		} else if (type == 9) {
			// For type 9 the box is kept in select_req_type and sent as "box" when the preview is
			// launched.
			select_req_type = intent.getIntExtra("box", -1);
		}

	}

	/**
	 * Disables v only when value is non-empty, so in edit mode a blank field stays editable; for
	 * example, a name "" leaves recipient_name enabled.
	 */
	private void setCtrlEnable(String value, View v) {
		if (!value.isEmpty()) {
			v.setEnabled(false);
		}
	}

	/**
	 * Fills goods from a mall item: the name comes from "name" (not "content"), the count is set
	 * to 1, and only a postage_payment of 0 or 1 selects a payer.
	 */
	private void setGoodsInfo(JsonNode goods) {
		String content_name = CommonUtil.getStringFieldValue(goods, "name", "");
		content.setText(content_name);
		float weight_value = CommonUtil.getFloatFieldValue(goods, "weight", 0.0f);
		weight.setText(String.valueOf(weight_value));
		CommonUtil.getIntFieldValue(goods, "quantity", 0);
		count.setText(String.valueOf(1));
		JsonNode size = goods.get("size");
		if (size != null) {
			String length = CommonUtil.getStringFieldValue(size, "length", "");
			goods_length.setText(length);
			String width = CommonUtil.getStringFieldValue(size, "width", "");
			goods_width.setText(width);
			String height = CommonUtil.getStringFieldValue(size, "height", "");
			goods_height.setText(height);
		}
		CommonUtil.getFloatFieldValue(goods, "postage", 0.0f);

		int payment = CommonUtil.getIntFieldValue(goods, "postage_payment", -1);
		switch (payment) {
		case 0:
			payer_receiver.setChecked(true);
			// payer codes match onClick: 0 for receiver, 1 for sender.
			payer = 0;
			break;
		case 1:
			payer_sender.setChecked(true);
			payer = 1;
			break;
		}
		// Only the radio states change here; the payment field keeps whatever value it had.
		payment_online.setChecked(true);
		payment_cash.setChecked(false);
		payment_agreement.setChecked(false);
	}

	// 积分商城下单
	private void startFromMall() {
		// Mall orders hide the sender section and remove the payment radio listeners set in
		// initContent when goods_id was -1. The goods come from the "goods" extra.
		CommonUtil.debug(TAG, "startFromMall");

		// 隐藏发件人
		sender.setVisibility(View.GONE);

		// 不让修改付款信息
		payer_receiver.setOnClickListener(null);
		payer_sender.setOnClickListener(null);
		payment_cash.setOnClickListener(null);
		payment_online.setOnClickListener(null);
		payment_agreement.setOnClickListener(null);

		Intent intent = getIntent();
		String info = null;
		// A null intent leaves the goods fields as initContent filled them.
		if (intent != null) {
			info = intent.getStringExtra("goods");
			setInfoWith(info, TYPE_GOODS);
		}
	}

	/**
	 * Parses info and applies it only for TYPE_GOODS; a parse failure is printed and leaves node
	 * null, so nothing changes.
	 */
	private void setInfoWith(String info, int type) {
		JsonNode node = null;
		try {
			node = CommonUtil.jsonToNode(info);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (node != null) {
			if (type == TYPE_GOODS) {
				setGoodsInfo(node);
			}
		}
	}

	/**
	 * Shared header setup for the goods and postage sections: it hides the "me" icon, hides the
	 * contact icon for both, sets the title and adds a grey left icon.
	 */
	private void setNavTitle(ExpandableLayout view) {
		ImageView me = ((ImageView) view.findViewById(R.id.me));
		me.setVisibility(View.GONE);
		ImageView contact = ((ImageView) view.findViewById(R.id.search_in_contacts));
		TextView temp_title = ((TextView) view.findViewById(R.id.info_title));

		if (view.equals(goods)) {
			contact.setBackgroundResource(R.drawable.express_new_btn_takephoto_red);
			contact.setVisibility(View.GONE);
			temp_title.setText(R.string.express_goods_info);
		} else if (view.equals(postage)) {
			contact.setVisibility(View.GONE);
			temp_title.setText(R.string.express_postage_info);
		}
		Drawable left = getResources().getDrawable(R.drawable.express_new_icon_gray);
		// setCompoundDrawables draws a drawable only with bounds set, so they are set to its own
		// minimum size first.
		left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
		temp_title.setCompoundDrawables(left, null, null, null);
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	/**
	 * One dispatcher for every view that registered this activity; several ids are shared by the
	 * recipient and sender sections, so the branch compares v with the stored field to pick the
	 * side.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the fixed notice page in WebViewActivity.
		case R.id.forbid:
			Intent browserIntent = new Intent(this, WebViewActivity.class);
			browserIntent.putExtra("title", "注意事项");
			browserIntent.putExtra("url", "http://www.shipdesk.example/agreement/forbid.html");
			startActivity(browserIntent);
			break;
		case R.id.recharge:
			//点击充值跳转到积分充值界面
			Intent intent = new Intent(this, PointsRechargeActivity.class);
			startActivity(intent);
			break;
		// Clears one section's visible fields and resets its saved-contact id to -1. Extra number
		// rows are emptied but not removed, and the stored province/city/district values are left
		// as they were.
		case R.id.clean_info: {
			LinearLayout tels;
			if (v.equals(recipient_clean)) {
				receiver_id = -1;
				recipient_name.setText("");
				recipient_number.setText("");
				tels = (LinearLayout) recipient.findViewById(R.id.tels_layout);

				recipient_city.setText("");
				recipient_addr_de.setText("");
				recipient_company_name.setText("");
				recipient_zip.setText("");
			} else {
				sender_id = -1;
				tels = (LinearLayout) sender.findViewById(R.id.tels_layout);
				sender_name.setText("");
				sender_number.setText("");
				sender_city.setText("");
				sender_addr_de.setText("");
				sender_company_name.setText("");
				sender_Zipcode.setText("");
			}
			// Starts at index 1, the same first child that removeTellView keeps.
			int size = tels.getChildCount();
			for (int i = 1; i < size; i++) {
				RelativeLayout temp = (RelativeLayout) tels.getChildAt(i);
				EditText value = (EditText) temp.findViewById(R.id.contact_type_value);
				value.setText("");
			}
		}
			break;
		case R.id.save_info:
			// Asks whether to save the section as a new or an existing contact; see startSelect.
			startSelect(v.equals(recipient_save) ? TYPE_RECEIVER : TYPE_SENDER);
			break;
		case R.id.addr_city:
			if (v.equals(recipient_city)) {
				// Opens the inherited city picker; setAddrData gets the same type back and writes
				// to that side.
				startPickCity(TYPE_RECEIVER);
			} else {
				startPickCity(TYPE_SENDER);
			}
			break;
		case R.id.add_photo:
			startPhotos();
			break;
		// Confirmation before leaving: the first button does nothing, the second finishes without
		// saving anything.
		case R.id.ll_1: {
			CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(this, "", 0, R.drawable.integral_exchange_btn_sure, "如果放弃，所输入信息不保存", new IDialogCallback() {
				@Override
				public void onBtn1Click() {

				}

				@Override
				public void onBtn2Click() {
					finish();
				}
			});
			dialog.show();
			dialog.hideEditText();
			dialog.hideImageLayout();
			dialog.setContextCenter();
		}
			break;
		case R.id.ll_2:
			// The preview button; checks and packs the form.
			saveExpressInfo();
			break;
		case R.id.add_tel_row:
			if (v.equals(recipient_add_row)) {
				addTelRow(RECIPIENT, null);
			} else
				addTelRow(SENDER, null);
			break;
		case R.id.me:
			// Fills the chosen side from the stored account profile.
			getMyAccount(v.equals(recipient_me) ? TYPE_RECEIVER : TYPE_SENDER);
			break;
		case R.id.take_qrcode:
			startScanbarcode();
			break;
		case R.id.search_in_contacts:
			selUserFromContacts(v.equals(recipient_search) ? TYPE_RECEIVER : TYPE_SENDER);
			break;
		case R.id.contact_type_text:
			// Each picker writes its pick into the tapped TextView; contact type and address type
			// use separate option lists.
			setPickerViewData(v.equals(recipient_contact_type) ? recipient_contact_type : sender_contact_type, Consts.number_type);
			break;
		case R.id.addr_text:
			setPickerViewData(v.equals(recipient_addr_type) ? recipient_addr_type : sender_addr_type, Consts.address_type);
			break;
		case R.id.gender_value:
			setPickerViewData(v.equals(recipient_gender) ? recipient_gender : sender_gender, Consts.gender_type);
			break;
		// payer is sent as 0 for receiver and 1 for sender; -1 means not chosen and is left out of
		// the JSON.
		case R.id.payer_receiver:
			payer_receiver.setChecked(true);
			payer_sender.setChecked(false);
			payer = 0;
			break;
		case R.id.payer_sender:
			payer_receiver.setChecked(false);
			payer_sender.setChecked(true);
			payer = 1;
			break;
		// payment is sent as 2 for cash, 1 for online and 0 for agreement.
		case R.id.payment_cash:
			payment_agreement.setChecked(false);
			payment_online.setChecked(false);
			payment_cash.setChecked(true);
			payment = 2;
			break;
		case R.id.payment_online:
			payment_agreement.setChecked(false);
			payment_online.setChecked(true);
			payment_cash.setChecked(false);
			payment = 1;
			break;
		case R.id.payment_agreement:
			payment_agreement.setChecked(true);
			payment_online.setChecked(false);
			payment_cash.setChecked(false);
			payment = 0;
			break;
		case R.id.goods_weight_value:
			setPickerViewData(weight, Consts.weight_type);
			break;
		case R.id.goods_num_value:
			// The count field reuses the weight option list.
			setPickerViewData(count, Consts.weight_type);
			break;
		case R.id.size_length:
		case R.id.size_width:
		case R.id.size_height:
			// All three size fields open one three-column picker that sets length, width and
			// height together.
			setPickerViewData3(Consts.size_type);
			break;
		// Clears goods numbers and pictures and resets the photo button; the goods name is kept.
		case R.id.goods_clean_info:
			weight.setText("");
			count.setText("");
			goods_height.setText("");
			goods_width.setText("");
			goods_length.setText("");
			picturesPath.clear();
			goods_photo.setText("");
			goods_photo.setBackgroundResource(R.drawable.express_new_btn_takephoto_red);
			break;
		case R.id.Qcode_edit:
			// Opens manual editing of the current code; the result comes back under request code
			// 1002 like a scan.
			startEditQrcode();
			break;
		case R.id.rl_take_pic:
			// Takes a paper photo when none exists, or opens the preview when one does.
			setPaperPath();
			break;
		default:
			break;
		}
	}

	/**
	 * Splits the picker's "province-city-district" text at the dashes. For example, "A-B-C" gives
	 * prov "A", leaves "B-C", then gives city "B" and district "C"; the joined text "ABC" goes
	 * into the side's city field.
	 */
	@Override
	protected void setAddrData(int typeId) {
		super.setAddrData();
		String temp_city = cityPicker.getCurrentPick();
		int index = temp_city.indexOf("-");

		if (typeId == TYPE_RECEIVER) {
			recipient_prov_value = temp_city.substring(0, index);
			temp_city = temp_city.substring(index + 1);
			index = temp_city.indexOf("-");

			recipient_city_value = temp_city.substring(0, index);
			recipient_dist_value = temp_city.substring(index + 1);
			recipient_city.setText(recipient_prov_value + recipient_city_value + recipient_dist_value);
		} else {
			sender_prov_value = temp_city.substring(0, index);
			temp_city = temp_city.substring(index + 1);
			index = temp_city.indexOf("-");

			sender_city_value = temp_city.substring(0, index);
			sender_dist_value = temp_city.substring(index + 1);
			sender_city.setText(sender_prov_value + sender_city_value + sender_dist_value);
		}
	}

	/**
	 * 获取用户自己的信息
	 */
	private void getMyAccount(int type) {
		// Builds the contact from the account data; only the first number and the first address
		// are used, and unparsable JSON is printed and skipped.
		String name = AccountUtil.getContactName(this);
		int gender = AccountUtil.getContactGender(this);
		String tels_str = AccountUtil.getContactTels(this);
		String addrs_str = AccountUtil.getContactAddrs(this);
		String avater = AccountUtil.getAvatar(this);

		int tel_type = -1, addr_type = -1;
		String tel_num = "", addr_prov = "", addr_city = "", addr_dist = "", addr_detl = "", addr_comp = "", addr_zipcode = "";

		if (tels_str != null) {
			try {
				JsonNode tels = CommonUtil.jsonToNode(tels_str);
				boolean array = tels.isArray();
				// Both operands of & are evaluated; the first entry is read only for a non-empty
				// array.
				if (tels.size() > 0 & array) {
					JsonNode tel = tels.get(0);
					tel_type = CommonUtil.getIntFieldValue(tel, "type", -1);
					tel_num = CommonUtil.getStringFieldValue(tel, "number", "");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (addrs_str != null) {
			try {
				JsonNode addrs = CommonUtil.jsonToNode(addrs_str);
				if (addrs.isArray() && addrs.size() > 0) {
					JsonNode addr = addrs.get(0);
					addr_type = CommonUtil.getIntFieldValue(addr, "type", -1);
					addr_prov = CommonUtil.getStringFieldValue(addr, "province", "");
					addr_city = CommonUtil.getStringFieldValue(addr, "city", "");
					addr_dist = CommonUtil.getStringFieldValue(addr, "district", "");
					addr_detl = CommonUtil.getStringFieldValue(addr, "detail", "");
					addr_comp = CommonUtil.getStringFieldValue(addr, "company", "");
					addr_zipcode = CommonUtil.getStringFieldValue(addr, "zip_code", "");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The city text is set from the joined parts, and the three fields are then reassigned to
		// the separate parts used when saving.
		if (type == TYPE_RECEIVER) { // 选择的是收件人
			recipient_name.setText(name);
			CommonUtil.setGender(recipient_gender, gender);
			CommonUtil.setPhoneType(recipient_contact_type, tel_type);
			CommonUtil.setAddrType(recipient_addr_type, addr_type);
			recipient_number.setText(tel_num);
			recipient_city_value = addr_prov + addr_city + addr_dist;
			recipient_city.setText(recipient_city_value);
			recipient_addr_de.setText(addr_detl);
			recipient_company_name.setText(addr_comp);
			recipient_zip.setText(addr_zipcode);
			recipient_prov_value = addr_prov;
			recipient_city_value = addr_city;
			recipient_dist_value = addr_dist;
			recipient_avatar = avater;
		} else {
			sender_name.setText(name);
			CommonUtil.setGender(sender_gender, gender);
			CommonUtil.setPhoneType(sender_contact_type, tel_type);
			CommonUtil.setAddrType(sender_addr_type, addr_type);
			sender_number.setText(tel_num);
			sender_city_value = addr_prov + addr_city + addr_dist;
			sender_city.setText(sender_city_value);
			sender_addr_de.setText(addr_detl);
			sender_company_name.setText(addr_comp);
			sender_Zipcode.setText(addr_zipcode);
			sender_prov_value = addr_prov;
			sender_city_value = addr_city;
			sender_dist_value = addr_dist;
			sender_avatar = avater;
		}
	}

	/**
	 * 增加一行手机号码
	 */
	private void addTelRow(String usertype, JsonNode telinfo) {
		// Appends one number row to the chosen section; its minus icon removes that row again and
		// its type label opens the number-type picker.
		LinearLayout tels;
		if (usertype.equals(RECIPIENT)) {
			tels = (LinearLayout) recipient.findViewById(R.id.tels_layout);
		} else
			tels = (LinearLayout) sender.findViewById(R.id.tels_layout);
		// Inflated without a parent; addView below then attaches it to the section's number list.
		final RelativeLayout telrow = (RelativeLayout) inflater.inflate(R.layout.add_tel_row, null);
		tels.addView(telrow);
		final LinearLayout cp = tels;
		final ImageView reduce = (ImageView) telrow.findViewById(R.id.reduce_tel_row);
		reduce.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cp.removeView(telrow);
			}
		});
		final TextView contacttype = (TextView) telrow.findViewById(R.id.contact_type_text);
		contacttype.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setPickerViewData(contacttype, Consts.number_type);
			}
		});
		EditText number = (EditText) telrow.findViewById(R.id.contact_type_value);
		number.setTextColor(getResources().getColor(R.color.express_detail_item_content));
		// With data the row is filled, and in edit mode it is fully locked, including its remove
		// icon.
		if (telinfo != null) {
			CommonUtil.setPhoneType(contacttype, telinfo);
			String num = CommonUtil.getStringFieldValue(telinfo, "number", "");
			if (!num.equals("")) {
				number.setText(num);
			}
			if (exp_id != -1) {
				contacttype.setOnClickListener(null);
				reduce.setOnClickListener(null);
				number.setEnabled(false);
			}
		}
	}

	/**
	 * Launches the camera to write into a new file. The PAPER and GOODS captures use separate
	 * request codes and path fields, so their results do not mix; with no SD card only a toast is
	 * shown.
	 */
	@SuppressLint("ShowToast")
	private void takeCamera(CameraType type) {
		if (!CommonUtil.isSDExists()) {
			CustomToast.makeText(this, "sd卡不可用", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = CommonUtil.generatePicturePath();
			// If no path can be made, nothing is launched and no path is stored.
			if (file != null) {
				outputFileUri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
				if (type == CameraType.PAPER) {
					// imgPath is set before the camera returns. A cancelled paper capture clears
					// it again in onActivityResult.
					imgPath = file.getAbsolutePath();
					startActivityForResult(intent, CONSULT_DOC_CAMERA_PAPER);
				} else if (type == CameraType.GOODS) {
					// The goods photo path is kept aside and joins picturesPath only when request
					// 1007 returns without being cancelled.
					tempPath = file.getAbsolutePath();
					startActivityForResult(intent, 1007);
				}
			}
		}
	}

	/**
	 * 扫描条形码
	 */
	private void startScanbarcode() {
		// Scan and manual edit share request code 1002 and type 3003, so one result branch handles
		// both.
		CommonUtil.debug(TAG, "startScanbarcode()");
		Intent intent = new Intent(this, CaptureActivity.class);
		intent.putExtra("type", 3003);
		startActivityForResult(intent, 1002);
	}

	/**
	 * 手动修改快递信息
	 */
	private void startEditQrcode() {
		Intent expReceive = new Intent(this, ExpressReceiveActivity.class);
		expReceive.putExtra("type", 3003);
		// Passes the current code, company and company id so the editor starts from the present
		// values.
		expReceive.putExtra("data", exp_code);
		expReceive.putExtra("express_company_id", exp_comp_id);
		expReceive.putExtra("company_name", exp_company);
		startActivityForResult(expReceive, 1002);
	}

	// 选择尺寸
	private void setPickerViewData3(int[] data) {
		// A new three-column picker is made on each call; confirming (button 2) copies its pick
		// into the size fields.
		dialogPicker3 = new CustomDialogPicker3(this, data, new IDialogCallback() {

			@Override
			public void onBtn1Click() {
			}

			@Override
			public void onBtn2Click() {
				setCurrentPicker();
			}
		});
		if (!dialogPicker3.isShowing())
			dialogPicker3.show();
	}

	private void setCurrentPicker() {
		String data = dialogPicker3.getCurrentPick();
		CommonUtil.debug(TAG, "setCurrentPicker data = " + data);
		if (data != null) {
			// Expects "length-width-height"; for example "30-20-10" sets 30, 20 and 10, while
			// fewer than three parts changes nothing.
			String[] goodsSize = data.split("-");
			if (goodsSize.length >= 3) {
				goods_length.setText(goodsSize[0]);
				goods_width.setText(goodsSize[1]);
				goods_height.setText(goodsSize[2]);
			}
		}
	}

	/**
	 * Opens a one-column picker over data; confirming writes its current pick into tv.
	 */
	private void setPickerViewData(TextView tv, int[] data) {
		dialogPicker = new CustomDialogPicker(this, data, new IDialogCallback() {

			@Override
			public void onBtn1Click() {
			}

			@Override
			public void onBtn2Click() {
				setCurrentPicker(tv, data);
			}
		});
		if (!dialogPicker.isShowing())
			dialogPicker.show();
	}

	private void setCurrentPicker(TextView tv, int[] data) {
		// Reads from the most recent dialogPicker, the one this callback's dialog created.
		String text = dialogPicker.getCurrentPick();
		if (tv != null) {
			tv.setText(text);
		}
	}

	/**
	 * On status "ok" for a contact save, keeps the returned id and name for the side given by
	 * position and caches the contact. A missing status leaves "" and nothing happens.
	 */
	@Override
	protected void parseJsonResponse(JSONObject node, int position) {
		super.parseJsonResponse(node, position);
		if (node != null) {
			String status = "";
			try {
				status = node.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (status.equals("ok")) {
				CustomToast.makeText(this, "保存联系人成功", Toast.LENGTH_SHORT).show();
				try {
					JSONObject data = node.getJSONObject("data");
					if (data != null) {
						if (data.has("id")) {
							if (position == TYPE_RECEIVER)
								receiver_id = data.getInt("id");
							else
								sender_id = data.getInt("id");
						}
						if (data.has("name")) {
							if (position == TYPE_RECEIVER)
								receiver_name_string = data.getString("name");
							else
								sender_name_string = data.getString("name");
						}
						// The cache key is "contact" plus the id, for example "contact42" for id
						// 42. A missing id throws here, and the catch below ends the update.
						LocalCacheDB ldb = LocalCacheDB.getInstance(this);
						ldb.putCache("contact" + data.getInt("id"), data.toString(), LocalCacheDB.TYPE_CONTACT_DETAIL);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Routes child-activity results by request code. Result code 11 means success for the contact
	 * picker, the preview, the scanner and the detail screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Contact picker results: requestCode is TYPE_RECEIVER or TYPE_SENDER as passed by
		// selUserFromContacts.
		case 101:
		case 102:
			if (resultCode == 11 && data != null) {
				String name = data.getStringExtra("name");
				// Gender defaults to 1 when the extra is missing.
				int gender = data.getIntExtra("gender", 1);
				String avatar = data.getStringExtra("avatar");
				JsonNode addr = null;
				try {
					// Catches Exception, not only IOException, so a missing or bad "addr" leaves
					// addr null and the address is left unchanged.
					addr = CommonUtil.jsonToNode(data.getStringExtra("addr"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				ArrayList<String> tell = data.getStringArrayListExtra("tels");
				if (requestCode == TYPE_RECEIVER) {
					recipient_name.setText(name);
					CommonUtil.setGender(recipient_gender, gender);
					// Earlier extra rows are removed first so the picked contact's numbers do not
					// mix with the old ones.
					removeTellView(RECIPIENT);
					int size = tell.size();
					// A contact with no numbers resets the first row's type to
					// Consts.number_type[1] and empties the number.
					if (size == 0) {
						recipient_contact_type.setText(Consts.number_type[1]);
						recipient_number.setText("");
					} else {
						for (int i = 0; i < size; i++) {
							try {
								JsonNode temp = CommonUtil.jsonToNode(tell.get(i));
								if (i == 0) {
									CommonUtil.setPhoneType(recipient_contact_type, temp);
									recipient_number.setText(CommonUtil.getStringFieldValue(temp, "number", ""));
								} else {
									addTelRow(RECIPIENT, temp);
								}

							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					if (addr != null) { // 收件人地址存在
						CommonUtil.setAddrType(recipient_addr_type, addr);
						recipient_prov_value = CommonUtil.getStringFieldValue(addr, "province", "");
						recipient_city_value = CommonUtil.getStringFieldValue(addr, "city", "");
						recipient_dist_value = CommonUtil.getStringFieldValue(addr, "district", "");
						recipient_city.setText(recipient_prov_value + recipient_city_value + recipient_dist_value);
						recipient_addr_de.setText(CommonUtil.getStringFieldValue(addr, "detail", ""));
						recipient_company_name.setText(CommonUtil.getStringFieldValue(addr, "company", ""));
						recipient_zip.setText(CommonUtil.getStringFieldValue(addr, "zip_code", ""));
					}
					if (TextUtils.isEmpty(avatar)) {
						avatar = "";
					}
					recipient_avatar = avatar;
				} else {
					sender_name.setText(name);
					CommonUtil.setGender(sender_gender, gender);
					int size = tell.size();
					removeTellView(SENDER);
					if (size == 0) {
						sender_contact_type.setText(Consts.number_type[1]);
						sender_number.setText("");
					} else {
						for (int i = 0; i < size; i++) {
							try {
								JsonNode temp = CommonUtil.jsonToNode(tell.get(i));
								if (i == 0) {
									CommonUtil.setPhoneType(sender_contact_type, temp);
									sender_number.setText(CommonUtil.getStringFieldValue(temp, "number", ""));
								} else {
									addTelRow(SENDER, temp);
								}

							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					if (addr != null) { // 发件人地址存在
						CommonUtil.setAddrType(sender_addr_type, addr);
						sender_prov_value = CommonUtil.getStringFieldValue(addr, "province", "");
						sender_city_value = CommonUtil.getStringFieldValue(addr, "city", "");
						sender_dist_value = CommonUtil.getStringFieldValue(addr, "district", "");
						sender_city.setText(sender_prov_value + sender_city_value + sender_dist_value);
						sender_addr_de.setText(CommonUtil.getStringFieldValue(addr, "detail", ""));
						sender_company_name.setText(CommonUtil.getStringFieldValue(addr, "company", ""));
						sender_Zipcode.setText(CommonUtil.getStringFieldValue(addr, "zip_code", ""));
					}
					if (TextUtils.isEmpty(avatar)) {
						avatar = "";
					}
					sender_avatar = avatar;
				}
			}
			break;
		case 1007:
			// Any result other than cancelled counts as a photo taken: it is added to the gallery
			// and the list, and the button text is updated.
			if (resultCode != Activity.RESULT_CANCELED) {
				CommonUtil.addMediaToGallery(tempPath);
				picturesPath.add(tempPath);
				updateButtonText();
			}
			break;
		case 104:
			// Result 1101 from the preview removes the paper photo and restores the take-photo
			// image; result 11 with data replaces the path.
			if (resultCode == 1101) {
				imgPath = "";
				overlay.setVisibility(View.GONE);
				show_pic.setImageResource(R.drawable.express_new_btn_takephoto);
			} else if (resultCode == 11 && data != null) {
				imgPath = data.getStringExtra("paper_img");
				if (imgPath != null) {
					show_pic.setImageResource(R.drawable.express_bg_expresslist);
					overlay.setVisibility(View.VISIBLE);
				}
			}
			break;
		case 1006:
			if (resultCode == 11 && data != null) {
				// The gallery result replaces the whole list, since startPhotos passed the current
				// list in.
				picturesPath = data.getStringArrayListExtra("pictures");
				updateButtonText();
			}
			break;
		case CONSULT_DOC_CAMERA_PAPER:
			// imgPath was set before launch in takeCamera; a cancelled shot clears it so hasPaper
			// stays false.
			if (resultCode != Activity.RESULT_CANCELED) {
				show_pic.setImageResource(R.drawable.express_bg_expresslist);
				overlay.setVisibility(View.VISIBLE);
			} else {
				imgPath = "";
			}
			break;
		case 1002:
			// With data, shows the new code and moves to the 3:2 layout with the edit button;
			// without data, the code is cleared and the original 1:1 scan layout returns.
			if (resultCode == 11) {
				if (data != null) {
					exp_code = data.getStringExtra("Qrcode");
					exp_company = data.getStringExtra("company");
					exp_comp_id = data.getIntExtra("express_company_id", -1);
					takeQrcode.setVisibility(View.GONE);
					QrcodeValue.setVisibility(View.VISIBLE);
					QrcodeValue.setText(exp_company + ":\n" + exp_code);
					qrcode_edit.setVisibility(View.VISIBLE);
					LayoutParams lp = (LayoutParams) QrcodeValue.getLayoutParams();
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					QrcodeValue.setLayoutParams(lp);
					paper_layout.setWeightSum(5); // 设置总比重为5
					LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) rl_take_qrcode.getLayoutParams();
					lp1.weight = 3;
					rl_take_qrcode.setLayoutParams(lp1); // 将lp装载进去
					LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) rl_take_pic.getLayoutParams();
					lp2.weight = 2;
					rl_take_pic.setLayoutParams(lp2); // 将lp装载进去
				} else {
					exp_code = "";
					exp_company = "";
					exp_comp_id = -1;
					takeQrcode.setVisibility(View.VISIBLE);
					QrcodeValue.setVisibility(View.GONE);
					QrcodeValue.setText("");
					qrcode_edit.setVisibility(View.GONE);
					LayoutParams lp3 = (LayoutParams) QrcodeValue.getLayoutParams();
					lp3.addRule(RelativeLayout.CENTER_IN_PARENT);
					QrcodeValue.setLayoutParams(lp3);
					paper_layout.setWeightSum(2);
					LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams) rl_take_qrcode.getLayoutParams();
					lp4.weight = 1;
					rl_take_qrcode.setLayoutParams(lp4); // 将lp装载进去
					LinearLayout.LayoutParams lp5 = (LinearLayout.LayoutParams) rl_take_pic.getLayoutParams();
					lp5.weight = 1;
					rl_take_pic.setLayoutParams(lp5); // 将lp装载进去
				}
			}
			break;
		// Results of ExpressDetailActivity for the three launch modes in saveDataToJson: 5 and
		// 2002 pass the data back, 11 passes only the code, and each closes this screen.
		case 5:
			if (resultCode == 11) {
				if (data != null) {
					setResult(resultCode, data);
					finish();
				}
			}
			break;
		case 11:
			if (resultCode == 11) {
				setResult(resultCode);
				finish();
			}
			break;
		case 2002:
			if (resultCode == 11) {
				if (data != null) {
					setResult(resultCode, data);
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the picture count on the button in small right-aligned text; at zero only the red
	 * background is restored and the old text is left.
	 */
	private void updateButtonText() {
		int size = picturesPath.size();
		if (size > 0) {
			goods_photo.setText("已添加了" + size + "张照片");
			goods_photo.setTextSize(10);
			goods_photo.setBackgroundResource(R.drawable.express_new_btn_takephoto_grey);
			goods_photo.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		} else {
			goods_photo.setBackgroundResource(R.drawable.express_new_btn_takephoto_red);
		}
	}

	private void removeTellView(String usertype) {
		// Removes every number row after the first from the chosen section.
		LinearLayout tels;
		if (usertype.equals(RECIPIENT))
			tels = (LinearLayout) recipient.findViewById(R.id.tels_layout);
		else
			tels = (LinearLayout) sender.findViewById(R.id.tels_layout);
		int size = tels.getChildCount();
		if (size > 1) {
			// 从后往前删除，避免索引移位
			for (int i = size - 1; i >= 1; i--) {
				View view = tels.getChildAt(i);
				tels.removeView(view);
			}
		}

	}

	private void selUserFromContacts(int type) {
		// The request code is the side (101 or 102), which onActivityResult uses to decide where
		// the picked contact goes.
		Intent contacts = new Intent(this, ContactsActivity.class);
		// 5 表示新建快递时，选择联系人
		contacts.putExtra("type", 5);
		startActivityForResult(contacts, type);
	}

	/**
	 * Appends a {type, number} object for each row with a non-empty number to the given array, and
	 * returns true if any row had one or if the passed-in flag was already true. Type is 0 when
	 * the label matches the phone string and 1 otherwise; for example, two rows with one empty add
	 * one entry and return true.
	 */
	private boolean getTelsData(LinearLayout tels, JSONArray sender_tels, boolean sender_hastel) {
		int telsCount = tels.getChildCount();
		for (int i = 0; i < telsCount; i++) {
			View tel = tels.getChildAt(i);
			if (tel instanceof RelativeLayout) {
				EditText numet = (EditText) tel.findViewById(R.id.contact_type_value);
				if (!numet.getText().toString().equals("")) {
					sender_hastel = true;
					JSONObject telinfo = new JSONObject();
					TextView teltype = (TextView) tel.findViewById(R.id.contact_type_text);
					try {
						if (teltype.getText().toString().equals(getString(R.string.str_teltype_phone)))
							telinfo.put("type", 0);
						else
							telinfo.put("type", 1);
						telinfo.put("number", numet.getText().toString());
						sender_tels.put(telinfo);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return sender_hastel;
	}

	/**
	 * Checks the form before preview. Both names are required. When numbers exist, a missing
	 * address asks for confirmation before saving with the number arrays; when none exist, the
	 * goods section decides and saving goes on without numbers.
	 */
	private void saveExpressInfo() {
		JSONArray sender_tels = new JSONArray();
		boolean sender_hastel = false;
		LinearLayout tels = (LinearLayout) sender.findViewById(R.id.tels_layout);
		sender_hastel = getTelsData(tels, sender_tels, sender_hastel);
		JSONArray receiver_tels = new JSONArray();
		boolean receiver_hastel = false;
		LinearLayout tels1 = (LinearLayout) recipient.findViewById(R.id.tels_layout);
		receiver_hastel = getTelsData(tels1, receiver_tels, receiver_hastel);

		String recipient_name_value = recipient_name.getText().toString();
		String recipient_addr_city = recipient_city.getText().toString();
		String recipient_addr_det = recipient_addr_de.getText().toString();

		String sender_name_value = sender_name.getText().toString();
		String sender_addr_city = sender_city.getText().toString();
		String sender_addr_det = sender_addr_de.getText().toString();

		// && binds tighter than ||, so the number branch is taken when the sender has a number, or
		// the receiver has one outside mall mode; in mall mode with only receiver numbers, the
		// goods branch below runs.
		if (sender_name_value.isEmpty() || recipient_name_value.isEmpty()) {
			showAlertDialog("收件人姓名和发件人姓名是必填项，请您补充完整，谢谢。");
		} else if (sender_hastel || receiver_hastel && type != 8) {
			// The name checks repeat the earlier ones; here the city and detail fields of both
			// sides decide whether the prompt appears. Its second button saves anyway.
			if (recipient_name_value.isEmpty() || recipient_addr_city.isEmpty() || recipient_addr_det.isEmpty() || sender_name_value.isEmpty() || sender_addr_city.isEmpty()
					|| sender_addr_det.isEmpty()) {
				CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(this, "", 0, 0, "为方便您管理,建议您将收发件人的姓名电话地址填写完整", new IDialogCallback() {

					@Override
					public void onBtn1Click() {
					}

					@Override
					public void onBtn2Click() {
						saveDataToJson(receiver_tels, sender_tels);
					}
				});
				dialog.show();
				dialog.hideEditText();
				dialog.hideImageLayout();
				dialog.setContextCenter();
			} else {
				saveDataToJson(receiver_tels, sender_tels);
			}
		} else {
			// With no numbers, the code text, goods fields, paper and pictures decide. Nothing
			// filled gives an alert; no pictures and no numeric goods fields save directly, even
			// without a goods name; otherwise a goods name is required unless type is 8.
			String paper = QrcodeValue.getText().toString();
			String cont = content.getText().toString();
			String wei = weight.getText().toString();
			String num = count.getText().toString();
			String len = goods_length.getText().toString();
			String wid = goods_width.getText().toString();
			String hei = goods_height.getText().toString();
			boolean hasPaper = false;
			boolean hasPics = false;
			if (!TextUtils.isEmpty(imgPath))
				hasPaper = true;
			if (picturesPath != null && picturesPath.size() > 0) {
				hasPics = true;
			}
			if (paper.isEmpty() && cont.isEmpty() && wei.isEmpty() && num.isEmpty() && len.isEmpty() && wid.isEmpty() && hei.isEmpty() && !hasPaper && !hasPics)
				showAlertDialog("您还没填写内容呢");
			else if (!hasPics && wei.isEmpty() && num.isEmpty() && len.isEmpty() && wid.isEmpty() && hei.isEmpty()) {
				saveDataToJson(null, null);
			} else if (cont.isEmpty() && type != 8)
				showAlertDialog("请填写物品的内容");
			else {
				saveDataToJson(null, null);
			}

		}
	}

	private void startPhotos() {
		// The first button opens the multi-pick gallery (request 1006) with the current list
		// preselected, and the second takes a goods photo (request 1007).
		CustomDialog dialog = new CustomDialog(this, R.string.str_add_photo, R.string.str_select_gallery, R.string.str_take_photo, new IDialogCallback() {

			@Override
			public void onBtn1Click() {
				Intent intent = new Intent("com.eltatix.ACTION_MULTIPLE_PICK");
				if (picturesPath.size() > 0) {
					intent.putStringArrayListExtra("data", picturesPath);
				}
				intent.putExtra("type", 1);
				startActivityForResult(intent, 1006);
			}

			@Override
			public void onBtn2Click() {
				takeCamera(CameraType.GOODS);
			}
		});
		dialog.show();
	}

	/**
	 * Selects which request code and path field takeCamera uses.
	 */
	private enum CameraType {
		PAPER, GOODS
	}

	/**
	 * Set from the contact-save reply in parseJsonResponse; the clean button resets the ids to -1.
	 */
	private String receiver_name_string = "", sender_name_string = "";
	/**
	 * payer and payment keep -1 until chosen and are then sent with the codes listed in onClick.
	 */
	private int receiver_id = -1, sender_id = -1, payer = -1, payment = -1;

	/**
	 * Builds {auth_token, express_order} and opens ExpressDetailActivity. Null number arrays leave
	 * the tel keys out, and the goods object is added only when it has at least one key. The
	 * request code picks which onActivityResult branch closes this screen.
	 */
	private void saveDataToJson(JSONArray receiver_tels, JSONArray sender_tels) {
		String recipient_name_value = recipient_name.getText().toString();
		String recipient_addr_city = recipient_city.getText().toString();
		String recipient_addr_det = recipient_addr_de.getText().toString();
		String recipient_company = recipient_company_name.getText().toString();
		String recipient_zipcode = recipient_zip.getText().toString();
		String sender_name_value = sender_name.getText().toString();
		String sender_addr_city = sender_city.getText().toString();
		String sender_addr_det = sender_addr_de.getText().toString();
		String sender_company = sender_company_name.getText().toString();
		String sender_zipcode = sender_Zipcode.getText().toString();
		expressObj = new JSONObject();
		JSONObject express_order = new JSONObject();
		JSONObject sender_info = new JSONObject();
		JSONObject sender_addr = new JSONObject();
		JSONObject receiver_info = new JSONObject();
		JSONObject receiver_addr = new JSONObject();
		JSONObject goods = new JSONObject();
		JSONObject size = new JSONObject();
		try {
			expressObj.put("auth_token", Consts.CURRENT_USER_TOKEN);
			// The company id and name go with the code only when the company id is known.
			if (!exp_code.isEmpty()) {
				express_order.put("express_code", exp_code);
				if (exp_comp_id != -1) {
					express_order.put("express_company_id", exp_comp_id);
					express_order.put("company_name", exp_company);
				}
			}
			if (!TextUtils.isEmpty(imgPath)) {
				express_order.put("express_paper", imgPath);
			}
			sender_info.put("name", sender_name_value);
			String s_gender = sender_gender.getText().toString();
			// Gender 0 when the label matches the female string, 1 for any other non-empty label;
			// an empty label leaves gender out.
			if (!s_gender.equals("")) {
				if (s_gender.equals(getString(R.string.str_gender_female)))
					sender_info.put("gender", 0);
				else
					sender_info.put("gender", 1);
			}
			express_order.put("sender_info", sender_info);
			if (sender_tels != null) {

				express_order.put("sender_tels", sender_tels);
			}
			// "addr" is the displayed city text followed by the detail, for example "ABC" + "No.
			// 5" gives "ABCNo. 5"; the separate parts are sent too.
			sender_addr.put("addr", sender_addr_city + sender_addr_det);
			sender_addr.put("detail", sender_addr_det);
			sender_addr.put("district", sender_dist_value);
			sender_addr.put("city", sender_city_value);
			sender_addr.put("province", sender_prov_value);
			sender_addr.put("company", sender_company);
			sender_addr.put("zip_code", sender_zipcode);
			// Address type is 0 when the label matches the first address type and 1 otherwise.
			if (sender_addr_type.getText().toString().equals(getString(Consts.address_type[0])))
				sender_addr.put("type", 0);
			else
				sender_addr.put("type", 1);
			express_order.put("sender_addr", sender_addr);

			receiver_info.put("name", recipient_name_value);
			String r_gender = recipient_gender.getText().toString();

			if (!r_gender.equals("")) {
				// The receiver's gender label is compared with Consts.gender_type[0], not the
				// string used for the sender.
				if (r_gender.equals(getString(Consts.gender_type[0])))
					receiver_info.put("gender", 0);
				else
					receiver_info.put("gender", 1);
			}
			express_order.put("receiver_info", receiver_info);
			if (receiver_tels != null)
				express_order.put("receiver_tels", receiver_tels);
			receiver_addr.put("addr", recipient_addr_city + recipient_addr_det);
			receiver_addr.put("detail", recipient_addr_det);
			receiver_addr.put("district", recipient_dist_value);
			receiver_addr.put("city", recipient_city_value);
			receiver_addr.put("province", recipient_prov_value);
			receiver_addr.put("company", recipient_company);
			receiver_addr.put("zip_code", recipient_zipcode);
			if (recipient_addr_type.getText().toString().equals(getString(Consts.address_type[0])))
				receiver_addr.put("type", 0);
			else
				receiver_addr.put("type", 1);
			express_order.put("receiver_addr", receiver_addr);

			String cont = content.getText().toString();
			if (!TextUtils.isEmpty(cont)) {
				goods.put("content", cont);
			}
			String weightValue = weight.getText().toString().trim();
			if (!TextUtils.isEmpty(weightValue)) {
				// weight and size go through parseFloat, and count through parseInt. The decimal
				// limits set on these fields in initContent limit the decimals only, so an input
				// like "." throws NumberFormatException, which is caught here and leaves the weight
				// out.
				try {
					goods.put("weight", Float.parseFloat(weightValue));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			String lengthValue = goods_length.getText().toString().trim();
			String widthValue = goods_width.getText().toString().trim();
			String heightValue = goods_height.getText().toString().trim();
			// size is sent only when all three dimensions are present and read as numbers. A
			// partial size, or one like ".", is dropped silently.
			if (!TextUtils.isEmpty(lengthValue) && !TextUtils.isEmpty(widthValue) && !TextUtils.isEmpty(heightValue)) {
				try {
					size.put("length", Float.parseFloat(lengthValue));
					size.put("width", Float.parseFloat(widthValue));
					size.put("height", Float.parseFloat(heightValue));
					goods.put("size", size);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// An empty count is left out; a non-empty one becomes an integer.
			String countValue = count.getText().toString().trim();
			if (!TextUtils.isEmpty(countValue)) {
				goods.put("quantity", Integer.parseInt(countValue));
			}
			if (picturesPath.size() > 0) {
				JSONArray paths = new JSONArray();
				for (String path : picturesPath) {
					paths.put(path);
				}
				goods.put("pictures", paths);
			}
			if (goods.length() > 0) {
				express_order.put("goods", goods);
			}
			if (payer != -1) {
				express_order.put("payer", payer);
			}
			if (payment != -1) {
				express_order.put("payment", payment);
			}
			expressObj.put("express_order", express_order);
			Intent expressDetail = new Intent(this, ExpressDetailActivity.class);
			expressDetail.putExtra("express_info", expressObj.toString());
			expressDetail.putExtra("express_paper", imgPath);
			// The pictures and paper path go both inside the JSON and as separate extras.
			expressDetail.putStringArrayListExtra("pictures", picturesPath);
			expressDetail.putExtra("avatar", recipient_avatar);
			expressDetail.putExtra("avatar_url", sender_avatar);
			// For an existing express, "type" 6 and the id and box tell the detail screen to edit;
			// a later putExtra("type", ...) for type 11 or 9 replaces it.
			if (exp_id != -1) {
				expressDetail.putExtra("type", 6);
				expressDetail.putExtra("id", exp_id);
				expressDetail.putExtra("box", old_box);
			}

			// type 11 uses request code 11, type 9 uses 2002 with the box from select_req_type,
			// and all others use 5.
			if (type == 11) {
				expressDetail.putExtra("type", type);
				startActivityForResult(expressDetail, type);
			}else if (type == 9){
				expressDetail.putExtra("express_type", 5);
				expressDetail.putExtra("type", 2002);
				expressDetail.putExtra("box", select_req_type);
				startActivityForResult(expressDetail, 2002);
			}else {
				startActivityForResult(expressDetail, 5);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no paper photo the camera opens; otherwise the preview opens under TYPE_SET_PAPER and
	 * can replace or delete the photo.
	 */
	private void setPaperPath() {
		if (TextUtils.isEmpty(imgPath))
			takeCamera(CameraType.PAPER);
		else {
			Intent preview = new Intent(this, ExpressPhotoPreview.class);
			preview.putExtra("data", imgPath);
			startActivityForResult(preview, TYPE_SET_PAPER);
		}

	}

	/**
	 * Shows the message as a short toast.
	 */
	private void showAlertDialog(String info) {
		CustomToast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Box value from the launch intent in type 9, sent with the preview as "box".
	 */
	private int select_req_type = -1;

	/**
	 * Asks how to save the given side: the first button saves as a new contact, the second adds to
	 * an existing one.
	 */
	private void startSelect(final int type) {
		CommonUtil.debug(TAG, "startSelect");
		CustomDialog dialog = new CustomDialog(this, R.string.commu_str_sel_savetype, R.string.commu_str_new_contact, R.string.commu_str_old_contact, new IDialogCallback() {

			@Override
			public void onBtn1Click() {
				startSaveNewContact(type, TYPE_SAVE_NEW_CONTACT);
			}

			@Override
			public void onBtn2Click() {
				startSaveNewContact(type, TYPE_SAVE_OLD_CONTACT);
			}
		});
		dialog.show();
	}

	/**
	 * Collects one side's numbers and address and opens the editor for a new contact or the
	 * contact list for an existing one. If there is too little data, it returns without opening
	 * anything; the opened screen is not awaited for a result.
	 */
	private void startSaveNewContact(int userType, int saveType) {
		JSONArray tels = new JSONArray();
		JSONObject addr = new JSONObject();
		boolean hasTel = false;
		String name, city, detail;
		ExpandableLayout temp_layout;
		if (userType == TYPE_RECEIVER) {
			temp_layout = recipient;
			name = recipient_name.getText().toString();
			city = recipient_city.getText().toString();
			detail = recipient_addr_de.getText().toString();
		} else {
			temp_layout = sender;
			name = sender_name.getText().toString();
			city = sender_city.getText().toString();
			detail = sender_addr_de.getText().toString();
		}
		LinearLayout tels_layout = (LinearLayout) temp_layout.findViewById(R.id.tels_layout);
		hasTel = getTelsData(tels_layout, tels, hasTel);
		// A new contact needs a number, a name, or both city and detail; an existing contact needs
		// a number or both city and detail, so a name alone is not enough.
		if (saveType == TYPE_SAVE_NEW_CONTACT) {
			if (!(hasTel || !name.isEmpty() || (!city.isEmpty() && !detail.isEmpty())))
				return;
		} else {
			if (!(hasTel || (!city.isEmpty() && !detail.isEmpty())))
				return;
		}

		try {
			addr.put("addr", city + detail);
			addr.put("detail", detail);
			// Zip code and company are read through the section layout, so the same lookup serves
			// both sides.
			addr.put("zip_code", ((EditText) temp_layout.findViewById(R.id.zip_code_value)).getText().toString());
			addr.put("company", ((EditText) temp_layout.findViewById(R.id.company_name_value)).getText().toString());
			if (userType == TYPE_RECEIVER) {
				addr.put("district", recipient_dist_value);
				addr.put("city", recipient_city_value);
				addr.put("province", recipient_prov_value);
				if (recipient_addr_type.getText().toString().equals(getString(Consts.address_type[0])))
					addr.put("type", 0);
				else
					addr.put("type", 1);
			} else {
				addr.put("district", sender_dist_value);
				addr.put("city", sender_city_value);
				addr.put("province", sender_prov_value);
				if (sender_addr_type.getText().toString().equals(getString(Consts.address_type[0])))
					addr.put("type", 0);
				else
					addr.put("type", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent comm;
		if (saveType == TYPE_SAVE_NEW_CONTACT) {
			comm = new Intent(this, CommunicationEditActivity.class);
		} else
			comm = new Intent(this, ContactsActivity.class);
		// Type 16 and the name, numbers and address are passed as strings for the opened screen to
		// fill in.
		comm.putExtra("type", 16);
		comm.putExtra("name", name);
		comm.putExtra("tels", tels.toString());
		comm.putExtra("address", addr.toString());
		startActivity(comm);

	}
}
