/*
 * Runs a purchase form for one goods item. It reads the goods id from the launching intent,
 * fetches the item and its sender over the network, and fills the sender and goods panels from the
 * reply. The receiver block is prefilled from the stored account and can be replaced by picking
 * from contacts or from the user's own express info, whose results come back through
 * onActivityResult. Submitting checks the receiver fields, builds a JSON order and posts it; the
 * JSON reply opens a payment screen and closes this one. The region name fields inherited from the
 * base class are shared state: address fill-ins, the city picker and the clear button write them,
 * and saving an order or a contact reads them.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomDialog;
import com.eltatix.view.CustomDialogPicker;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.expandable.ExpandableLayout;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks from views registered with this activity as listener land in the single onClick switch
 * below. Network replies arrive in the two parseJsonResponse overloads, which tell requests apart
 * by their type code.
 */
public class MallNewOrderActivity extends BaseTitleActivity {
    private Button receiver_contact, receiver_me, clean, save_contact;
    private EditText receiver_name, tel_number, receiver_addr_detl,
    receiver_addr_comp, receiver_addr_zipcode, goods_quantity;
    private TextView receiver_gender, tel_type, addr_type, receiver_addr_city, button_sub, goods_name, goods_weight,
        goods_size, sender_addr_detail, sender_addr_zipcode, sender_addr_comp, sender_addr_city, ledi_name;
    private ImageView arrow1, arrow2, arrow3, minus, plus, goods_pic, ledi_map;
    private LinearLayout tel_layout;
    private GlideCircleImageView ledi_logo;
    /**
     * Raw address node of the sender, kept so the map button can pass it on. It stays null until
     * the goods reply arrives, and map clicks are ignored until then.
     */
    private JsonNode  sender_addr_node;
    private JSONObject sender_info, sender_addr;
    private CustomDialogPicker dialogPicker;
    /**
     * Stock count from the goods reply. It caps the quantity field in both the text watcher and
     * the plus button, and it is 0 until the reply is parsed.
     */
    private int goods_total_quantity;
    /**
     * Goods id from the launching intent, sent with both the fetch and the order; it is -1 when
     * the intent carries no id.
     */
    private int goods_id = -1;
    /**
     * Request type codes passed with each request and handed back to parseJsonResponse to tell
     * replies apart.
     */
    private final int TYPE_GET_ADDR = 0, TYPE_SUBMIT_ORDER = 1;
    /**
     * Request code for the contacts picker, matched in onActivityResult; the express info screen
     * uses the literal 215 instead.
     */
    private final int RESULT_GET_CONTACT = 10;
    /**
     * Choices from the save dialog. They pick both the target screen and the rule for what counts
     * as enough data to save.
     */
    private final int TYPE_SAVE_NEW_CONTACT = 201, TYPE_SAVE_OLD_CONTACT = 202;

    @Override
    protected int getLayoutResId() {

        return R.layout.activity_mall_new_order;
    }

    @Override
    protected int getTitleLayout() {

        return R.layout.activity_title_detail;
    }

    @Override
    protected int getTitleStrId() {

        return R.string.submit_orders;
    }

