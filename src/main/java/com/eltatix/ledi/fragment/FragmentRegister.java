/*
 * Builds one page of a multi-page registration and profile flow, chosen by an integer page
 * argument: onCreateView inflates the layout for that page and onActivityCreated wires only that
 * page's widgets. Each page's buttons check the typed input and then hand a JSON or form request
 * to the host RegisterActivity. The courier ID-card step is the exception: it posts a multipart
 * request itself. Photos for the avatar, the portrait and the two ID-card sides move through a
 * camera, gallery, crop or preview activity and come back through onActivityResult. The fragment's
 * fields hold those file paths, the picked address parts and the birth date until a submit method
 * reads them. The host calls the public methods to push data back in, such as a verification code,
 * a picked city, a contact list or an audit status.
 */
package com.eltatix.ledi.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.eltatix.ledi.ExpCompaniesActivity;
import com.eltatix.ledi.ExpressPhotoPreview;
import com.eltatix.ledi.MainTabActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.RegisterActivity;
import com.eltatix.ledi.WebViewActivity;
import com.eltatix.ledi.adapter.UserListAdapter;
import com.eltatix.ledi.base.BaseFragment;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialog;
import com.eltatix.view.CustomDialogPicker;
import com.eltatix.view.CustomDialogPicker3;
import com.eltatix.view.CustomDialogPopupCenter;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.IDialogCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves all nine page indexes with one class. Nearly every setup, submit and public method first
 * reads the page index from the arguments, so a method only touches widgets that exist in that
 * page's layout.
 */
@SuppressLint({ "InflateParams", "SimpleDateFormat" })
public class FragmentRegister extends BaseFragment {
	
	// Argument key for the page index. newInstance stores the index under this key, and
	// onCreateView, onActivityCreated and the public updaters read it back to pick the layout and
	// the branch.
	public static final String STATE_PAGENUM = "state_pagenum";

	// Holds the root inflated in onCreateView. Every setup method and public updater looks up its
	// widgets here, so none of them can run before onCreateView.
	private View v;
	// Assigned only in onActivityCreated, so it is null before that point. setUserVisibleHint
	// checks for this case before using it.
	private RegisterActivity activity;
	
	
	private EditText edtPwd, edtTel, edtVerifyCode, edtInviteCode, edtDetail;
	private ImageView ll_btn, img_id_card_front, img_id_card_back;

	private ListView userList;
	private UserListAdapter userAdapter;
	private View empty;
	
	private Button btnGetVerify;
	private RadioGroup rgType;
	private RelativeLayout rl_invite;
	private GlideCircleImageView userHeader;
	// Filled from the page-1/5 inputs by makeUpInfo just before the profile request is built.
	String lediId, lediNick, motto;
	private EditText edtIdNumber, edtExpName, edtName, edtLediId, edtNickName, edtMotto, edtInchargeDetail;
	private Button btnPass, btnFinish;
	private TextView txtGender, txtCity, txtType, txtBirthday, txtExpAudit, txtLediAgreement, edtIncharge;
	// Address parts shared between setAddrData, showExpressorData, the prefill in
	// setPageRegisterRealName and the detail watcher. addr is the concatenation that authAccount
	// sends.
	private String city, province, district, detail, addr;
	private ImageView txtGetInvite, imgIntegral, imgConstellation, imgClock, imgExpArrow;
	private GlideCircleImageView img_portrait;
	// Local image file paths. An empty or null value means no photo has been chosen yet. The
	// submit methods refuse to send until the paths their page requires are set.
	private String idFrontPath, idBackPath, portraitPath, avatarPath;
	// Set together by takePhoto for the capture in flight. onActivityResult reads them to register
	// the photo with the gallery and to use it as crop input or as the ID-card path.
	private Uri outputFileUri;
	private String tempImgPath = "";
	// Tells onActivityResult whether the result for request 1008, 1009 or 1010 came from the
	// custom picker, which returns a path extra, or from the camera.
	private boolean isFromGallery = false;
	// Request codes for startActivityForResult. The company code is 0 and the portrait code is 1.
	// Requests 1008, 1009 and 1010 are used as literals for the avatar and the two ID-card sides.
	private final int RESULT_FOR_COMPANY = 0;
	private final int RESULT_FOR_TRUE_PORTRAIT = 1;
	// Drives a two-step loop for requests 1 and 1008. takePhoto sets 0. The camera result then
	// starts a crop with the same request code and sets 2, so the second result takes the branch
	// that saves the cropped bitmap.
	private int photoType = -1;//默认-1,0拍摄,1相册选取,2裁剪
	private String constellation;
	// Stay 0 until setCurrentPicker parses a confirmed date. makeUpInfo sends the birth date only
	// when all three are non-zero.
	private int birth_year, birth_month, birth_day;
	// Kept as a field so setCurrentPicker can read the selection after the dialog's confirm
	// callback fires.
	CustomDialogPicker3 dialogPicker3;
	private CustomDialogPicker dialogPicker;
	
	// Public no-argument constructor so the framework can recreate the fragment. The page index
	// travels in the arguments set by newInstance, not in constructor parameters.
	public FragmentRegister() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		int position = this.getIntArgument(STATE_PAGENUM);
		
		// Maps page index to layout. Pages 1 and 5 share one layout, and so do pages 4 and 7. An
		// unknown index falls back to the first page's layout but gets no setup in
		// onActivityCreated.
		switch (position) {
		case 0:
			v = inflater.inflate(R.layout.fragment_register_1, null);
			break;
		case 1:
			v = inflater.inflate(R.layout.fragment_register_2, null);
			break;
		case 2:
			v = inflater.inflate(R.layout.fragment_register_3, null);
			break;
		case 3:
			v = inflater.inflate(R.layout.fragment_register_4, null);
			break;
		case 4:
			v = inflater.inflate(R.layout.fragment_register_5, null);
			break;
		case 5:
			v = inflater.inflate(R.layout.fragment_register_2, null);//快递员完善信息使用相同layout
			break;
		case 6:
			v = inflater.inflate(R.layout.fragment_register_23, null);
			break;
		case 7:
			v = inflater.inflate(R.layout.fragment_register_5, null);
			break;
		case 8:
			v = inflater.inflate(R.layout.fragment_register_6, null);
			break;

		default:
			v = inflater.inflate(R.layout.fragment_register_1, null);
			break;
		}
		
