/*
 * Lets the user edit nickname, motto and birthday, each prefilled from AccountUtil when
 * initContent runs. Tapping the birthday opens a year/month/day picker. Confirming it stores the
 * date in intYear/intMonth/intDay and derives the constellation name and icon. The ll_2 button
 * (save) builds a JSON body and posts it with request id SAVE_NEW_BASIC. The nickname and motto
 * are included only when they differ from the stored values, and the birthday fields only once a
 * date has been picked. On an ok status, parseJsonResponse writes the sent fields back into
 * AccountUtil and finishes. The ll_1 button (abandon) finishes without saving.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialogPicker3;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ModifyBasicInfoActivity extends BaseTitleActivity {
	private EditText edtNickname, edtMotto;
	private TextView txtBirthday;
	private ImageView imgConstellation;
	private CustomDialogPicker3 dialogPicker3;
	private String strConstellation;
	/**
	 * -1 means no date was picked on this screen. setCurrentPicker sets all three together, so
	 * saveNewInfo and parseJsonResponse check intYear alone.
	 */
	private int intYear = -1, intMonth = -1, intDay = -1;
	/**
	 * Holds the body sent by saveNewInfo. parseJsonResponse reads it back to learn which fields to
	 * persist, so it has to stay the same object until the response arrives.
	 */
	private JSONObject obj;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_birthday_value: 
			setDatePopupViewData((TextView)v);	
			break;
		case R.id.ll_1:
			finish();
			break;
		case R.id.ll_2: 			
			saveNewInfo();
			break;
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_modify_basic_info;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_basic_info;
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
		LinearLayout rl_bg = (LinearLayout) findViewById(R.id.rl_bg);
		ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);
		View paper = findViewById(R.id.paper);
		ImageUtil.setBackground(this, paper, R.drawable.me_setting_list_bg);
		setBottomButton(R.string.btn_abandon, R.string.btn_save, R.drawable.express_new_tabbottom_icon_abandon,  R.drawable.express_new_tabbottom_icon_finish);		
		edtNickname = (EditText)findViewById(R.id.edt_nickname);
		String name = AccountUtil.getNickname(this);
		// TextUtils.isEmpty also catches null, so setSelection below always gets a valid length.
		if(TextUtils.isEmpty(name)){
			name = "";
		}
		edtNickname.setText(name);  
		edtNickname.setSelection(name.length());
		edtMotto = (EditText)findViewById(R.id.edt_motto);
		String bio = AccountUtil.getBio(this);
		if(TextUtils.isEmpty(bio)){
			bio = "";
		}	
		edtMotto.setText(bio);		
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
                // Caps the motto at 30 characters. For example, pasting 35 characters keeps the
                // first 30 and shows a toast.
                if (s.toString().length() > 30) {
                	new CustomToast(ModifyBasicInfoActivity.this, R.string.regi_msg_motto, Toast.LENGTH_SHORT);
                	// The listener is detached around setText so the truncation does not re-enter
                	// afterTextChanged, then reattached for later edits.
                	edtMotto.removeTextChangedListener(this);
                    edtMotto.setText(s.toString().substring(0, 30));
                    edtMotto.setSelection(edtMotto.getText().length());
                    edtMotto.addTextChangedListener(this);
                }
            }
        });
		txtBirthday = (TextView)findViewById(R.id.txt_birthday_value);	
		txtBirthday.setOnClickListener(this);
		imgConstellation = (ImageView)findViewById(R.id.img_constellation);	
		int year = AccountUtil.getBirthYear(this);
		int month = AccountUtil.getBirthMonth(this);
		int day = AccountUtil.getBirthDay(this);	
		// A zero in any part counts as no stored birthday. Today's date is then used only as a
		// hint, and the icon is left unselected.
		if(year != 0 && month != 0 && day != 0){			
			String strMonth = String.valueOf(month);
			// Month and day are zero-padded to two digits. For example, 1990/3/7 shows as
			// "1990.03.07" and is passed to getConstellation as "1990-03-07".
			if(strMonth.length() == 1){
				strMonth = "0" + strMonth;
			}
			String strDay = String.valueOf(day);
			if(strDay.length() == 1){
				strDay = "0" + strDay;				
			}				
			txtBirthday.setText(year + "." + strMonth + "." + strDay);	
			int index = CommonUtil.getConstellation(year + "-" + strMonth + "-" + strDay);				
			// The same index is used in setCurrentPicker as a character offset into two-character
			// names, so dividing it by two gives the sign's position in the icon array.
			imgConstellation.setImageResource(Consts.constellation_data_big[index/2]);
			imgConstellation.setSelected(true);
		}else{			
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd");
            Date curDate = new Date(System.currentTimeMillis());
            String str = formatter.format(curDate); 
            int index = CommonUtil.getConstellation(str);			           
            txtBirthday.setHint(str);
            imgConstellation.setImageResource(Consts.constellation_data_big[index/2]);
            imgConstellation.setSelected(false);
		}		
	}
	
	private void saveNewInfo(){
		String newNickname = edtNickname.getText().toString();
		// An empty nickname blocks saving with a toast, and no request is sent.
		if (TextUtils.isEmpty(newNickname)) {
			new CustomToast(this, "昵称不能为空", Toast.LENGTH_SHORT);
		} else {
			obj = new JSONObject();
			try {
				if (!newNickname.equals(AccountUtil.getNickname(this))){
					obj.put("nickname", newNickname);					
				}
				// Once a date is picked, the three birthday fields and the constellation name are
				// always sent together, even if they equal the stored values.
				if(intYear != -1){
					obj.put("birth_year", intYear);	
					obj.put("birth_month", intMonth);
					obj.put("birth_day", intDay);
					obj.put("constellation", strConstellation);
				}
				String newMotto = edtMotto.getText().toString();
				if (!newMotto.equals(AccountUtil.getBio(this))) {
					obj.put("bio", newMotto);
				}					
				// If nothing changed, the screen simply closes. auth_token is added only after
				// this check, so it never counts as a change.
				if (obj.length() > 0) {
					obj.put("auth_token", Consts.CURRENT_USER_TOKEN);
					addJsonRequest(2,
							"https://api.ledi.example/accounts/alert_basic_info", obj, SAVE_NEW_BASIC);
				} else {
					finish();
				}
			} catch (JSONException e) {			
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Passed to addJsonRequest and returned as position in parseJsonResponse. It is also used as
	 * the activity result code.
	 */
	private final int SAVE_NEW_BASIC = 11;
	@Override
	protected void parseJsonResponse(JSONObject node, int position) {
		super.parseJsonResponse(node, position);
		// A non-ok status shows the server's message and keeps the screen open. A response without
		// status is ignored.
		if (node.has("status")) {
			try {
				if (!node.getString("status").equals("ok")) {
					new CustomToast(this, node.getString("message"), Toast.LENGTH_SHORT);
					return;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			switch (position) {
			case SAVE_NEW_BASIC:
				try {					
					// Only fields present in obj are persisted, so unchanged values are left
					// untouched. The constellation name is sent but not saved locally.
					if (obj.has("nickname")) {
						AccountUtil.saveNickname(this, obj.getString("nickname"));
					}
					if(obj.has("bio")){
						AccountUtil.saveBio(this, obj.getString("bio"));						
					}
					if(intYear != -1){
						AccountUtil.saveBirthYear(this, intYear);
						AccountUtil.saveBirthMonth(this, intMonth);
						AccountUtil.saveBirthDay(this, intDay);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				setResult(SAVE_NEW_BASIC);
				finish();
				break;
			}
		}
	}
		
	private void setDatePopupViewData(final TextView tv) {
        ArrayList<String> data1 = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        Date date = new Date();
        String y = sdf.format(date);
        int year = Integer.parseInt(y);
        // The year column runs from 65 years ago up to the current year. For example, a current
        // year Y gives Y-65 through Y, 66 entries.
        for(int i=year-65; i<=year; i++) {
            data1.add(String.valueOf(i));
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat("MM");
        String m = sdf1.format(date);
        ArrayList<String> data2 = new ArrayList<String>();
        int midMonth = Consts.date_month.length/2;
        // The month and day columns copy Consts.date_month and Consts.date_day in order.
        for(int i = 0; i< Consts.date_month.length; i++) {
            if(Consts.date_month[i].equals(m))
            {   
            }
            data2.add(Consts.date_month[i]);
        }

        SimpleDateFormat sdf2 = new SimpleDateFormat("dd");
        String d = sdf2.format(date);
        ArrayList<String> data3 = new ArrayList<String>();
        int midDay = Consts.date_day.length/2;
        for(int i = 0; i< Consts.date_day.length; i++) {
            if(Consts.date_day[i].equals(d)) {                   
            }
            data3.add(Consts.date_day[i]);
        }
        dialogPicker3 = new CustomDialogPicker3(this, data1, data2, data3,
                new IDialogCallback() {
        	
                    @Override
                    public void onBtn1Click() {
                    }

                    @Override
                    public void onBtn2Click() {
                        setCurrentPicker(tv);
                    }
                });
        if(!dialogPicker3.isShowing()) {
        	dialogPicker3.show();
        }
	}
		
	private void setCurrentPicker(TextView tv){
		String date = dialogPicker3.getCurrentPick();
		// Parses the pick by fixed positions, expecting a four-digit year and a two-digit month.
		// For example, "1990-03-07" gives 1990, 3 and 7. substring(8) takes everything left for
		// the day.
		intYear = Integer.parseInt(date.substring(0, 4));
		intMonth = Integer.parseInt(date.substring(5, 7));
		intDay = Integer.parseInt(date.substring(8));
		// Dashes become dots both for display and for the getConstellation call below.
		date = date.replace('-', '.');
		int index = CommonUtil.getConstellation(date);		
		// two-character constellation names, picked by the index from getConstellation
		strConstellation = "魔羯水瓶双鱼牡羊金牛双子巨蟹狮子处女天秤天蝎射手魔羯".substring(index, index+2);
		tv.setText(date);
		// Uses the constellation_data array, whereas initContent picks from
		// constellation_data_big.
		imgConstellation.setImageResource(Consts.constellation_data[index/2]);					
		imgConstellation.setSelected(true);
	}


}