    /**
     * Binds views and listeners, then queues the goods fetch and prefills the receiver from
     * account data.
     */
    @Override
    protected void initContent() {
        receiver_me = (Button)findViewById(R.id.me);
        receiver_me.setOnClickListener(this);
        receiver_contact = (Button)findViewById(R.id.search_in_contacts);
        receiver_contact.setOnClickListener(this);

        receiver_name = (EditText)findViewById(R.id.receiver_name);

        tel_number = (EditText)findViewById(R.id.receiver_tel);

        receiver_addr_detl = (EditText)findViewById(R.id.receiver_addr_detail);
        receiver_addr_comp = (EditText)findViewById(R.id.receiver_comp);
        receiver_addr_zipcode = (EditText)findViewById(R.id.receiver_zipcode);

        clean = (Button)findViewById(R.id.clean_info);
        clean.setOnClickListener(this);
        save_contact = (Button)findViewById(R.id.save_info);
        save_contact.setOnClickListener(this);

        receiver_gender = (TextView)findViewById(R.id.receiver_gender);
        receiver_gender.setOnClickListener(this);

        tel_type = (TextView)findViewById(R.id.receiver_tel_type);
        tel_type.setOnClickListener(this);

        addr_type = (TextView)findViewById(R.id.receiver_addr_type);
        addr_type.setOnClickListener(this);

        receiver_addr_city = (TextView)findViewById(R.id.receiver_addr_city);
        receiver_addr_city.setOnClickListener(this);

        ExpandableLayout sender = (ExpandableLayout)findViewById(R.id.sender_info);
        arrow1 = (ImageView)sender.findViewById(R.id.arrow);
        sender.setArrow(arrow1);

        sender_addr_city = (TextView)sender.findViewById(R.id.sender_city);
        sender_addr_detail = (TextView)sender.findViewById(R.id.sender_detail);
        sender_addr_comp = (TextView)sender.findViewById(R.id.sender_comp);
        sender_addr_zipcode = (TextView)sender.findViewById(R.id.sender_zipcode);
        ledi_map = (ImageView)sender.findViewById(R.id.img_ledi_addr);
        ledi_map.setOnClickListener(this);

        ledi_logo = (GlideCircleImageView)sender.findViewById(R.id.ledi_logo);
        ledi_name = (TextView)sender.findViewById(R.id.ledi_name);

        ExpandableLayout goods = (ExpandableLayout)findViewById(R.id.goods_info);
        arrow2 = (ImageView)goods.findViewById(R.id.arrow);
        TextView header = (TextView)goods.findViewById(R.id.header_name);
        header.setText(R.string.goods_info);
        goods.setArrow(arrow2);

        goods_name = (TextView)goods.findViewById(R.id.goods_name);
        goods_weight = (TextView)goods.findViewById(R.id.goods_weight);
        goods_size = (TextView)goods.findViewById(R.id.goods_size);
        goods_pic = (ImageView)goods.findViewById(R.id.img_goods_pic);

        goods_quantity = (EditText)findViewById(R.id.purchase_quantity);
        // The watcher rejects a quantity larger than the stock by dropping the last typed digit.
        // Example with stock 12: typing 1 then 3 gives 13, which exceeds 12, so the prompt shows
        // and the field goes back to 1.
        goods_quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (!str.isEmpty()) {
                    int ori_count = Integer.parseInt(str);
                    // While goods_total_quantity is still 0, before the goods reply, any positive
                    // entry takes this branch.
                    if (ori_count > goods_total_quantity) {
                        CustomDialogPrompt dialog = new CustomDialogPrompt(MallNewOrderActivity.this,"",0, "亲,库存只有"+goods_total_quantity+"了");
                        dialog.show();
                        str = str.substring(0, str.length() - 1);
                        // The listener is detached during setText so that the programmatic edit
                        // does not call this watcher again; it is reattached right after.
                        goods_quantity.removeTextChangedListener(this);
                        goods_quantity.setText(str);
                        // Puts the cursor after the last remaining digit so that typing continues
                        // at the end.
                        goods_quantity.setSelection(str.length());
                        goods_quantity.addTextChangedListener(this);
                    }
                }
            }
        });

        plus = (ImageView)findViewById(R.id.plus);
        plus.setOnClickListener(this);

        minus = (ImageView)findViewById(R.id.minus);
        minus.setOnClickListener(this);

        ExpandableLayout postage = (ExpandableLayout)findViewById(R.id.postage_info);
        arrow3 = (ImageView)postage.findViewById(R.id.arrow);
        postage.setArrow(arrow3);
        TextView header2 = (TextView)postage.findViewById(R.id.header_name);
        header2.setText(R.string.express_postage_info);

        button_sub = (TextView)findViewById(R.id.button_sub);
        button_sub.setOnClickListener(this);

        findViewById(R.id.txt_rec_info).setOnClickListener(this);

        // Without an intent the goods id stays -1 and no fetch is made.
        Intent data = getIntent();
        if ( data != null ) {
            goods_id = data.getIntExtra("id", -1);
            getData();
        }

        tel_layout = (LinearLayout) findViewById(R.id.tel_layout);

        getMyAccount();
    }

    /**
     * Builds the query from the shared nameValuePair list and issues a GET tagged TYPE_GET_ADDR.
     * The list is cleared first so that parameters from earlier requests do not leak into this
     * one.
     */
    private void getData() {
        nameValuePair.clear();
        nameValuePair.add(new BasicNameValuePair("goods_id", String.valueOf(goods_id)));
        String params = getNVPString(nameValuePair);
        String url = "https://api.mall-service.example/goods/purchase?" + params;
        addRequestGet(url, TYPE_GET_ADDR);

    }

    /**
     * Opens the user's express info screen. 215 is both the type extra and the request code that
     * onActivityResult matches to read back an address and phones.
     */
    private void startMyExpressInfo() {
        Intent intent = new Intent(this, MyExpressInfoActivity.class);
        intent.putExtra("type", 215);
        startActivityForResult(intent, 215);
    }

    /**
     * Fills the goods panel from the reply's goods node. Size is shown only when width, height and
     * length are all present, in the order length X width X height: length 30, width 20 and height
     * 10 give "30 X 20 X 10 cm". Only the first picture's url is loaded.
     */
    private void showGoodsInfo(JsonNode goods) {
        String name = CommonUtil.getStringFieldValue(goods, "name", "");
        goods_name.setText(name);
        float weight = CommonUtil.getFloatFieldValue(goods, "weight", 0);
        goods_weight.setText((weight) + " kg");
        JsonNode size = goods.get("size");
        if ( size != null ) {
            String w = CommonUtil.getStringFieldValue(size, "width", "");
            String h = CommonUtil.getStringFieldValue(size, "height", "");
            String l = CommonUtil.getStringFieldValue(size, "length", "");
            if ( !w.isEmpty() && !h.isEmpty() && !l.isEmpty() )
                goods_size.setText(l + " X " + w + " X " + h + " cm");
        }
        JsonNode node = goods.get("pictures");
        boolean ok = (node != null) && (node.size() > 0);
        if ( ok ) {
            ImageUtil.setImageView(goods_pic, CommonUtil.getStringFieldValue(node.get(0), "url", ""));
        }
        // Stock must be stored before the quantity is set to 1, because the text watcher compares
        // against it. With a stock of 0 the watcher flags 1 as too many and trims the field to
        // empty.
        goods_total_quantity = CommonUtil.getIntFieldValue(goods, "quantity", 0);
        goods_quantity.setText("1");
        goods_quantity.setSelection(1);
    }

    /**
     * Fills the sender panel and builds sender JSON objects from the reply's sender node. The
     * nickname falls back to the app name string when it is absent.
     */
    private void showLediAddr(JsonNode sender) {
        String name = CommonUtil.getStringFieldValue(sender, "nickname", getResources().getString(R.string.app_name));
        ledi_name.setText(name);
        String url = CommonUtil.getStringFieldValue(sender, "avatar_url", "");
        ImageUtil.setImageUrlAndBorder(ledi_logo, url, R.drawable.integral_icon_ledi, R.drawable.portrait_intimate_0);
        sender_addr_node = sender.get("address");

        String province = CommonUtil.getStringFieldValue(sender_addr_node ,"province","");
        String city =   CommonUtil.getStringFieldValue(sender_addr_node ,"city","");
        String dist =    CommonUtil.getStringFieldValue(sender_addr_node ,"district","");

        // The displayed region joins only province and district, while the JSON below also carries
        // the city.
        sender_addr_city.setText(province + dist);
        String detail = CommonUtil.getStringFieldValue(sender_addr_node, "detail", "");
        sender_addr_detail.setText(detail);
        String comp = CommonUtil.getStringFieldValue(sender_addr_node, "company", "");
        sender_addr_comp.setText(comp);
        String zipcode = CommonUtil.getStringFieldValue(sender_addr_node, "zip_code", "");
        sender_addr_zipcode.setText(zipcode);

        // Both objects are rebuilt on each call, with address type 1 and a combined addr made of
        // province, district and detail.
        sender_info = new JSONObject();
        sender_addr = new JSONObject();
        try {
            sender_info.put("name", name);
            sender_addr.put("type", 1);
            sender_addr.put("province", province);
            sender_addr.put("city", city);
            sender_addr.put("district", dist);
            sender_addr.put("detail", detail);
            sender_addr.put("addr", province + dist + detail);
            sender_addr.put("company", comp);
            sender_addr.put("zip_code", zipcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles replies to JsonNode requests. A failed status shows the reply's message, or a fixed
     * network-error text when it has none. Only the goods fetch is acted on, and a success with no
     * data node does nothing.
     */
    @Override
    protected void parseJsonResponse(JsonNode node, int type) {
        super.parseJsonResponse(node, type);
        if ( !okStatus(node) ) {
            String msg = CommonUtil.getStringFieldValue(node, "message", "网络异常");
            CustomToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            JsonNode data = getJsonData(node);
            if ( data == null )
                return ;

            // The goods fetch reply carries both the sender and the goods node, and each panel is
            // filled from its own node.
            if ( type == TYPE_GET_ADDR ) {
                JsonNode sender = data.get("sender");
                showLediAddr(sender);
                JsonNode goods = data.get("goods");
                showGoodsInfo(goods);
            }
        }
    }

    /**
     * Prefills the receiver from stored account data: the real name only if it is non-empty, the
     * contact gender, and only the first entry of each stored phone and address JSON array. A
     * string that fails to parse is logged and leaves those fields as they were.
     */
    private void getMyAccount() {
        String realname = AccountUtil.getRealName(this);
        if ( !TextUtils.isEmpty(realname) ) {
            receiver_name.setText(realname);
        }

        int gender = AccountUtil.getContactGender(this);
        CommonUtil.setGender(receiver_gender, gender);

        String str_tels = AccountUtil.getContactTels(this);
        if ( !TextUtils.isEmpty(str_tels) ) {
            try {
                JsonNode json_tels = CommonUtil.jsonToNode(str_tels);
                if ( json_tels.isArray() && json_tels.size() > 0 ) {
                    JsonNode tel = json_tels.get(0);
                    setReceiverTel(tel);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String str_addr = AccountUtil.getContactAddrs(this);
        if ( !TextUtils.isEmpty(str_addr) ) {
            try {
                JsonNode json_addr = CommonUtil.jsonToNode(str_addr);
                if ( json_addr.isArray() && json_addr.size() > 0 ) {
                    JsonNode addr = json_addr.get(0);
                    setReceiverAddr(addr);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one extra phone row to tel_layout, filled from node when one is given. Each row's
     * reduce icon removes only that row, and its type label opens the phone type picker.
     * saveIntegralOrder later finds these rows as RelativeLayout children, so the root of the row
     * layout must stay a RelativeLayout.
     */
    private void addTel(JsonNode node) {
        final RelativeLayout telrow = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.add_tel_row,
                null);
        tel_layout.addView(telrow);
        final TextView contacttype = (TextView) telrow.findViewById(R.id.contact_type_text);
        contacttype.setTextColor(getResources().getColor(R.color.register_txt_color));
        contacttype.setTextSize(13);
        View divider = telrow.findViewById(R.id.tel_divider);
        divider.setVisibility(View.GONE);
        final EditText number = (EditText) telrow.findViewById(R.id.contact_type_value);
        number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.integral_line);
        number.setTextSize(13);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) number.getLayoutParams();
        lp.setMargins(CommonUtil.dp(9f), 0, 0, 0);
        number.setLayoutParams(lp);
        number.setTextColor(getResources().getColor(R.color.account_text_value));
        ImageView reduce = (ImageView) telrow.findViewById(R.id.reduce_tel_row);
        reduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tel_layout.removeView(telrow);
            }
        });
        contacttype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 setPickerViewData(contacttype, Consts.number_type);
            }
        });

        // A null node leaves the row blank for typing, and an empty number leaves the field
        // untouched.
        if ( node != null ) {
            CommonUtil.setPhoneType(contacttype, node);
            String num = CommonUtil.getStringFieldValue(node, "number", "");
            if ( !num.equals("") ) {
                number.setText(num);
            }
        }
    }

    /**
     * Opens the contacts screen with type 5; its result comes back under RESULT_GET_CONTACT.
     */
    private void getContactUser() {
        Intent contacts = new Intent(this, ContactsActivity.class);
        contacts.putExtra("type", 5);
        startActivityForResult(contacts, RESULT_GET_CONTACT);
    }

    /**
     * Both branches accept only result code 11 with data. The first phone in the returned list
     * goes into the main phone fields, and each further phone becomes an extra row through addTel.
     * Extra rows added earlier are not removed, so each pick appends to them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RESULT_GET_CONTACT: {
                if ( resultCode == 11 && data != null ) {
                    String name = data.getStringExtra("name");
                    receiver_name.setText(name);
                    int gender = data.getIntExtra("gender", 1);
                    CommonUtil.setGender(receiver_gender, gender);
                    try {
                        // Any failure while parsing the address, caught broadly here, skips
                        // setReceiverAddr and keeps the previous address.
                        JsonNode addr = CommonUtil.jsonToNode(data.getStringExtra("addr"));
                        setReceiverAddr(addr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ArrayList<String> tels = data.getStringArrayListExtra("tels");
                    if ( tels != null && tels.size() > 0 ) {
                        for (int i = 0; i < tels.size(); i++) {
                            try {
                                JsonNode tel = CommonUtil.jsonToNode(tels.get(i));
                                if ( i == 0 )
                                    setReceiverTel(tel);
                                else
                                    addTel(tel);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            }
            // Result of startMyExpressInfo, whose request code is 215. The address is applied only
            // when its extra is present.
            case 215: {
                if ( resultCode == 11 && data != null ) {
                    String addr = data.getStringExtra("addr");
                    if ( addr != null ) {
                        try {
                            JsonNode addr_node = CommonUtil.jsonToNode(addr);
                            setReceiverAddr(addr_node);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    ArrayList<String> tels = data.getStringArrayListExtra("tels");
                    if ( tels != null ) {
                        for (int i = 0; i < tels.size(); i++) {
                            String tel = tels.get(i);
                            try {
                                JsonNode tel_node = CommonUtil.jsonToNode(tel);
                                if ( i == 0 )
                                    setReceiverTel(tel_node);
                                else
                                    addTel(tel_node);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Writes an address node into the form. Its province, city and district go into the inherited
     * fields that submission and contact saving read, which keeps the displayed region and those
     * fields in step. Address type defaults to 1 when it is missing.
     */
    private void setReceiverAddr(JsonNode addr) {
        int addrType = CommonUtil.getIntFieldValue(addr, "type", 1);
        CommonUtil.setAddrType(addr_type, addrType);
        mCurrentProviceName = CommonUtil.getStringFieldValue(addr, "province", "");
        mCurrentCityName = CommonUtil.getStringFieldValue(addr, "city", "");
        mCurrentDistrictName = CommonUtil.getStringFieldValue(addr, "district", "");
        receiver_addr_city.setText(mCurrentProviceName + mCurrentCityName + mCurrentDistrictName);
        receiver_addr_detl.setText(CommonUtil.getStringFieldValue(addr, "detail", ""));
        receiver_addr_comp.setText(CommonUtil.getStringFieldValue(addr, "company", ""));
        receiver_addr_zipcode.setText(CommonUtil.getStringFieldValue(addr, "zip_code", ""));
    }

    /**
     * Sets the main phone type and number; a missing type is passed on as -1.
     */
    private void setReceiverTel(JsonNode tel) {
        int type = CommonUtil.getIntFieldValue(tel, "type", -1);
        CommonUtil.setPhoneType(tel_type, type);
        tel_number.setText(CommonUtil.getStringFieldValue(tel, "number", ""));
    }

    /**
     * Creates a fresh picker on each call and keeps it in dialogPicker, which the callback reads.
     * Only the second button copies the picked text into tv; the first leaves tv unchanged.
     */
    private void setPickerViewData(final TextView tv, int[] data) {
        dialogPicker = new CustomDialogPicker(MallNewOrderActivity.this, data,
                new IDialogCallback() {
                    @Override
                    public void onBtn1Click() {

                    }

                    @Override
                    public void onBtn2Click() {
                        String text = dialogPicker.getCurrentPick();
                        if ( tv != null )
                            tv.setText(text);
                    }
                });
        if ( !dialogPicker.isShowing() ) {
            dialogPicker.show();
        }
    }

    /**
     * Checks the form, then posts the order. The checks run in order: receiver name, region text
     * and detail must be non-empty, then at least one phone number must be non-empty, then a
     * quantity must be given. The first failing check shows a toast and stops. Zip code and
     * company may be empty.
     */
    private void saveIntegralOrder() {
        JSONObject express_order = new JSONObject();
        String recipient_name_value = receiver_name.getText().toString();
        String recipient_addr_city = receiver_addr_city.getText().toString();
        String recipient_addr_det = receiver_addr_detl.getText().toString();
        String recipient_addr_zipcode = receiver_addr_zipcode.getText().toString();
        if ( recipient_name_value.isEmpty() || recipient_addr_city.isEmpty() ||
                recipient_addr_det.isEmpty() ) {
            showAlertDialog("请正确填写收件人姓名及地址");
        } else {
            JSONArray receiver_tels = new JSONArray();
            JSONObject telinfo = new JSONObject();
            try {
                // Phone type is matched by display text: 0 when the label equals the phone string,
                // 1 for anything else.
                if (tel_type.getText().toString().equals(getString(R.string.str_teltype_phone))) {
                    telinfo.put("type", 0);
                } else {
                    telinfo.put("type", 1);
                }
                // The main number is added only when it is not empty.
                telinfo.put("number", tel_number.getText().toString());
                if ( !tel_number.getText().toString().isEmpty() )
                    receiver_tels.put(telinfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Extra rows contribute only their non-empty numbers. Example: with the main number
            // empty and two extra rows, one blank and one filled, the tels array has one entry,
            // which passes the check below.
            for (int i = 0; i < tel_layout.getChildCount(); i++) {
                View tel = tel_layout.getChildAt(i);
                if (tel instanceof RelativeLayout) {
                    EditText numet = (EditText) tel.findViewById(R.id.contact_type_value);
                    if ( numet.getText().toString().equals("") )
                        continue;
                    JSONObject tel_temp = new JSONObject();
                    TextView teltype = (TextView) tel.findViewById(R.id.contact_type_text);
                    try {
                        if (teltype.getText().toString().equals(getString(R.string.str_teltype_phone))) {
                            tel_temp.put("type", 0);
                        } else {
                            tel_temp.put("type", 1);
                        }
                        tel_temp.put("number", numet.getText().toString());
                        receiver_tels.put(tel_temp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (receiver_tels.length() == 0) {
                showAlertDialog("请正确填写收件人电话");
            } else {
                String count = goods_quantity.getText().toString();
                if (TextUtils.isEmpty(count)) {
                    showAlertDialog("请填购买数量");
                } else {
                    try {
                        JSONObject receiver_info = new JSONObject();
                        receiver_info.put("name", recipient_name_value);
                        String r_gender = receiver_gender.getText().toString();
                        // Gender, and the address type below, are sent as 0 when the label equals
                        // the first entry of the matching Consts array, and 1 otherwise.
                        receiver_info.put("gender", r_gender.equals(getString(Consts.gender_type[0])) ? 0 : 1);

                        express_order.put("receiver_info", receiver_info);
                        express_order.put("receiver_tels", receiver_tels);

                        JSONObject receiver_addr = new JSONObject();
                        // addr joins the displayed region text and the detail, while the separate
                        // region parts come from the inherited fields.
                        receiver_addr.put("addr", recipient_addr_city + recipient_addr_det);
                        receiver_addr.put("province", mCurrentProviceName);
                        receiver_addr.put("city", mCurrentCityName);
                        receiver_addr.put("district", mCurrentDistrictName);
                        receiver_addr.put("detail", recipient_addr_det);
                        receiver_addr.put("zip_code", recipient_addr_zipcode);
                        receiver_addr.put("company", receiver_addr_comp.getText().toString());
                        receiver_addr.put("type", addr_type.getText().toString().equals(getString(Consts.address_type[0])) ? 0 : 1);
                        express_order.put("receiver_addr", receiver_addr);

                        // The payload carries the parsed quantity, the current user token, the
                        // goods id and the nested express_order.
                        JSONObject data = new JSONObject();
                        data.put("num", Integer.parseInt(count));
                        data.put("auth_token", Consts.CURRENT_USER_TOKEN);
                        data.put("goods_id", goods_id);
                        data.put("express_order", express_order);

                        String url = "https://api.mall-service.example/goods/goods_purchase";
                        // 2 is the request method code passed to the base request helper
                        addJsonRequest(2, url, data, TYPE_SUBMIT_ORDER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Despite the name, shows the message as a short toast.
     */
    private void showAlertDialog(String info) {
        CustomToast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles replies to JSON requests. On a successful order reply it shows a toast and, when
     * data.order_id is present, opens the payment screen with type 2010 and the order id as an
     * int; it finishes either way. Any other reply, including a successful one of another type,
     * shows its message. A missing message raises JSONException, which is only logged.
     */
    @Override
    protected void parseJsonResponse(JSONObject node, int type) {
        super.parseJsonResponse(node, type);
        try {
            if ( okStatus(node) && type == TYPE_SUBMIT_ORDER ) {
                CustomToast.makeText(this, "订单创建成功", Toast.LENGTH_SHORT).show();
                if ( node.has("data") ) {
                    JSONObject data = (JSONObject)node.get("data");
                    if ( data.has("order_id") ) {
                        String order_id = data.getString("order_id");
                        Intent intent = new Intent(this, MyPaymentInfoActivity.class);
                        intent.putExtra("type", 2010);
                        intent.putExtra("order_id", Integer.parseInt(order_id));
                        startActivity(intent);
                    }
                }

                finish();
            } else {
                CustomToast.makeText(this, node.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether to save the receiver as a new contact or into an existing one; the first button
     * picks new, the second picks existing.
     */
    private void startSelect() {
        CommonUtil.debug(TAG, "startSelect");
        CustomDialog dialog = new CustomDialog(this, R.string.commu_str_sel_savetype, R.string.commu_str_new_contact, R.string.commu_str_old_contact,
                new IDialogCallback(){
                    @Override
                    public void onBtn1Click() {
                        startSaveNewContact(TYPE_SAVE_NEW_CONTACT);
                    }
                    @Override
                    public void onBtn2Click() {
                        startSaveNewContact(TYPE_SAVE_OLD_CONTACT);
                    }
                });
        dialog.show();
    }

    /**
     * Packs the form's receiver data and opens the matching screen with type 16 and the name,
     * phones and address as JSON strings. A new contact needs a phone, a name, or both region and
     * detail. An existing contact needs a phone or both region and detail, so a name alone saves
     * nothing there and the method returns without a message.
     */
    private void startSaveNewContact(int saveType) {
        JSONArray tels = new JSONArray();
        JSONObject addr = new JSONObject();
        boolean has_tel = false;

        String name = receiver_name.getText().toString();
        String num = tel_number.getText().toString();
        // The main phone is included only when its number is non-empty; extra phone rows are not
        // read here.
        if ( !num.isEmpty() ) {
            JSONObject tel = new JSONObject();
            try {
                if ( tel_type.getText().toString().equals(getString(R.string.str_teltype_phone)) )
                    tel.put("type", 0);
                else
                    tel.put("type", 1);
                tel.put("number", num);
                tels.put(tel);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            has_tel = true;
        }

        String city = receiver_addr_city.getText().toString();
        String detail = receiver_addr_detl.getText().toString();

        boolean ok = false;
        if ( saveType == TYPE_SAVE_NEW_CONTACT ) {
            if ( has_tel || !name.isEmpty() || (!city.isEmpty() && !detail.isEmpty()) )
                ok = true;
        } else {
            if ( has_tel || (!city.isEmpty() && !detail.isEmpty()) )
                ok = true;
        }

        if ( !ok )
            return;

        // The address object is filled even when only a phone or a name made the save valid, so it
        // may hold empty strings.
        try {
            addr.put("addr", city + detail);
            addr.put("detail", detail);
            addr.put("zip_code", receiver_addr_zipcode.getText().toString());
            addr.put("company", receiver_addr_comp.getText().toString());
            addr.put("district",  mCurrentDistrictName);
            addr.put("city",  mCurrentCityName);
            addr.put("province", mCurrentProviceName);
            addr.put("type", addr_type.getText().toString().equals(getString(Consts.address_type[0])) ? 0 : 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent comm;
        if ( saveType == TYPE_SAVE_NEW_CONTACT )
            comm = new Intent(this, CommunicationEditActivity.class);
        else
            comm = new Intent(this, ContactsActivity.class);
        comm.putExtra("type", 16);
        comm.putExtra("name", name);
        comm.putExtra("tels", tels.toString());
        comm.putExtra("address", addr.toString());

        startActivity(comm);
    }

    /**
     * Splits the city picker's pick at its first two hyphens into province, city and district: a
     * pick of "A-B-C" gives A, B and C. The pick must contain at least two hyphens, and any text
     * after the second one stays in the district.
     */
    @Override
    protected void setAddrData() {
        super.setAddrData();
        String temp_city = cityPicker.getCurrentPick();
        int index = temp_city.indexOf("-");
        mCurrentProviceName = temp_city.substring(0, index);
        temp_city = temp_city.substring(index + 1);
        index = temp_city.indexOf("-");
        mCurrentCityName = temp_city.substring(0, index);
        mCurrentDistrictName = temp_city.substring(index + 1);
        receiver_addr_city.setText(mCurrentProviceName + mCurrentCityName + mCurrentDistrictName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId() ) {
            // Shows the address tip prompt with its text centered.
            case R.id.txt_rec_info: {
                CustomDialogPrompt dialog = new CustomDialogPrompt(this, 0, 0, R.string.mall_tips_address);
                dialog.show();
                TextView txt = (TextView)dialog.findViewById(R.id.txt_content);
                txt.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)txt.getLayoutParams();
                txt.setLayoutParams(lp);
                break;
            }
            case R.id.search_in_contacts: getContactUser(); break;
            case R.id.me: startMyExpressInfo(); break;
            case R.id.receiver_gender: setPickerViewData(receiver_gender, Consts.gender_type ); break;
            case R.id.receiver_tel_type: setPickerViewData(tel_type, Consts.number_type ); break;
            case R.id.receiver_addr_type: setPickerViewData(addr_type, Consts.address_type); break;
            case R.id.receiver_addr_city: startPickCity(); break;

            // Clears the receiver text fields and the shared region fields. Gender, phone type,
            // address type and extra phone rows are kept.
            case R.id.clean_info: {
                receiver_name.setText("");
                tel_number.setText("");
                receiver_addr_detl.setText("");
                receiver_addr_comp.setText("");
                receiver_addr_zipcode.setText("");
                receiver_addr_city.setText("");
                mCurrentDistrictName = "";
                mCurrentCityName = "";
                mCurrentProviceName = "";
                break;
            }

            case R.id.save_info: startSelect(); break;

            // Decrements with a floor of 1, and an empty field becomes 1. Example: 3 becomes 2,
            // and 1 stays 1.
            case R.id.minus:
            {
                String str_Count = goods_quantity.getText().toString();
                if ( !str_Count.isEmpty() ) {
                    int selCount = Integer.parseInt(str_Count);
                    if ( selCount - 1 < 1 ) {
                        goods_quantity.setText("1");
                    } else {
                        selCount--;
                        goods_quantity.setText(selCount + "");
                    }
                } else {
                    goods_quantity.setText("1");
                }
                goods_quantity.setSelection(goods_quantity.getText().toString().length());
                break;
            }

            // Increments with a ceiling of goods_total_quantity, and an empty field becomes 1.
            // Example with stock 5: 4 becomes 5, and 5 stays 5.
            case R.id.plus:
            {
                String strCount = goods_quantity.getText().toString();
                if (!strCount.isEmpty()) {
                    int selCount = Integer.parseInt(strCount);
                    selCount++;
                    if (selCount > goods_total_quantity) {
                        goods_quantity.setText("" + goods_total_quantity);
                    } else {
                        goods_quantity.setText(selCount + "");
                    }
                } else {
                    goods_quantity.setText("1");
                }
                // Moves the cursor to the end after the programmatic change.
                goods_quantity.setSelection(goods_quantity.getText().toString().length());
                break;
            }

            case R.id.button_sub: saveIntegralOrder(); break;

            // The map opens only after the goods reply has stored the sender address node, which
            // is passed on as JSON text.
            case R.id.img_ledi_addr: {
                if ( sender_addr_node == null )
                    break;
                Intent mapintent = new Intent(this, RequestRoutePlanMap.class);
                mapintent.putExtra("take_address", sender_addr_node.toString());
                startActivity(mapintent);
                break;
            }

            default: break;
        }
    }

    /**
     * Always reports true to the base class without reading the bundle.
     */
    @Override
    protected boolean restoreState(Bundle savedInstanceState) {
        return true;
    }
}