		return v;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Assumes the fragment only ever lives inside RegisterActivity. Any other host makes this
		// cast throw ClassCastException.
		activity = (RegisterActivity) getActivity();
		int position = this.getIntArgument(STATE_PAGENUM);
		// Wiring runs here instead of in onCreateView because the setup methods dereference the
		// host activity, which is only available at this point.
		if(position == 0) {
			setPageRegisterStart();
		} else if(position == 1 || position == 5) {//完善资料
			setPageRegisterMakeup(position);
		} else if(position == 2) {
			setPageRegisterRealName();
		} else if(position == 3) {
			setPageRegisterID();
		}  else if(position == 6) {
			setPageRegisterExpID();
		} else if(position == 4 || position == 7) {
			setPageRegisterAddContact(position);
		} else if(position == 8) {
			setPageRegisterExpAudit();
		}
	}
	
	// Wires page 0: phone, password, SMS code, optional invite code, the user/courier radio choice
	// and the register button. The choice is stored in activity.isExpress, which later pages and
	// registerToLedi read.
	private void setPageRegisterStart() {
		btnGetVerify = (Button) v.findViewById(R.id.btn_verify_code);
		// This is the only null check on this page's optional views. The radio group, the invite
		// icon and the agreement text are dereferenced without one.
		if(btnGetVerify != null ){
			btnGetVerify.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getVerifyCode();
				}
			});
		}
		edtPwd = (EditText) v.findViewById(R.id.edt_pwd);
		CheckBox cbk_eye = (CheckBox) v.findViewById(R.id.cbk_eye);
		if(cbk_eye != null) {
			cbk_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						edtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					} else {
						edtPwd.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
					// Changing the input type can move the cursor, so the selection is put back at
					// the end of the current text after each toggle.
					Editable ea = edtPwd.getEditableText();
					edtPwd.setSelection(ea.length());
					
				}
			});
		}

		edtTel = (EditText) v.findViewById(R.id.edt_mobile);
		edtVerifyCode = (EditText) v.findViewById(R.id.edt_veri_code);
		ll_btn = (ImageView) v.findViewById(R.id.btn_register);
		if(ll_btn != null) {
			ll_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Courier sign-up first shows a confirmation dialog. Only its second button
					// calls registerToLedi, and the first button just closes it. Normal users
					// register directly.
					if(activity.isExpress) {
						final CustomDialogPopupCenter dialog = new CustomDialogPopupCenter(activity,
								"", R.drawable.integral_exchange_btn_cancel, R.drawable.integral_exchange_btn_sure,
								"该通道仅用于职业快递员注册,完成注册须提交真实的身份证信息,审核通过后,才能正常使用乐递.",
								new IDialogCallback() {
									@Override
									public void onBtn1Click() {
									}
									@Override
									public void onBtn2Click() {
										registerToLedi();
									}
								});
						dialog.show();
						// Hides the dialog's optional edit text and image. This runs after show(),
						// presumably because the dialog's views exist only once it is shown.
						dialog.hideEditText();
						dialog.hideImageView();
					}
					else {
						registerToLedi();
					}
				}
			});
		}
		
		rl_invite = (RelativeLayout) v.findViewById(R.id.rl_invite);
		// Must come after rl_invite is found on the line above, because initLediNeedCode toggles
		// its visibility.
		initLediNeedCode();
		rgType = (RadioGroup) v.findViewById(R.id.rg_type);
		// The courier choice always hides the invite row. The user choice re-applies the host's
		// isNeedCode rule, so the row reappears only when a code is required.
		rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				CommonUtil.debug(TAG, "onCheckedChanged checkedId = " + checkedId);
				if(checkedId == R.id.rdbtn_express) {//快递通道
					rl_invite.setVisibility(View.INVISIBLE);
					activity.isExpress = true;
				} else if(checkedId == R.id.rdbtn_ledi){
					initLediNeedCode();
					activity.isExpress = false;
				}
				
			}
		});
		
		edtInviteCode = (EditText) v.findViewById(R.id.edt_invite);
		txtGetInvite = (ImageView) v.findViewById(R.id.txt_get_invite);
		txtGetInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the in-app web view with a title and URL passed as the "title" and "url"
				// extras.
				Intent browserIntent = new Intent(activity,WebViewActivity.class);
				browserIntent.putExtra("title", "如何获取");
				browserIntent.putExtra("url", "http://www.courier-app.example/invite_code/media/application.html");
				activity.startActivity(browserIntent);
				
			}
		});
		txtLediAgreement = (TextView) v.findViewById(R.id.txt_privacy_2); 
		txtLediAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(activity,WebViewActivity.class);
				browserIntent.putExtra("title", "用户协议");
				// The URL is chosen when the link is tapped, so it follows the radio choice made
				// at that moment.
				browserIntent.putExtra("url", activity.isExpress ? "http://www.courier-app.example/agreement/expressor.html" : "http://www.courier-app.example/agreement/user.html");
				activity.startActivity(browserIntent);
				
			}
		});
	}
	
	// Re-enables the register button that registerToLedi disabled before sending. The page check
	// matters because ll_btn is only bound on page 0 and is null on other pages.
	public void setRegiEnanble() {
		if(getIntArgument(STATE_PAGENUM) == 0) {
			ll_btn.setClickable(true);
		}
	}
	
	// Shows the invite-code row when the host reports a code is needed and hides it otherwise.
	// INVISIBLE keeps the row's space in the layout.
	private void initLediNeedCode() {
		CommonUtil.debug(TAG, "initLediNeedCode");
		if(activity.isNeedCode()) {
			rl_invite.setVisibility(View.VISIBLE);
		}else {
			rl_invite.setVisibility(View.INVISIBLE);
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void setPageRegisterMakeup(final int position) {
		
		edtLediId = (EditText) v.findViewById(R.id.edt_ledi_id);
		// Prefills the id field with a stored username if one exists. setUserVisibleHint repeats
		// this whenever the page becomes visible.
		if(!TextUtils.isEmpty(AccountUtil.getUsername(activity))) {
			edtLediId.setText(AccountUtil.getUsername(activity));
		}
		edtNickName = (EditText) v.findViewById(R.id.edt_nickname);
		
		
		edtMotto = (EditText) v.findViewById(R.id.edt_motto);
		edtMotto.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString();
		        // Limits the motto to 30 characters by dropping the last one typed, so a paste
		        // longer than 31 characters is shortened by only one character per change event.
		        if(str.length() > 30){
		        	// Detaches the watcher while setEditTv rewrites the text, because setText
		        	// would otherwise fire afterTextChanged again and re-enter this method.
		        	edtMotto.removeTextChangedListener(this); 
		        	setEditTv(edtMotto, str, R.string.regi_msg_motto);
		        	edtMotto.addTextChangedListener(this); 
		        }
			}
		});
		
		txtBirthday = (TextView) v.findViewById(R.id.txt_birthday_value);
		// Uses today's date, formatted yyyy.MM.dd, as the birthday hint and as the default
		// constellation icon until the user confirms a real date.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		int index = CommonUtil.getConstellation(str);
		txtBirthday.setHint(str);
		txtBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDatePopupViewData(txtBirthday);
			}
		});
		imgConstellation = (ImageView) v.findViewById(R.id.img_constellation);
		// Halves the constellation value to get the icon's slot in Consts.constellation_data.
		// setCurrentPicker uses the same rule.
		imgConstellation.setImageResource(Consts.constellation_data[index/2]);
		// Shown disabled until a birthday is picked. setCurrentPicker enables it.
		imgConstellation.setEnabled(false);
		btnPass = (Button) v.findViewById(R.id.btn_pass);
		btnPass.setOnClickListener(passClick);
		btnFinish = (Button) v.findViewById(R.id.btn_finish);
		btnFinish.setOnClickListener(finishClick);
		LinearLayout ll_bottom = (LinearLayout) v.findViewById(R.id.ll_bottom);
		// With weight sum 1, the pass button gone and a fixed size on the finish button, the
		// bottom bar shows one centred button.
		ll_bottom.setWeightSum(1);
		btnPass.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.button_bottom_single_width),
				getResources().getDimensionPixelSize(R.dimen.button_bottom_single_height));
		btnFinish.setLayoutParams(lp);
		FrameLayout fl_banner = (FrameLayout) v.findViewById(R.id.fl_banner);
		fl_banner.setBackgroundResource(position==1?R.drawable.a002_bg:R.drawable.b002_bg_txt);
		// Only pages 1 and 5 reach this method. Any other value would leave userHeader null and
		// make the next line throw.
		if(position == 1) {
			userHeader= (GlideCircleImageView) v.findViewById(R.id.img_head_add_user);
		}else if(position == 5){
			userHeader= (GlideCircleImageView) v.findViewById(R.id.img_head_add_exp);
		}
		userHeader.setVisibility(View.VISIBLE);
		userHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both pages use request code 1008. Page 1 offers a gallery or camera dialog,
				// while page 5 opens the camera directly, so a courier avatar is always a fresh
				// photo.
				if(position ==1) {
					startTakePhoto(1008);
				} else if(position ==5) {
					takePhoto(1008);
				}
			}
		});
		
	}
	
	// Drops the last character, or clears the field when at most one character is left, then moves
	// the cursor to the end and shows msgId. Example: a 31-character text becomes its first 30
	// characters.
	private void setEditTv(EditText tv, String str, int msgId) {
		int index;
		if(str.length() <= 1) {
			tv.setText("");
		} else {
			index = str.length() -1;
			tv.setText(str.substring(0, index));
		}
        Editable ea = tv.getEditableText();
        tv.setSelection(ea.length());			        
        new CustomToast(activity, msgId, Toast.LENGTH_SHORT);
	}
	
	// Skip button: goes straight to the contacts page, which is 4 for users and 7 for couriers.
	private OnClickListener passClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!activity.isExpress) {
				activity.gotoPage(4);
			} else {
				activity.gotoPage(7);
			}
		}
	};
	
	// Finish button, shared by every page that wires it. The actual submit depends on the page
	// index in registerPosition.
	private OnClickListener finishClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			CommonUtil.debug(TAG, "finish click ");
			registerPosition();
		}
	};
	
	// Opens the main tab screen on top of the registration activity.
	private void startLediAdvanture() {
		Intent intent = new Intent(activity, MainTabActivity.class);
		activity.startActivity(intent);
	}
	
	// Dispatches finish by page: 1/5 profile, 2 address, 3 ID photos, 6 courier auth, 4/7
	// contacts. Pages 0 and 8 do nothing here.
	private void registerPosition() {
		int position = this.getIntArgument(STATE_PAGENUM);
		switch(position) {
		case 1://完善个人信息
		case 5://完善快递员信息
			makeUpInfo();
			break;
		case 2:
			authAccount();
			break;
		case 3:
			authID();
			break;
		case 6:
			realExpressorAuth();
			break;
		case 4:
		case 7:
			addContacts();
			break;
		}
	}
	
	// Wires page 2: name, gender picker, city picker, address type picker and street detail. When
	// the host's source is 110, it also swaps in the alternate bottom bar and prefills from stored
	// contact data.
	private void setPageRegisterRealName() {
		edtName = (EditText) v.findViewById(R.id.edt_contact_name);
		txtGender = (TextView) v.findViewById(R.id.txt_gender);
		txtGender.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPickerViewData(txtGender, Consts.gender_type);
			}
		});
		edtDetail = (EditText) v.findViewById(R.id.edt_detail);
		edtDetail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Updates detail on every edit but rebuilds addr only once province, city and
				// district are all set. setAddrData does the reverse, so addr is complete
				// whichever is filled first.
				detail = s.toString();
				if(!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(district)) {
					addr = province + city+ district + detail;
				}
			}
		});
		txtCity = (TextView) v.findViewById(R.id.txt_city);
		txtCity.setOnClickListener(cityPickerListener);
		txtType = (TextView) v.findViewById(R.id.txt_type);
		txtType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setPickerViewData(txtType, Consts.address_type);
			}
		});
		
		btnPass = (Button) v.findViewById(R.id.btn_pass);
		btnPass.setOnClickListener(passClick);
		btnFinish = (Button) v.findViewById(R.id.btn_finish);
		btnFinish.setOnClickListener(finishClick);
		
		// For source 110 the page works as an edit form. The first saved address and the stored
		// name and gender are loaded into the fields and the shared address parts.
		if(activity.source == 110) {
			setBottom();
			String contactname = AccountUtil.getContactName(activity);
			if(!TextUtils.isEmpty(contactname)) {
				edtName.setText(contactname);
			}
			int gender = AccountUtil.getContactGender(activity);
			// The stored gender is used directly as an index into Consts.gender_type, so it must
			// be a valid position in that array.
			txtGender.setText(Consts.gender_type[gender]);
			String addrs = AccountUtil.getContactAddrs(activity);
			JsonNode addrNode;
			try {
				addrNode = CommonUtil.jsonToNode(addrs);
				// Only the first element of the stored address array is used. A non-array or empty
				// value leaves the fields blank.
				if(addrNode.isArray() && addrNode.size() > 0) {
					JsonNode temp = addrNode.get(0);
					int addr_type = CommonUtil.getIntFieldValue(temp, "type", -1);
					province = CommonUtil.getStringFieldValue(temp, "province", "");
					city= CommonUtil.getStringFieldValue(temp, "city", "");
					district = CommonUtil.getStringFieldValue(temp, "district", "");
					detail= CommonUtil.getStringFieldValue(temp, "detail", "");
					// The type field defaults to -1 when missing, and the value is used as an
					// array index, so the stored address must carry a valid type.
					txtType.setText(Consts.address_type[addr_type]);
					txtCity.setText(province + city + district);
					edtDetail.setText(detail);
					addr = province + city + district +detail;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private OnClickListener cityPickerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.startPickCity();
		}
	};
	
	// Submits page 2. It requires a name, a chosen city text and a non-empty detail, then sends
	// the address and personal fields to the host as a JSON request.
	private void authAccount() {
		CommonUtil.debug(TAG, "authAccount");
		String name = edtName.getText().toString().trim();
		String city_str = txtCity.getText().toString().trim();
		// Checks the detail field, which the text watcher keeps up to date, not the edit box
		// directly. An untouched detail box leaves it null and fails this check.
		if(TextUtils.isEmpty(name) || TextUtils.isEmpty(city_str) 
				|| TextUtils.isEmpty(detail)) {
			new CustomToast(activity, "请填写您的收件姓名与地址", Toast.LENGTH_SHORT);
		} else {
			JSONObject jsonObj = new JSONObject();
			JSONObject addrObj = new JSONObject();
			try {
				addrObj.put("addr", addr);
				addrObj.put("city", city);
				// Type and gender are sent as 1 or 0 by comparing the picked text with one fixed
				// label each. Any other text, including an empty field, sends 0.
				addrObj.put("type", txtType.getText().toString().trim().equals("工作地址")?1:0);
				addrObj.put("detail", detail);
				addrObj.put("district", district);
				addrObj.put("province", province);
				jsonObj.put("gender", txtGender.getText().toString().trim().equals("先生")?1:0);
				jsonObj.put("realname", edtName.getText().toString().trim());
				jsonObj.put("auth_token", Consts.CURRENT_USER_TOKEN);
				jsonObj.put("address", addrObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The host's addJsonRequest performs the network call. The 1 and 103 are passed
			// through unchanged.
			activity.addJsonRequest(1, "https://api.courier-app.example/accounts/auth_account?", jsonObj, 103);
		}
		
	}
	
	// Submits pages 1 and 5. The checks run in order (id format, nickname, and for couriers an
	// avatar), and the first failure shows its toast and stops. On success it hands the JSON and
	// the avatar path to activity.makeup.
	private void makeUpInfo() {
		lediId = edtLediId.getText().toString().trim();
		lediNick = edtNickName.getText().toString().trim();
		if(!CommonUtil.checkLediId(lediId)) {
			new CustomToast(activity, R.string.regi_msg_ledi_id, Toast.LENGTH_SHORT);
		} else if(TextUtils.isEmpty(lediNick)) {
			new CustomToast(activity, "请填写乐递昵称", Toast.LENGTH_SHORT);
		} else if(!CommonUtil.checkLediId(lediId)) {
			new CustomToast(activity, "请使用6-20位字母或数字", Toast.LENGTH_SHORT);
		} else if(activity.isExpress && TextUtils.isEmpty(avatarPath)){
			new CustomToast(activity, "申请快递员必须上传真实头像", Toast.LENGTH_SHORT);
		} else {
			CommonUtil.debug(TAG, "makeUpInfo");
			
			JSONObject basic = new JSONObject();
			try {
				basic.put("auth_token", Consts.CURRENT_USER_TOKEN);
				basic.put("username", lediId);
				basic.put("nickname", lediNick);
				motto = edtMotto.getText().toString().trim();
				if (!TextUtils.isEmpty(motto))
					basic.put("bio", motto);
				// Birth fields are sent only after a date has been confirmed in the picker. A zero
				// in any of them means no date was picked.
				if(birth_year != 0 && birth_month!= 0 && birth_day !=0) {
					basic.put("birth_year", birth_year);
					basic.put("birth_month", birth_month);
					basic.put("birth_day", birth_day);
				}
				if(!TextUtils.isEmpty(constellation)) {
					basic.put("constellation", constellation);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			activity.makeup(basic, avatarPath);
		}
	}

	// Validates the phone number, locks the button for 60 seconds with a visible countdown, and
	// asks the host to send the code. The request carries the phone, the invite-needed flag and a
	// fixed source value.
	private void getVerifyCode() {
		CommonUtil.debug(TAG, "getVerifyCode");
		if (edtTel != null) {
			String phone = checkPhone();
			if (!CommonUtil.checkMobileNumber(phone)) {
				CustomToast.makeText(activity, "手机号不正确", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The button is disabled before the request is queued, and only TimeCount.onFinish
				// enables it again, so taps during the countdown are ignored.
				btnGetVerify.setEnabled(false);
				TimeCount timer = new TimeCount(60000, 1000, btnGetVerify);
				timer.start();
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("tel", phone));
				nameValuePair.add(new BasicNameValuePair("sendable",String.valueOf(activity.isNeedCode())));
				nameValuePair.add(new BasicNameValuePair("source", String.valueOf(1)));
				activity.addRequest(2, "https://api.courier-app.example/send_code?" + URLEncodedUtils.format(nameValuePair, "utf-8"), 100);
			}
		}

	}

	// Fills the code box from outside. Null or codes shorter than four characters are ignored, as
	// is a call made when page 0's code box is not bound.
	public void setVerifyCode(String code) {
		CommonUtil.debug(TAG, "setVerifyCode");
		if (code != null) {
			if (code.length() >= 4 && edtVerifyCode != null) {
				edtVerifyCode.setText(code);
			}
		}
	}

	// Validates page 0 and sends the sign-up form. Order: phone, password, code, then an invite
	// code for users who need one. The first failing check shows its toast and nothing is sent.
	private void registerToLedi() {
		CommonUtil.debug(TAG, "registerToLedi");
		
		String phone = checkPhone();
		
		if (!CommonUtil.checkLediId(phone)) {
			new CustomToast(activity, "请检查手机号码", Toast.LENGTH_SHORT);
		} else if (!checkPassword()) {

		} else if (TextUtils.isEmpty(edtVerifyCode.getText().toString())) {
			new CustomToast(activity, "请输入验证码", Toast.LENGTH_SHORT);
		} else if (activity.isExpress ? false : (activity.isNeedCode() ? TextUtils.isEmpty(edtInviteCode.getText().toString()) : false)) {
			new CustomToast(activity, "请输入邀请码", Toast.LENGTH_SHORT);
		} else {
			// Disabled so repeated taps don't send duplicate sign-ups. setRegiEnanble is how the
			// button becomes clickable again.
			ll_btn.setClickable(false);
			String DEVICE_ID = CommonUtil.getIMEI(activity);
			ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("tel", phone));
			nameValuePair.add(new BasicNameValuePair("password", edtPwd.getText().toString().trim()));
			nameValuePair.add(new BasicNameValuePair("security_code", edtVerifyCode.getText().toString().trim()));
			// Account type is 3 for couriers and 0 for users. The invite code is added only for
			// users who need one.
			String s = activity.isExpress ? String.valueOf(3) : String.valueOf(0);
			nameValuePair.add(new BasicNameValuePair("account_type", s));
			if(!activity.isExpress) {//仅普通用户输入邀请码
				if (activity.isNeedCode()) {
					nameValuePair.add(new BasicNameValuePair("invite_code", edtInviteCode.getText().toString().trim()));
				}
			}
			nameValuePair.add(new BasicNameValuePair("udid", DEVICE_ID));
			activity.addRequest(1, "https://api.courier-app.example/sign_up", BaseTitleActivity.getNVPString(nameValuePair),101);
		}

	}

	// Never returns null. If the phone box is not bound, it returns a fixed message string, which
	// the number checks then see as input.
	private String checkPhone() {
		CommonUtil.debug(TAG, "checkPhone");
		String result;
		if (edtTel == null) {
			result = "没有找到手机号。";
		} else {
			result = edtTel.getText().toString().trim();
		}

		return result;
	}

	// Accepts a trimmed password of 6 to 20 characters inclusive. An empty password shows its own
	// toast and focuses the field, and any other length shows the length toast.
	private boolean checkPassword() {
		CommonUtil.debug(TAG, "checkPassword");
		boolean result = false;
		String pwd = edtPwd.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			new CustomToast(activity, "密码不能为空", Toast.LENGTH_SHORT);
			edtPwd.requestFocus();
		} else if (pwd.length() >= 6 && pwd.length() <= 20) {
			result = true;
		} else {
			new CustomToast(activity, "密码长度需在6-20位，谢谢", Toast.LENGTH_SHORT);
		}
		return result;
	}
	
	
	// Wires page 3: ID number, front and back card photos, a portrait photo and a tappable tip.
	// When the source is 110, the alternate bottom bar is swapped in.
	private void setPageRegisterID() {
		FrameLayout fl_banner = (FrameLayout) v.findViewById(R.id.fl_banner);
		fl_banner.setBackgroundResource(R.drawable.a004_bg);
		TextView tip = (TextView) v.findViewById(R.id.txt_verify_for_ledi);
		String strs = tip.getText().toString();
		SpannableStringBuilder style=new SpannableStringBuilder(strs);  
		// Colours characters 3 to 7 of the tip (end index 8 is exclusive). The tip text must be at
		// least 8 characters or setSpan throws.
		style.setSpan(new ForegroundColorSpan(Color.rgb(213, 135, 135)),3,8,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		tip.setText(style);
		
		edtIdNumber = (EditText) v.findViewById(R.id.edt_id_number);
		
		img_id_card_front = (ImageView) v.findViewById(R.id.img_id_card_front);
		img_id_card_front.setOnClickListener(idFrontClick);
		img_id_card_back = (ImageView) v.findViewById(R.id.img_id_card_back);
		img_id_card_back.setOnClickListener(idBackClick);
		img_portrait = (GlideCircleImageView) v.findViewById(R.id.img_portrait);
		img_portrait.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The portrait always comes from the camera and then a square crop, through the
				// RESULT_FOR_TRUE_PORTRAIT branch of onActivityResult.
				takePhoto(RESULT_FOR_TRUE_PORTRAIT);
			}
		});
		
		btnPass = (Button) v.findViewById(R.id.btn_pass);
		btnPass.setOnClickListener(passClick);
		btnFinish = (Button) v.findViewById(R.id.btn_finish);
		btnFinish.setOnClickListener(finishClick);
		tip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialogPrompt dialog = new CustomDialogPrompt(activity,
						R.string.str_ledi_express_title,
						0,
						R.string.str_ledi_express_promt);
				dialog.show();
			}
		});
		if(activity.source == 110) {
			setBottom();
		}
	}
	
	// With no front photo yet, this opens the camera on request 1009. Once a path exists it opens
	// a preview for that path on the same code, and onActivityResult accepts a replacement path or
	// clears it.
	private OnClickListener idFrontClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(TextUtils.isEmpty(idFrontPath)) {
				CommonUtil.debug(TAG, "idFrontClick click ");
				isFromGallery = false;
				takePhoto(1009);
			} else {
				Intent preview = new Intent(activity, ExpressPhotoPreview.class);
				preview.putExtra("data", idFrontPath);
				startActivityForResult(preview, 1009);
			}
		}
	};
	
	private OnClickListener idBackClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(TextUtils.isEmpty(idBackPath)) {
				CommonUtil.debug(TAG, "idBackClick click ");
				isFromGallery = false;
				takePhoto(1010);
			} else {
				Intent preview = new Intent(activity, ExpressPhotoPreview.class);
				preview.putExtra("data", idBackPath);
				startActivityForResult(preview, 1010);
			}
		}
	};
	
	// Submits page 3. It needs the ID number and all three photo paths, then passes them to
	// activity.authID, which uploads them. 101 is passed through unchanged.
	private void authID() {
		String userId = edtIdNumber.getText().toString();
		if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(portraitPath) || TextUtils.isEmpty(idFrontPath)  
				|| TextUtils.isEmpty(idBackPath)) {
			new CustomToast(activity, "请填写全部认证信息", Toast.LENGTH_LONG);
		} else {
			JSONObject realAuth = new JSONObject();
			try {
				realAuth.put("id_card_num", userId);
				realAuth.put("auth_token", Consts.CURRENT_USER_TOKEN);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			activity.authID(realAuth, idFrontPath, idBackPath, portraitPath, 101);
			
			
		}
	}
	
	// Wires page 6, the courier authentication form: one finish button, name, ID number, card
	// photos, the stored avatar, a company picker and the service-area picker.
	private void setPageRegisterExpID() {
		final FrameLayout fl_banner = (FrameLayout) v.findViewById(R.id.fl_banner);
		fl_banner.setBackgroundResource(R.drawable.b003_bg);
		LinearLayout ll_bottom = (LinearLayout) v.findViewById(R.id.ll_bottom);
		ll_bottom.setWeightSum(1);
		btnPass = (Button) v.findViewById(R.id.btn_pass);
		btnFinish = (Button) v.findViewById(R.id.btn_finish);
		btnPass.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.button_bottom_single_width),
				getResources().getDimensionPixelSize(R.dimen.button_bottom_single_height));
		btnFinish.setLayoutParams(lp);
		btnFinish.setOnClickListener(finishClick);
		
		edtName = (EditText) v.findViewById(R.id.edt_name);
		edtIdNumber = (EditText) v.findViewById(R.id.edt_id_number);
		img_id_card_front = (ImageView) v.findViewById(R.id.img_id_card_front);
		img_id_card_front.setOnClickListener(idFrontClick);
		img_id_card_back = (ImageView) v.findViewById(R.id.img_id_card_back);
		img_id_card_back.setOnClickListener(idBackClick);
		img_portrait = (GlideCircleImageView) v.findViewById(R.id.img_portrait);
		// Only a stored avatar URL is shown here. The portrait view gets no click listener on this
		// page.
		String url = AccountUtil.getAvatar(activity);
		if(url != null) {
			ImageUtil.setImageUrlAndBorder(img_portrait, url, R.drawable.portrait_man, R.drawable.portrait_intimate_no_intimacy);
		}

		 
		imgExpArrow = (ImageView) v.findViewById(R.id.arrow_right);
		// The arrow opens the company list. The chosen company's name comes back through the
		// RESULT_FOR_COMPANY branch of onActivityResult.
		imgExpArrow.setOnClickListener(expCompListener);
		
		edtExpName = (EditText) v.findViewById(R.id.edt_exp_company);
		
		edtIncharge = (TextView) v.findViewById(R.id.txt_incharge_area);
		// The service area reuses the city picker. setAddrData writes the result into this view
		// when the page index is 6.
		edtIncharge.setOnClickListener(cityPickerListener);
		edtInchargeDetail = (EditText) v.findViewById(R.id.edt_incharge_detail);
		
		if(activity.source == 110) {
			setBottom();
		}
	}
	
	private OnClickListener expCompListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, ExpCompaniesActivity.class);
			startActivityForResult(intent, RESULT_FOR_COMPANY);
		}
	};
	
	// Submits page 6 as a multipart POST made here, not through the host. The JSON fields are
	// flattened into form parameters, each ID photo is attached (compressed first if large), and a
	// progress dialog stays up until the response arrives.
	private void realExpressorAuth() {
		CommonUtil.debug(TAG, "realAuth");
		String name = edtName.getText().toString();
		String userId = edtIdNumber.getText().toString();
		String expName = edtExpName.getText().toString();
		String str_city = edtIncharge.getText().toString();
		detail = edtInchargeDetail.getText().toString();
		// Only the shown text is checked. province, city and district come from setAddrData or
		// showExpressorData and are sent as they stand.
		if(TextUtils.isEmpty(name) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(expName)  
				|| TextUtils.isEmpty(str_city) || TextUtils.isEmpty(detail)) {
			new CustomToast(activity, "请填写全部认证信息", Toast.LENGTH_LONG);
		} else {
			JSONObject obj = new JSONObject();
			JSONObject domain = new JSONObject();
			try {
				obj.put("auth_token", Consts.CURRENT_USER_TOKEN);
				obj.put("realname", name);
				obj.put("id_card_num", userId);
				obj.put("express_company_name", expName);
				domain.put("province", province);
				domain.put("city", city);
				domain.put("district", district);
				domain.put("detail", detail);
				obj.put("business_domain", domain);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			@SuppressWarnings("deprecation")
			AsyncHttpClient client = new AsyncHttpClient();
			// Turns the nested JSON into name/value pairs so the business_domain fields can travel
			// as ordinary form fields next to the files.
			ArrayList<NameValuePair> list = CommonUtil.jsonObjectToList("", true, obj);
			RequestParams params = new RequestParams();
			for (NameValuePair pair : list)
				params.add(pair.getName(), pair.getValue());
			try {
				if(idFrontPath != null) {
					File paper = new File(idFrontPath);
					// Uses integer KiB. Files under 820,224 bytes (801 × 1024) are sent as-is, so
					// an 820,000-byte file counts as 800 and is not compressed.
					if((paper.length() / 1024) <= 800) {
						String filename = CommonUtil.getFileName(idFrontPath);
						if(filename == null) {
							filename = "idFrontPath.jpg";
						}
						params.put("id_card_img", paper, "image/jpeg", filename);
					} else {
						// Larger photos are re-encoded into a newly generated picture file, and
						// that file is uploaded in place of the original.
						File file = CommonUtil.generatePicturePath();
						CommonUtil.compressBmpToFile(idFrontPath, file);
						String filename = file.getName();
						if(filename == null) {
							filename = "idFrontPath.jpg";
						}
						params.put("id_card_img", file, "image/jpeg", filename);
					}
				}
				
				if(idBackPath != null) {
					File paper = new File(idBackPath);
					if((paper.length() / 1024) <= 800) {
						String filename = CommonUtil.getFileName(idBackPath);
						if(filename == null) {
							filename = "idBackPath.jpg";
						}
						params.put("id_card_back_img", paper, "image/jpeg", filename);
					} else {
						File file = CommonUtil.generatePicturePath();
						CommonUtil.compressBmpToFile(idBackPath, file);
						String filename = file.getName();
						if(filename == null) {
							filename = "idBackPath.jpg";
						}
						params.put("id_card_back_img", file, "image/jpeg", filename);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// Shown before the call and closed in both onSuccess and onFailure, so every JSON
			// response ends the dialog.
			activity.showProgressDialog("正在提交您的资料,请稍候");
			client.post("https://api.courier-app.example/accounts/real_auth?", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					activity.closeProgressDialog();
					// Saves company and real name locally only when the response carries them. In
					// every success case a prompt follows, whose first button moves to courier
					// page 7.
					if(response.has("data")) {
						try {
							JSONObject data = response.getJSONObject("data");
							if(data.has("express_company_name")) {
								AccountUtil.saveCompany(activity, data.getString("express_company_name"));
							}
							if(data.has("realname")) {
								AccountUtil.saveRealName(activity, data.getString("realname"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					CustomDialogPrompt dialog = new CustomDialogPrompt(activity,
							"",
							0,
							"您的资料已提交\n请耐心等待审核",
							new IDialogCallback() {
								@Override
								public void onBtn1Click() {
									activity.gotoPage(7);
								}
								@Override
								public void onBtn2Click() {
								}
							});
					dialog.show();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					activity.closeProgressDialog();
					// errorResponse is joined as text, so a failure without a JSON body shows the
					// word null.
					CustomToast.makeText(activity, "快递员实名认证资料上传失败："+errorResponse, Toast.LENGTH_LONG).show();
				}
				
			});
		}
	}
	
	// Wires pages 4 and 7: one add button that sends the selected phones, and a list that starts
	// empty under a placeholder header until setLediUserList supplies data.
	private void setPageRegisterAddContact(final int position) {
		FrameLayout fl_banner = (FrameLayout) v.findViewById(R.id.fl_banner);
		fl_banner.setBackgroundResource(activity.isExpress ? R.drawable.b005_bg : R.drawable.a005_bg);
		LinearLayout ll_bottom = (LinearLayout) v.findViewById(R.id.ll_bottom);
		ll_bottom.setWeightSum(1);
		btnPass = (Button) v.findViewById(R.id.btn_pass);
		btnPass.setVisibility(View.GONE);
		btnFinish = (Button) v.findViewById(R.id.btn_finish);
		btnFinish.setBackgroundResource(R.drawable.btn_add);
		btnFinish.setOnClickListener(finishClick);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.button_bottom_single_width),
				LayoutParams.WRAP_CONTENT);
		btnFinish.setLayoutParams(lp);
		userList = (ListView) v.findViewById(R.id.userlist);
		empty = LayoutInflater.from(activity).inflate(R.layout.item_new_friend_empty, null);
		// The placeholder sits as a list header, not as an empty view. setLediUserList removes it
		// once results arrive.
		userList.addHeaderView(empty);
		userAdapter = new UserListAdapter(activity,
				new ArrayList<JsonNode>(), 0);
		userList.setAdapter(userAdapter);
		View imgIntegral = v.findViewById(R.id.img_integral);
		imgIntegral.setVisibility(View.GONE);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Resizes the host's progress view to fill the screen while this page is set up.
		// setUserVisibleHint sets it again whenever a page becomes visible.
		activity.progress2.setLayoutParams(rllp);
	}
	
	// Page 8 only binds the status text and clock icon. showStatus later fills the text.
	private void setPageRegisterExpAudit() {
		
		imgClock = (ImageView) v.findViewById(R.id.clock);
		txtExpAudit= (TextView) v.findViewById(R.id.txt_exp_audit);
	}
	
	// Fills the contact list on pages 4 and 7 when the list is not empty. For each user, the first
	// key in activity.num_name equal to the user's tel supplies the contact_name written into that
	// node.
	public void setLediUserList(ArrayList<JsonNode> datalist) {
		if((getIntArgument(STATE_PAGENUM) == 4 ||getIntArgument(STATE_PAGENUM) == 7) && datalist.size() > 0) {
			for(JsonNode tempjson : datalist) {
				@SuppressWarnings("rawtypes")
				Iterator keys = activity.num_name.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					if (CommonUtil.getStringFieldValue(tempjson, "tel", "").equals(key)) {
						try {
							CommonUtil.setStringFieldValue(tempjson, "contact_name", activity.num_name.getString(key));
							// Stops at the first matching key. A lookup failure also stops the
							// scan for that user, leaving its name unset.
							break;
						} catch (JSONException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			}
			userList.removeHeaderView(empty);
			userAdapter.setData(datalist);
			userAdapter.notifyDataSetChanged();
		}
	}

	// Stores the page index as an argument so it survives recreation.
	public static FragmentRegister newInstance(int position) {
		FragmentRegister f = new FragmentRegister();
		f.setIntArgument(STATE_PAGENUM, position);
		// A retained instance keeps its fields, such as photo paths and the picked address, across
		// configuration changes while the host is rebuilt.
		f.setRetainInstance(true);
		return f;
	}
	
	

	@Override
	public void onStop() {
		super.onStop();
	}

	// Handles every child activity this fragment starts, keyed by request code. Result code 0 is
	// the platform's cancel and -1 is success. 11 and 1101 come from the preview and company
	// screens.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		CommonUtil.debug(TAG, "onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		
		switch (requestCode) {
		case RESULT_FOR_COMPANY:
			CommonUtil.debug(TAG, "onActivityResult outputFileUri = "+outputFileUri+", tempImgPath = "+tempImgPath);
			// The company list answers with 11 and a JSON string extra, and only its name field is
			// copied into the company box.
			if(resultCode == 11 && data != null) {//快递公司列表点击某列返回
				String data_str = data.getStringExtra("data");
				if(data_str != null) {
					JsonNode node;
					try {
						node = CommonUtil.jsonToNode(data_str);
						edtExpName.setText(CommonUtil.getStringFieldValue(node, "name", ""));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case RESULT_FOR_TRUE_PORTRAIT:
			// Cancelling either the camera or the crop step leaves portraitPath unchanged.
			if(resultCode == 0) {
				return;
			}
			if(outputFileUri != null) {
				// First pass, after the camera: the shot is registered with the gallery and a
				// 150×150 square crop is started on the same request code.
				if(photoType == 0) {
					CommonUtil.addMediaToGallery(tempImgPath);
					Intent intent = new Intent();
					 intent.setAction("com.android.camera.action.CROP");
					 intent.setDataAndType(outputFileUri, "image/*");
					 intent.putExtra("crop", "true");
					 intent.putExtra("aspectX", 1);
					 intent.putExtra("aspectY", 1);
					 intent.putExtra("outputX", 150);
					 intent.putExtra("outputY", 150);
					 intent.putExtra("return-data", true);
					 // The switch to 2 must happen before the crop starts, so that the crop's
					 // result takes the save branch and not this one.
					 photoType = 2;//切换类型为裁剪图片
					 startActivityForResult(intent, RESULT_FOR_TRUE_PORTRAIT);
				} else if(photoType == 2 && resultCode == -1){
					Bitmap bmap = data.getParcelableExtra("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					// The cropped bitmap returned in the "data" extra is written as a JPEG at
					// quality 100 to a new picture file. portraitPath is set even if the write
					// fails.
					bmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					File pic = CommonUtil.generatePicturePath();
					try {
		            	FileOutputStream fos = new FileOutputStream(pic);
		                fos.write(baos.toByteArray());
		                fos.flush();
		                fos.close();
		            }catch (Exception e){
		                e.printStackTrace();
		            }
					portraitPath = pic.getPath();
					img_portrait.setImageBitmap(bmap);
				}
			}
			break;
		case 1008:
			if(resultCode == 0) {
				return;
			}
			// Gallery picks return a path directly and skip cropping. The bitmap is decoded at a
			// reduced size only for the preview.
			if(isFromGallery) {
				String single_path = data.getStringExtra("select_only_one_picture");
				 Bitmap bitmap = ImageUtil.getBitmap(single_path, 200, 100);
				avatarPath = single_path;
				userHeader.setImageBitmap(bitmap);
			} else {
				CommonUtil.debug(TAG, "onActivityResult outputFileUri = "+outputFileUri+", tempImgPath = "+tempImgPath);
				if(outputFileUri != null) {
					if(photoType == 0) {
						CommonUtil.addMediaToGallery(tempImgPath);
						Intent intent = new Intent();
						 intent.setAction("com.android.camera.action.CROP");
						 intent.setDataAndType(outputFileUri, "image/*"); //设置要裁剪的图片
						 intent.putExtra("crop", "true");
						 intent.putExtra("aspectX", 1);
						 intent.putExtra("aspectY", 1);
						 intent.putExtra("outputX", 150);
						 intent.putExtra("outputY", 150);
						 intent.putExtra("return-data", true);
						 photoType = 2;//切换类型为裁剪图片
						 startActivityForResult(intent, 1008);
					} else if(resultCode == -1){
						Bitmap bmap = data.getParcelableExtra("data");
						ByteArrayOutputStream baos = new ByteArrayOutputStream();  
						bmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						File pic = CommonUtil.generatePicturePath();
						try {
			            	FileOutputStream fos = new FileOutputStream(pic);
			                fos.write(baos.toByteArray());
			                fos.flush();
			                fos.close();
			            }catch (Exception e){
			                e.printStackTrace();
			            }
						avatarPath = pic.getPath();
						userHeader.setImageBitmap(bmap);
					}
				}
			}
			
			break;
		case 1009:
			// 1101 from the preview means the photo was discarded, so the path is cleared and the
			// empty card icon comes back.
			if(resultCode == 0) {
				return;
			} else if(resultCode == 1101) {
				idFrontPath = "";
				img_id_card_front.setImageDrawable(getResources().getDrawable(R.drawable.register_icon_idcard_positive));
				return;
			}
			
			// The preview returns 11 with a replacement path in "paper_img". Any other non-cancel
			// result is treated as a fresh gallery or camera photo.
			if(resultCode == 11 && data != null) {
				
				idFrontPath = data.getStringExtra("paper_img");
				
				if(!TextUtils.isEmpty(idFrontPath)) {
					img_id_card_front.setImageDrawable(getResources().getDrawable(R.drawable.register_btn_idcard_positive_color));
				}
				
			} else {
			if(isFromGallery) {
				String single_path = data.getStringExtra("select_only_one_picture");
				 Bitmap bitmap = ImageUtil.getBitmap(single_path, 200, 100);
				idFrontPath = single_path;
				img_id_card_front.setImageDrawable(getResources().getDrawable(R.drawable.register_btn_idcard_positive_color));
			} else {
				CommonUtil.debug(TAG, "onActivityResult outputFileUri = "+outputFileUri+", tempImgPath = "+tempImgPath);
				if(outputFileUri != null) {
					// A camera card photo is used uncropped. The file takePhoto created becomes
					// the card path.
					CommonUtil.addMediaToGallery(tempImgPath);
					idFrontPath = tempImgPath;
					img_id_card_front.setImageDrawable(getResources().getDrawable(R.drawable.register_btn_idcard_positive_color));
				}
			}
			}
			break;
		case 1010:
			if(resultCode == 0) {
				return;
			} else if(resultCode == 1101) {
				idBackPath = "";
				img_id_card_back.setImageDrawable(getResources().getDrawable(R.drawable.register_icon_idcard_back));
				return;
			}
			if(resultCode == 11 && data != null) {
				idBackPath = data.getStringExtra("paper_img");
				if(!TextUtils.isEmpty(idBackPath)) {
					img_id_card_back.setImageDrawable(getResources().getDrawable(R.drawable.register_btn_idcard_back_color));
				}
			} else {
			if(isFromGallery) {
				String single_path = data.getStringExtra("select_only_one_picture");
				Bitmap bitmap = ImageUtil.getBitmap(single_path, 200, 100);
				idBackPath = single_path;
				img_id_card_back.setImageDrawable(getResources().getDrawable(R.drawable.register_btn_idcard_back_color));
			} else {
				CommonUtil.debug(TAG, "onActivityResult outputFileUri = "+outputFileUri+", tempImgPath = "+tempImgPath);
				if(outputFileUri != null) {
					CommonUtil.addMediaToGallery(tempImgPath);
					idBackPath = tempImgPath;
					img_id_card_back.setImageDrawable(getResources().getDrawable(R.drawable.register_btn_idcard_back_color));
				}
			}
			}
			break;
		}
	}
	
	// Offers gallery or camera for the given request code. The first button opens the custom
	// picker in mode 4, and the second falls through to takePhoto.
	private void startTakePhoto(final int activityForResult) {
		CommonUtil.debug(TAG, "startTakePhoto activityForResult = " + activityForResult);
		final CustomDialog dialog = new CustomDialog(activity,
				R.string.str_add_photo,
				R.string.str_select_gallery,
				R.string.str_take_photo,
				new IDialogCallback() {
					@Override
					public void onBtn1Click() {
						isFromGallery = true;
						Intent intent = new Intent("com.eltatix.ACTION_PICK");
						intent.putExtra("type", 4);
						startActivityForResult(intent, activityForResult);
						// Set after startActivityForResult returns, which is still before any
						// result can arrive on the main thread.
						photoType = 1;//切换类型为图片选取
					}
					@Override
					public void onBtn2Click() {
						isFromGallery = false;
						takePhoto(activityForResult);

					}
				}
		);
		dialog.show();
	}
	
	// Starts the camera with a fresh output file. Nothing happens if storage is unavailable or no
	// file can be generated, in which case outputFileUri keeps its previous value.
	private void takePhoto(int activityForResult) {
		CommonUtil.debug(TAG, "takePhoto activityForResult = " + activityForResult);
		if(!CommonUtil.isSDExists()) {
			CustomToast.makeText(activity, "sd卡不可用", Toast.LENGTH_SHORT)
				.show();
		} else {
			photoType = 0;//切换类型为拍摄
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = CommonUtil.generatePicturePath();
			if(file != null) {
				outputFileUri = Uri.fromFile(file);
				intent.putExtra( MediaStore.EXTRA_OUTPUT, outputFileUri);
				tempImgPath = file.getAbsolutePath();
				startActivityForResult(intent,
						activityForResult);
			}
			
		}
	}
	
	// Countdown for the verification-code button. The button is disabled by getVerifyCode and
	// re-enabled only when the timer finishes.
	class TimeCount extends CountDownTimer {
		Button checking;
		
		public TimeCount(long millisInFuture, long countDownInterval, Button checking) {
			super(millisInFuture, countDownInterval);
			this.checking = checking;
		}

		@Override
		public void onFinish() {
			checking.setText("");
			checking.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left, rounded down. Example: 59,400 ms remaining shows "59s".
			checking.setText(millisUntilFinished / 1000 + "s");
		}
	}
	
	// Fills page 6 from data the host has already loaded. Name and ID number become read-only, the
	// photos can no longer be tapped, and the stored service area is copied into the shared
	// address fields for the next submit.
	public void showExpressorData() {
		if(getIntArgument(STATE_PAGENUM) == 6) {
			View nd = (View) v.findViewById(R.id.name_divider);
			View ad = (View) v.findViewById(R.id.auth_divider);
			nd.setVisibility(View.GONE);
			ad.setVisibility(View.GONE);
			edtName.setText(AccountUtil.getRealName(activity));
			edtName.setEnabled(false);
			edtIdNumber.setText(CommonUtil.getStringFieldValue(activity.expData, "id_card_num", ""));
			edtIdNumber.setEnabled(false);
			imgExpArrow = (ImageView) v.findViewById(R.id.arrow_right);
			imgExpArrow.setOnClickListener(expCompListener);
			edtIncharge = (TextView) v.findViewById(R.id.txt_incharge_area);
			edtExpName= (EditText) v.findViewById(R.id.edt_exp_company);
			edtExpName.setText(CommonUtil.getStringFieldValue(activity.expData.get("express_company"), "name", ""));
			img_id_card_front.setEnabled(false);
			img_id_card_back.setEnabled(false);
			ImageUtil.setImageUrlAndBorder(img_portrait, AccountUtil.getAvatar(activity), R.drawable.portrait_man, 0);
			// A missing business_domain leaves the address fields as they were.
			JsonNode domain = activity.expData.get("business_domain");
			if(domain != null) {
				province = CommonUtil.getStringFieldValue(domain, "province", "");
				city = CommonUtil.getStringFieldValue(domain, "city", "");
				district = CommonUtil.getStringFieldValue(domain, "district", "");
				detail = CommonUtil.getStringFieldValue(domain, "detail", "");
				edtIncharge.setText(province + city + district);
				edtInchargeDetail.setText(detail);
			} 
		}
	}
	
	// Hides the integral icon and, when the layout has both bars, swaps the normal bottom bar for
	// the authentication bar whose button runs nextListenr. The layout must contain img_integral
	// or this throws.
	public void setBottom() {
		imgIntegral = (ImageView) v.findViewById(R.id.img_integral);
		imgIntegral.setVisibility(View.GONE);
		View bottom1 = v.findViewById(R.id.ll_bottom);
		View bottom2 = v.findViewById(R.id.ll_authenticaiton_bottom);
		 if(bottom1 != null && bottom2 != null) {
			 bottom1.setVisibility(View.GONE);
			 bottom2.setVisibility(View.VISIBLE);
			 final Button next_finish = (Button) bottom2.findViewById(R.id.btn_next_finish);
			 int position = getIntArgument(STATE_PAGENUM);
			 // Pages 3 and 6 are the last step of this path, so their button is relabelled finish.
			 if(position== 6 || position == 3) {
				 next_finish.setText(R.string.btn_finish);
			 }
			 next_finish.setOnClickListener(nextListenr);
		 }
	}
	
	// Routes the authentication bar's button: pages 2 and 3 stage data on the host, page 6 sends
	// courier auth. Other pages do nothing.
	private OnClickListener nextListenr = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int page = getIntArgument(STATE_PAGENUM);
			switch(page) {
			case 2:
			case 3:
				getCurrentInfo();
				break;
			case 6:
				expAuthentication();
				break;
			}
		}
	};
	
	// Saves page 2 or 3 data onto the host instead of sending it. Page 2 moves on to page 3, and
	// page 3 asks the host to save everything. Unlike authID, page 3 here does not require a
	// portrait.
	private void getCurrentInfo() {
		switch(getIntArgument(STATE_PAGENUM)) {
		case 2:
			activity.realName = edtName.getText().toString();
			detail = edtDetail.getText().toString();
			if(TextUtils.isEmpty(activity.realName) || TextUtils.isEmpty(province) || TextUtils.isEmpty(city) || TextUtils.isEmpty(detail)) {
				showIdAuthError();
			} else {
				// These labels are compared the other way round from authAccount. Any text other
				// than the compared label, including an empty field, maps to 1 here.
				activity.gender = (txtGender.getText().toString().equals("女士") ? 0 : 1);
				activity.addrType = (txtType.getText().toString().equals("家庭地址") ? 0 : 1);
				activity.addrProv = province;
				activity.addrCity = city;
				activity.addrDist = district;
				activity.addrDetl = detail;
				activity.gotoPage(3);
			}
			break;
		case 3:
			activity.idNum= edtIdNumber.getText().toString();
			if(TextUtils.isEmpty(activity.idNum) || TextUtils.isEmpty(idFrontPath) 
					|| TextUtils.isEmpty(idBackPath)) {
				showIdAuthError();
			} else {
				activity.idFront = idFrontPath;
				activity.idBack = idBackPath;
				activity.saveLediAuth();
			}
			break;
		}
		
	}
	
	private void showIdAuthError() {
		new CustomToast(activity, "请正确填写认证信息", Toast.LENGTH_SHORT);
	}
	
	// Sends only the company and service area for courier authentication. Unlike
	// realExpressorAuth, all four area parts must be non-empty.
	private void expAuthentication() {
		String expComp = edtExpName.getText().toString();
		detail = edtInchargeDetail.getText().toString();
		if(TextUtils.isEmpty(expComp) || TextUtils.isEmpty(province) 
				|| TextUtils.isEmpty(city) ||  TextUtils.isEmpty(district) || TextUtils.isEmpty(detail)) {
			new CustomToast(activity, "请正确填写您的快递公司与常驻区域", Toast.LENGTH_SHORT);
		} else {
			JSONObject data = new JSONObject();
			JSONObject mine_contact = new JSONObject();
			try {
				data.put("auth_token", Consts.CURRENT_USER_TOKEN);
				data.put("express_company_name", expComp);
				mine_contact.put("province", province);
				mine_contact.put("city", city);
				mine_contact.put("district", district);
				mine_contact.put("detail", detail);
				data.put("business_domain", mine_contact);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			activity.addJsonRequest(2, "https://api.courier-app.example/accounts/courier_auth", data, 111);
		} 
	}
	
	// Opens a three-column date picker. Years run from 57 before the current year up to the
	// current year, 58 entries in all. Months and days come from the Consts tables.
	private void setDatePopupViewData(final TextView tv) {
		final ArrayList<String> data1 = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		Date date = new Date();
		String y = sdf.format(date);
		int year = Integer.parseInt(y);
		for(int i=year - 57 ; i<=year;i++) {
			data1.add(String.valueOf(i));
		}
		SimpleDateFormat sdf1 = new SimpleDateFormat("MM");
		String m = sdf1.format(date);
		final ArrayList<String> data2 = new ArrayList<String>();
		// Start from the middle entry and move to the entry matching today's month. The same is
		// done for the day below.
		int i1 = (Consts.date_month.length)/2;
		for(int i=0;i<Consts.date_month.length;i++) {
			if(Consts.date_month[i].equals(m)) {
				i1 = i;
			}
			data2.add(Consts.date_month[i]);
		}
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd");
		String d = sdf2.format(date);
		final ArrayList<String> data3 = new ArrayList<String>();
		int i2 = Consts.date_day.length/2;
		for(int i=0;i<Consts.date_day.length;i++) {
			if(Consts.date_day[i].equals(d)) {
				i2 = i;
			}
			data3.add(Consts.date_day[i]);
		}
		dialogPicker3 = new CustomDialogPicker3(activity, data1, data2, data3,
				new IDialogCallback() {
					
					@Override
					public void onBtn1Click() {
						
					}
					
					@Override
					public void onBtn2Click() {
						setCurrentPicker(tv);
					}
		});
		
		if (!dialogPicker3.isShowing()) {
			dialogPicker3.show();
		}
	}
	
	// Reads the picked date, stores the birth numbers, and shows the date with dots along with its
	// constellation icon. The fixed substrings expect yyyy-MM-dd: "1990-05-17" yields 1990, 5 and
	// 17, then displays "1990.05.17".
	private void setCurrentPicker(TextView tv) {
		String date = dialogPicker3.getCurrentPick();
		birth_year = Integer.parseInt(date.substring(0, 4));
		birth_month = Integer.parseInt(date.substring(5, 7));
		birth_day = Integer.parseInt(date.substring(8));
		date = date.replace('-', '.');
		int index = CommonUtil.getConstellation(date);
		// The constellation value is used as a character offset for a two-character name here and,
		// halved, as the icon position, so it has to land on the start of a name.
		constellation = "魔羯水瓶双鱼牡羊金牛双子巨蟹狮子处女天秤天蝎射手魔羯".substring(index, index+2);
		tv.setText(date);
		imgConstellation.setImageResource(Consts.constellation_data[index/2]);
		imgConstellation.setEnabled(true);
	}
	
	// Shared picker for gender and address type. Confirming copies the selected text into tv, and
	// cancelling leaves it unchanged.
	private void setPickerViewData(final TextView tv, int[] data) {
		dialogPicker = new CustomDialogPicker(activity, data,
				new IDialogCallback() {
					
					@Override
					public void onBtn1Click() {
						
					}
					
					@Override
					public void onBtn2Click() {
						setCurrentPickerGender(tv);
					}
		});
		
		if (!dialogPicker.isShowing()) {
			dialogPicker.show();
		}
	}
	
	private void setCurrentPickerGender(TextView tv) {
		String str = dialogPicker.getCurrentPick();
		tv.setText(str);
	}
	
	// Expects "province-city-district" and splits on the first two hyphens: "A-B-C" gives A, B and
	// C, and everything after the second hyphen is the district. With fewer than two hyphens,
	// substring throws.
	public void setAddrData(String addr) {
		int position = getIntArgument(STATE_PAGENUM);
		int index = addr.indexOf("-");
		province = addr.substring(0, index);
		String temp = addr.substring(index+1);
		index = temp.indexOf("-");
		city = temp.substring(0, index);
		district= temp.substring(index+1);
		// Rebuilds addr only once a detail exists, which mirrors the detail watcher on page 2.
		if(!TextUtils.isEmpty(detail)) {
			this.addr = province + city + district + detail;
		}
		// Writes the result to whichever field the current page shows: the city on page 2 or the
		// service area on page 6.
		if(position == 2) {
			txtCity.setText(province + city + district);
		} else if(position == 6) {
			edtIncharge.setText(province + city + district);
		}
	}
	
	// Sends every selected phone in one batch request. Nothing is sent when the host has no
	// selection list, but an empty list still sends an empty array.
	private void addContacts() {
		if(activity.selTels != null) {
			JSONArray array = new JSONArray();
			for (String tel : activity.selTels) {
				array.put(tel);
			}
			JSONObject add = new JSONObject();
			try {
				add.put("auth_token", Consts.CURRENT_USER_TOKEN);
				add.put("tels", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			activity.addJsonRequest(2, "https://api.courier-app.example/friends/batch_add?",
					add, 106);
		}
	}
	
	// Stores the typed company name locally. This only applies on page 6, where the company box
	// exists.
	public void saveExpAuthInfo() {
		if(getIntArgument(STATE_PAGENUM) == 6) {
			String expComp = edtExpName.getText().toString();
			AccountUtil.saveCompany(activity, expComp);
		}
	}
	
	// Only status 3 changes the view. It colours characters 25 to 28 of the message and makes the
	// text open page 5 so the courier can redo the profile.
	public void showStatus(int examination) {
		if(examination == 3) {//审核不通过
			String str = getString(R.string.register_exp_audit_error);
			SpannableStringBuilder style=new SpannableStringBuilder(str);
			// The message resource must be at least 29 characters long, or setSpan throws.
			style.setSpan(new ForegroundColorSpan(Color.rgb(0, 255, 120)),25,29,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			txtExpAudit.setText(style);
			txtExpAudit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.gotoPage(5);
				}
			});
		}
	}
	
	// Runs when the pager changes page, which can happen before onActivityCreated. The null check
	// skips that early call. On a visible page it refreshes some data and resizes the host's
	// progress view.
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (activity == null) {
            return;
        }
        if (isVisibleToUser) {
        	RelativeLayout.LayoutParams lp;
        	int page = getIntArgument(STATE_PAGENUM);
        	if(page == 3) {
        		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        	} else if (page == 6) {
        		// Pages 1, 5, 6 and all unlisted pages use half the screen width. Pages 3, 4 and 7
        		// fill the screen.
        		lp = new RelativeLayout.LayoutParams(activity.getScreenWidthDP()/2, LayoutParams.MATCH_PARENT);
        		String url = AccountUtil.getAvatar(activity);
        		if(!TextUtils.isEmpty(url)) {
        			ImageUtil.setImageUrlAndBorder(img_portrait, url, R.drawable.portrait_man, 0);
        		}
        	} else if(page == 1 || page == 5) {
        		 String username = AccountUtil.getUsername(activity);
                 if(!TextUtils.isEmpty(username)) {
                 	edtLediId.setText(username);
                 }
                 lp = new RelativeLayout.LayoutParams(activity.getScreenWidthDP()/2, LayoutParams.MATCH_PARENT);
        	} else if(page == 8) {
        		activity.resetTitle();
        		return;
        	} else if(page == 4 || page == 7) {
        		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        	} else{
        		lp = new RelativeLayout.LayoutParams(activity.getScreenWidthDP()/2, LayoutParams.MATCH_PARENT);
        	}
        	activity.progress2.setLayoutParams(lp);
             
           
        }
    }
}
