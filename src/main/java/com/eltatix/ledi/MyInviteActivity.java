/*
 * Manages invitation codes. On start it requests the user's remaining code count and invite
 * history, and fills the phone field from intent extras when they are present. The user can pick a
 * contact, then send a code by SMS or WeChat. Each send first asks the server for a code through
 * addRequest, tagged SEND_INVITE_CODE_TO_SMS or SEND_INVITE_CODE_TO_WX. parseJsonResponse updates
 * the count from any reply that carries one and, by flag, hands the code to the SMS composer or to
 * WeChat, or otherwise appends invite_codes entries to the history list. The number and contact_id
 * fields carry the chosen recipient from the click to the request and its reply.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.eltatix.ledi.adapter.InviteHistoryAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

@SuppressLint("InflateParams")
/**
 * 邀请码界面<br>
 * 获取当前可用邀请码,展示邀请列表,发送邀请码
 */
public class MyInviteActivity extends BaseTitleActivity implements
        View.OnClickListener {
    private InviteHistoryAdapter adapter;
    /**
     * Backs the history list through adapter; entries are only appended and never cleared, so each
     * list reply adds to what is already shown.
     */
    private ArrayList<JsonNode> dataList = new ArrayList<JsonNode>();
    /**
     * Shows the remaining count with at least two digits; its text 00 is what blocks SMS sends.
     */
    private TextView count;
    private EditText edt_mobile;
    /**
     * Created on the first WeChat send and reused afterwards.
     */
    public IWXAPI api;
    /**
     * Sent as contact_id with SMS requests whenever it is non-negative: 0 by default, otherwise
     * the intent's value (-1 when the extras lack it); the contact picker does not change it.
     */
    private int contact_id = 0;
    /**
     * Once set, either by the intent, the contact picker or a send, it is reused until the text
     * field no longer shows it.
     */
    private String number = "";

    /**
     * Flags that route a send_code reply in parseJsonResponse to SMS or to WeChat.
     */
    private final int SEND_INVITE_CODE_TO_SMS = 10;
    private final int SEND_INVITE_CODE_TO_WX = 20;

    @Override
    protected boolean restoreState(Bundle savedInstanceState) {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_invite;
    }

    @Override
    protected int getTitleStrId() {
        return R.string.str_my_invite;
    }

    @Override
    protected int getTitleLayout() {
        return R.layout.activity_title_detail;
    }

    /** 初始化 **/
    @Override
    protected void initContent() {
        final RelativeLayout rl_bg = (RelativeLayout) findViewById(R.id.rl_bg);
        ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);

        ListView listView = (ListView) findViewById(R.id.lst_invite_history);
        // A transparent selector hides the press highlight on rows.
        listView.getSelector().setAlpha(0);
        // The header is added before setAdapter, so it appears above the history rows.
        View header = getLayoutInflater().inflate(R.layout.activity_my_invite_header, null);
        listView.addHeaderView(header);

        this.adapter = new InviteHistoryAdapter(this, 0, this.dataList);
        listView.setAdapter(this.adapter);

        ImageUtil.setBackground(this, listView, R.drawable.me_setting_list_bg);

        //显示当前可用邀请码数量
        this.count = (TextView) findViewById(R.id.txt_value);
        this.count.setOnClickListener(this);
        this.edt_mobile = (EditText) findViewById(R.id.edt_mobile);


        // 获取邀请码
        this.nameValuePair.clear();
        String url = "https://api.courier-app.example/invite_codes?"
                + this.getNVPString(this.nameValuePair);
        // Issued without a send flag; its reply fills the count and the history list.
        this.addRequestGet(url);
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            this.contact_id = intent.getIntExtra("contact_id", -1);
            this.number = intent.getStringExtra("number");
            String name = intent.getStringExtra("name");
            // The name comes first and the number is greyed; e.g. name Ann and number 555 give Ann
            // 555, with the span running from index 4 (the second space) to 8.
            String strs = name + "  " + this.number;
            SpannableStringBuilder style = new SpannableStringBuilder(strs);
            style.setSpan(
                    new ForegroundColorSpan(
                            Color.rgb(0x99, 0x99, 0x99)),
                    name.length() + 1, strs.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.edt_mobile.setText(style);
        }
    }

    @Override
    protected void setCmdButtons() {
        super.setCmdButtons();
        Button btn = (Button) this.findViewById(R.id.btn_contact);
        btn.setOnClickListener(this);
        ImageView btnImage =(ImageView ) this.findViewById(R.id.btn_send);
        btnImage.setOnClickListener(this);
        ImageView btnImage1 = (ImageView ) this.findViewById(R.id.btn_send_wx);
        btnImage1.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.txt_value:
                CustomDialogPrompt dialog = new CustomDialogPrompt(this, "", 0,
                        "为创造真实可信的物品交友社区，乐递采用邀请码注册制度。您每日的邀请码数量会受到上一日成功激活数的影响。每成功激活1个邀请码将获得50积分的奖励。");
                dialog.show();
                break;
            case R.id.btn_contact:
                startSelectContact();
                break;
            case R.id.btn_send:
                // The two-digit formatting in parseJsonResponse makes a count of zero read 00.
                if (this.count.getText().toString().equals("00")) {
                    CustomToast.makeText(this, "您今天的邀请码已经发完了,请明天再来吧", Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                CommonUtil.debug(TAG, "btn_send click number = " + this.number
                        + ", contact_id = " + this.contact_id);
                // The typed text is used when no number is set or the field no longer shows the
                // current number.
                String typed = this.edt_mobile.getText().toString().trim();
                // Keeps number if the field equals it or ends with two spaces plus it, as the name
                // display does; e.g. field Ann  555 with number 555 keeps 555, but after an edit
                // to 556 the whole typed text replaces it.
                if (TextUtils.isEmpty(this.number)
                        || (!typed.equals(this.number) && !typed.endsWith("  " + this.number))) {
                    this.number = typed;
                }
                getInviteCode(id);
                break;
            case R.id.btn_send_wx:
                CommonUtil.debug(TAG, "btn_send click number = " + this.number
                        + ", contact_id = " + this.contact_id);
                // The WeChat path fills number only when it is empty, and its request sends only
                // code_type.
                if (TextUtils.isEmpty(this.number)) {
                    this.number = this.edt_mobile.getText().toString().trim();
                }
                getInviteCode(id);

                break;
        }
    }

    private void getInviteCode(int id) {
        CommonUtil.debug(TAG, "getInviteCode id = " + id);
        this.nameValuePair.clear();
        // The SMS request carries contact_id (when non-negative), tel and code_type 0.
        if (id == R.id.btn_send) {
            if (this.contact_id >= 0) {
                this.nameValuePair.add(new BasicNameValuePair(
                        "contact_id", String.valueOf(contact_id)));
            }
            this.nameValuePair.add(new BasicNameValuePair(
                    "tel", number));
            this.nameValuePair.add(new BasicNameValuePair(
                    "code_type", "0"));

            String url = "https://api.courier-app.example/invite_codes/send_code?"
                    + this.getNVPString(this.nameValuePair);
            this.addRequest(2, url,
                    SEND_INVITE_CODE_TO_SMS);
        } else if (id == R.id.btn_send_wx) {
            // Registration with WeChat runs on every send, and the install check comes before the
            // request, so no code is requested when WeChat is missing.
            if(api == null){
                api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            }
            api.registerApp("YOUR_WECHAT_APP_ID");
            if(!api.isWXAppInstalled()){
                CustomToast.makeText(this, "本手机没装微信，请先安装微信。", Toast.LENGTH_SHORT).show();
                return;
            }
            this.nameValuePair.add(new BasicNameValuePair(
                    "code_type", "2"));

            String url = "https://api.courier-app.example/invite_codes/send_code?"
                    + this.getNVPString(this.nameValuePair);
            this.addRequest(2, url,
                    SEND_INVITE_CODE_TO_WX);
        }

    }

    private void sendSmsTo(String number, String message) {
        // An smsto URI with an sms_body extra opens the SMS composer with the code prefilled; the
        // user still has to send it.
        Uri uri = Uri.parse("smsto:" + number);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        sendIntent.putExtra("sms_body", message);
        startActivity(sendIntent);
    }

    private void sendWXMsgTo(String text) {
        CommonUtil.debug(TAG, "sendWXMsgTo text = " + text);
        // An empty code sends nothing, so a reply without a code produces no WeChat message.
        if (!TextUtils.isEmpty(text)) {
            WXTextObject textObj = new WXTextObject();
            textObj.text = text;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = text;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("text");
            req.message = msg;
            MyInviteActivity.this.api.sendReq(req);
        }
    }

    private String buildTransaction(final String type) {
        // The transaction id is the type followed by the current millisecond value; a null type
        // yields the milliseconds alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    private final int ACTION_CONTACT_PICK = 41;

    /**
     * 打开通讯录选择联系人
     */
    private void startSelectContact() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, ACTION_CONTACT_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 从通讯录选择使用
            case ACTION_CONTACT_PICK:
                // Cancelled picks and null results leave the field and number as they are.
                if (resultCode != RESULT_OK)
                    return;// 判断不是从通讯录选择设置返回的
                if (data == null)
                    return;
                Uri contactData = data.getData();
                Cursor c = getContentResolver().query(contactData, null, null, null, null);
                if (c.moveToFirst()) {
                    String name = c
                            .getString(c
                                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String hasPhone = c
                            .getString(c
                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    String contactId = c
                            .getString(c
                                    .getColumnIndex(ContactsContract.Contacts._ID));
                    // HAS_PHONE_NUMBER holds 1 for contacts with a number; anything else counts as
                    // none and leaves number unchanged.
                    if (hasPhone.equalsIgnoreCase("1")) {
                        hasPhone = "true";
                    } else {
                        hasPhone = "false";
                    }
                    if (Boolean.parseBoolean(hasPhone)) {
                        // Phone rows are filtered by the picked contact's _ID; only the first row
                        // is used because of the break, with spaces stripped, e.g. 555 123 becomes
                        // 555123.
                        Cursor phones = getContentResolver()
                                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                + " = " + contactId, null, null);
                        while (phones.moveToNext()) {
                            String phoneNumber = phones
                                    .getString(phones
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            MyInviteActivity.this.number = phoneNumber.replace(
                                    " ", "");
                            
                            // Uses the same grey-number display as the intent path, which lets the
                            // send check recognise the field as still showing number.
                            String strs = name + "  " + this.number;
                            SpannableStringBuilder style = new SpannableStringBuilder(strs);
                            style.setSpan(
                                    new ForegroundColorSpan(
                                            Color.rgb(0x99, 0x99, 0x99)),
                                    name.length() + 1, strs.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            this.edt_mobile.setText(style);
                            break;
                        }
                        phones.close();
                    }

                    c.close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void parseJsonResponse(JsonNode response, int flag) {
        super.parseJsonResponse(response);
        JsonNode data = this.getJsonData(response);
        if (data != null) {
            int availableCount = CommonUtil.getIntFieldValue(data,
                    "available_count", -1);
            // Any reply carrying available_count updates the count; values below 10 get a leading
            // zero, e.g. 3 becomes 03, while 12 stays 12.
            if (availableCount >= 0) {
                CommonUtil.debug(TAG, "availableCount = " + availableCount);
                this.count
                        .setText((availableCount < 10) ? ("0" + String
                                .valueOf(availableCount)) : String
                                .valueOf(availableCount));
            }
            // SMS needs a non-empty code and goes to number as it was set at click time.
            if (flag == this.SEND_INVITE_CODE_TO_SMS) {
                String code = CommonUtil.getStringFieldValue(data, "code", "");
                if (!TextUtils.isEmpty(code))
                    sendSmsTo(this.number, code);
            } else if (flag == this.SEND_INVITE_CODE_TO_WX) {
                String code = CommonUtil.getStringFieldValue(data, "code", "");
                sendWXMsgTo(code);

            } else {
                JsonNode codes = response.get("codes");
                CommonUtil.debug(TAG, "codes = " + codes);

                if (codes != null) {
                    CommonUtil
                            .debug(TAG, "codes.isArray() = " + codes.isArray());
                    if (codes.isArray()) {
                        ArrayList<String> codesList = new ArrayList<String>();
                        for (JsonNode code : codes) {
                            codesList.add(code.toString());
                            CommonUtil.debug(TAG, "code = " + code
                                    + ", codeString = " + code.toString());
                        }
                    }
                }

                // History entries are appended one by one from data.invite_codes, and the adapter
                // is refreshed once at the end.
                JsonNode inviteCodes = data.get("invite_codes");
                if (inviteCodes != null && inviteCodes.isArray()) {
                    int size = inviteCodes.size();
                    for (int i = 0; i < size; i++) {
                        JsonNode list = inviteCodes.get(i);
                        this.dataList.add(list);
                    }
                    this.adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
