/*
 * Shows one contact's detail card. initContent reads the "type" and "id" extras and sets up the
 * bottom buttons for that mode; when an id is present, getDetailFromDB renders the cached JSON
 * through showInfo and then requests the same contact from the server. parseJsonResponse routes
 * replies by position: the detail reply replaces node, rewrites the cache entry and renders again,
 * while the delete reply clears the cache and finishes. The shared field node feeds showInfo, the
 * click handlers and the edit launcher, and source decides whether rows can be ticked for picking
 * or the buttons open chat, invitation, request, edit or delete flows.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class CommunicationDetailActivity extends BaseTitleActivity implements View.OnClickListener {
    /**
     * Used as the request code when starting the edit screen and as the result code this screen
     * returns after a pick, a delete or an edit, so callers must match on 11 in both places.
     */
    private final int RESULT_FOR_EDIT = 11;
    /**
     * Position for the detail request; parseJsonResponse compares against it, while the delete
     * request uses the literal 3002.
     */
    private int GETDETAIL = 0;

    private LocalCacheDB ldb;

    private GlideCircleImageView user_head;
    private TextView title_user_name;
    private TextView name;
    private TextView ledi_id;
    private LinearLayout tels_layout;
    private LinearLayout addr_layout;
    private TextView txt_blacklist;
    private LinearLayout account_layout;
    private ImageView img_edit_remark;
    private ImageView send_msg;
    private ImageView send_request;
    private ImageView tell_divider;
    /**
     * Contact id from the "id" extra; -1 means none was passed, and then nothing is read from
     * cache or fetched.
     */
    private int userId = -1;
    /**
     * Defaults to 1 when the JSON has no gender; returned as the "gender" extra when picking.
     */
    private int gender = 1;

    /**
     * Id inside the "account" object, passed on to the chat screen; stays -1 for contacts that
     * have no account.
     */
    private int accountId = -1;
    private float userStar;
    /**
     * Cleared by showInfo when the contact JSON has no "account" object; onClick uses it to choose
     * between opening chat and sending an invitation.
     */
    private boolean isAccount = true;

    /**
     * Mode from the "type" extra: 5 turns the card into a picker, 3 hides the operation bar, and
     * any other value shows the delete and modify buttons.
     */
    private int source = -1;
    /**
     * Telephone objects ticked in picker mode. Each row's click handler adds and removes the same
     * object it stored as the view tag, so a second tap removes the entry the first tap added.
     */
    private ArrayList<JSONObject> selTells = new ArrayList<>();
    /**
     * JSON text of the one address chosen in picker mode; stays empty when none is chosen.
     */
    private String selAddr = "";
    private String name_value = "";
    /**
     * Filled by showInfo from the account and telephone data; an empty string means absent, and
     * onClick checks for emptiness before it uses any of them.
     */
    private String avatar = "", phone_number = "", tel = "", emo_uid = "";

    // 团队等
    private LinearLayout team_layout;
    private LinearLayout company_layout;
    /**
     * Tag background colours; showTags picks an index from a tag's name or from its position in
     * the cached tag list.
     */
    private int[] tagColor = {R.color.contact_team_red, R.color.contact_team_blue
            , R.color.contact_team_yellow, R.color.contact_team_green};

    /**
     * Current contact JSON. It comes from the cache first and is then replaced by the "data"
     * object of the server reply.
     */
    private JsonNode node;

    /**
     * Set once the edit screen returns data; closeThis then reports RESULT_FOR_EDIT so the caller
     * knows to reload.
     */
    private boolean modify = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_commu_detail;
    }

    @Override
    protected int getTitleStrId() {
        return R.string.commu_detail_show_title;
    }

    @Override
    protected int getTitleLayout() {
        return R.layout.activity_title_detail;
    }

    /**
     * The mode is read from "type" before any data is shown, because showInfo checks source to
     * decide whether tick boxes appear. The id is read last, so the data loads only after every
     * view is bound.
     */
    @SuppressLint("NewApi")
    @Override
    protected void initContent() {
        user_head = (GlideCircleImageView) findViewById(R.id.img_head);
        user_head.setOnClickListener(this);

        title_user_name = (TextView) findViewById(R.id.nick_name_value);
        name = (TextView) findViewById(R.id.name);
        ledi_id = (TextView) findViewById(R.id.ledi_id_value);

        tels_layout = (LinearLayout) findViewById(R.id.name_tels);
        addr_layout = (LinearLayout) findViewById(R.id.addr_layout);
        team_layout = (LinearLayout) findViewById(R.id.team_layout);
        txt_blacklist = (TextView) findViewById(R.id.blacklist);
        account_layout = (LinearLayout) findViewById(R.id.account_info);

        send_msg = (ImageView) findViewById(R.id.send_msg);
        send_msg.setOnClickListener(this);
        send_request = (ImageView) findViewById(R.id.send_request);
        send_request.setOnClickListener(this);
        tell_divider = (ImageView) findViewById(R.id.tell_divider);

        Intent intent = getIntent();

        company_layout = (LinearLayout) findViewById(R.id.company_layout);

        source = intent.getIntExtra("type", -1);
        LinearLayout op = (LinearLayout) findViewById(R.id.contact_op);
        LinearLayout opAddr = (LinearLayout) findViewById(R.id.contact_addr_op);
        // The address operation bar starts hidden, and only picker mode (source 5) shows it.
        opAddr.setVisibility(View.GONE);

        // Picker mode: a single complete button, and both messaging buttons are hidden.
        if (source == 5) {
            op.setVisibility(View.GONE);
            opAddr.setVisibility(View.VISIBLE);
            setBottomButton(R.string.btn_complete);
            send_msg.setVisibility(View.GONE);
            send_request.setVisibility(View.GONE);
        } else if (source == 3){
            op.setVisibility(View.GONE);
        } else {
            setBottomButton(R.string.str_delete, R.string.btn_modify, R.drawable.tabbottom_icon_del,
                    R.drawable.tabbottom_icon_edit);
        }

        // 名片背景设置
        FrameLayout book = (FrameLayout) findViewById(R.id.bg);
        // Card width in dp is the screen width minus 104; on a 360 dp screen the middle tile is
        // repeated across 256 dp between the left and right caps.
        int width = getScreenWidthDP() - 104;
        Drawable bg = ImageUtil.getMixTileXDrawable(this, R.drawable.address_bgmiddle_black
                , R.drawable.address_bgleft_black, R.drawable.address_bgright_black, width);
        book.setBackgroundDrawable(bg);
        View paper = findViewById(R.id.paper);
        // The paper background is tiled vertically to a fixed length of 1200 between its top and
        // bottom pieces.
        Drawable paper_bg = ImageUtil.getMixTileYDrawable(this, R.drawable.address_bgmiddle_paper
                , R.drawable.address_bgtop_paper, R.drawable.address_bgbottom_paper, 1200);
        paper.setBackgroundDrawable(paper_bg);

        userId = intent.getIntExtra("id", -1);
        // Without an id the card stays empty, and neither the cache nor the network is queried.
        if (userId != -1) {
            getDetailFromDB();
        }
    }

    @Override
    protected void closeThis() {
        // If no edit happened, the result is left unset; after an edit the caller gets
        // RESULT_FOR_EDIT with no data.
        if (modify) {
            setResult(RESULT_FOR_EDIT);
        }
        finish();
    }

    /**
     * Clears the shared parameter list, appends its encoded form after the contact id in the URL
     * and queues the request under GETDETAIL, so the reply reaches parseJsonResponse.
     */
    private void getNetData() {
        CommonUtil.debug(TAG, "getNetData");
        nameValuePair.clear();
        String params = getNVPString(nameValuePair);
        String url = String.format("https://api.sample-app.example/contacts/%s?", userId) + params;
        addRequest(0, url, GETDETAIL);
    }

    /**
     * @Title: showInfo
     * @Description: 显示联系人详情
     */
    private void showInfo() {
        // Can run twice for one screen, once for the cached copy and again for the server copy, so
        // each dynamic section first removes what an earlier pass added. The telephone section
        // removes only its inflated RelativeLayout rows, the address and tag containers are
        // emptied fully, and the blacklist text is reset.
        CommonUtil.debug(TAG, "showInfo");
        String name = CommonUtil.getStringFieldValue(node, "name", "");
        gender = CommonUtil.getIntFieldValue(node, "gender", 1);
        int defImg;
        if (gender == 1) {
            defImg = R.drawable.portrait_man;
        } else {
            defImg = R.drawable.portrait_man;
        }
        // Whether an "account" object is present decides if the contact is shown as a registered
        // user or as a plain address-book entry.
        JsonNode account = node.get("account");
        if (account != null) {
            isAccount = true;
            ledi_id.setText(CommonUtil.getStringFieldValue(account, "username", ""));
            String nickname = CommonUtil.getStringFieldValue(account, "nickname", "");
            title_user_name.setText(nickname);
            avatar = CommonUtil.getStringFieldValue(account, "avatar_thumb", "");
            tel = CommonUtil.getStringFieldValue(account, "tel", "");
            emo_uid = CommonUtil.getStringFieldValue(account, "easemob_uid", "");
            ImageUtil.setImageUrlAndBorder(user_head, avatar, defImg,
                    R.drawable.portrait_intimate_0);
            accountId = CommonUtil.getIntFieldValue(account, "id", -1);

            userStar = CommonUtil.getFloatFieldValue(account, "point_level", 0.0f);
            int account_type = CommonUtil.getIntFieldValue(account, "account_type", 0);
            // The company block is hidden unless account_type is 3; nothing here shows it again.
            if (account_type != 3) {
                company_layout.setVisibility(View.GONE);
            }
            AccountUtil.setAccountTypeDrawable(account_type, title_user_name);

            // The contact's own name takes priority, and the account's realname is used only when
            // that name is empty.
            if (name.isEmpty()) {
                String realname = CommonUtil.getStringFieldValue(account, "realname", "");
                this.name.setText(realname);
            } else {
                this.name.setText(name);
            }
        } else {
            // Plain contact: its name goes into the title, the account area is hidden but keeps
            // its space (INVISIBLE), and send_msg becomes the invitation button.
            title_user_name.setText(name);
            isAccount = false;
            account_layout.setVisibility(View.INVISIBLE);
            send_msg.setImageResource(R.drawable.address_btn_sendinvitation);
            send_request.setVisibility(View.GONE);
            RelativeLayout black = (RelativeLayout) findViewById(R.id.black_layout);
            black.setVisibility(View.GONE);
        }
        final JsonNode tels = node.get("telephones");
        int size0 = tels_layout.getChildCount();
        // Walks backwards so that removing child i does not shift the children still to be
        // checked.
        for (int i = size0 - 1; i >= 0; i--) {
            if (tels_layout.getChildAt(i) instanceof RelativeLayout) {
                tels_layout.removeViewAt(i);
            }
        }
        if (tels != null && tels.isArray()) {
            // Reset so that only a mobile number from this render is kept, never one from an
            // earlier render.
            phone_number = "";
            for (JsonNode tel : tels) {
                int teltype = CommonUtil.getIntFieldValue(tel, "type", -1);
                LayoutInflater inflater = LayoutInflater.from(this);
                RelativeLayout telrow = (RelativeLayout) inflater.inflate(R.layout.express_tel_row,
                        null);
                tels_layout.addView(telrow);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.setMargins(CommonUtil.dp(6), CommonUtil.dp(13), 0, 0);
                telrow.setLayoutParams(lp);
                tell_divider.setVisibility(View.VISIBLE);
                ImageView icon = (ImageView) telrow.findViewById(R.id.express_contact_type);
                TextView telltype = (TextView) telrow.findViewById(R.id.tell_type);
                telltype.setVisibility(View.VISIBLE);

                // Only type 0 is shown as a landline; any other value, including -1 for a missing
                // type, is shown as a mobile.
                icon.setImageResource(teltype == 0 ? R.drawable.address_icon_telephone :
                        R.drawable.address_icon_mobilephone);
                telltype.setText(teltype == 0 ? R.string.str_teltype_phone :
                        R.string.str_teltype_mobile);
                final String telnum = CommonUtil.getStringFieldValue(tel, "number", "");
                // Keeps only the first type-1 number; the invitation flow in onClick needs it.
                if (teltype == 1 && phone_number.isEmpty())
                    phone_number = telnum;
                TextView number =
                        (TextView) telrow.findViewById(R.id.express_contact_number);
                number.setText(telnum);
                // Tapping a number opens the dialer with it filled in; ACTION_DIAL does not place
                // the call.
                number.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("tel:" + telnum);
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(intent);
                    }
                });

                final ImageView sel_tell = (ImageView) telrow.findViewById(R.id.sel_tell);
                if (source == 5) {
                    // Builds a small type and number object and stores it as the view tag, so the
                    // click handler adds and removes that same instance.
                    JSONObject tell = new JSONObject();
                    try {
                        tell.put("type", teltype);
                        tell.put("number", telnum);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sel_tell.setTag(tell);
                    sel_tell.setVisibility(View.VISIBLE);
                    sel_tell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject tele = (JSONObject) sel_tell.getTag();
                            // Toggles the row: it selects the row and adds the number, or
                            // deselects the row and removes it. Several numbers can be picked.
                            if (!sel_tell.isSelected()) {
                                selTells.add(tele);
                                sel_tell.setSelected(true);
                            } else {
                                selTells.remove(tele);
                                sel_tell.setSelected(false);
                            }
                        }
                    });
                } else {
                    sel_tell.setVisibility(View.INVISIBLE);
                }
            }
        }

        JsonNode addrs = node.get("addresses");
        // Also removes the separator line that an earlier render added after the rows.
        addr_layout.removeAllViews();
        if (addrs != null && addrs.isArray()) {
            int addrSize = addrs.size();
            for (int i = 0; i < addrSize; ++i) {
                final JsonNode addr = addrs.get(i);
                LayoutInflater inflater = LayoutInflater.from(this);
                LinearLayout addrrow = (LinearLayout) inflater.inflate(R.layout
                        .addressbook_addr_row, null);
                addr_layout.addView(addrrow);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                // Every row gets a 13 dp top margin, and only the last row also gets a 13 dp
                // bottom margin. With three addresses, rows 0 and 1 have a bottom margin of 0 and
                // row 2 has 13 dp.
                lp.setMargins(0, CommonUtil.dp(13), 0, i < addrs.size() - 1 ? 0 : CommonUtil.dp
                        (13));
                addrrow.setLayoutParams(lp);
                View bg = addrrow.findViewById(R.id.ll_addr_bg);
                ImageUtil.setBackground(this, bg, R.drawable.address_bg_personaladdress);
                bg.setPadding(CommonUtil.dp(7), CommonUtil.dp(7), CommonUtil
                        .dp(7), CommonUtil.dp(7));

                TextView addr_type = (TextView) addrrow.findViewById(R.id.addrss_type);
                TextView addr_city = (TextView) addrrow.findViewById(R.id.addrss_city);
                TextView addr_detl = (TextView) addrrow.findViewById(R.id.addrss_detail);
                TextView addr_comp = (TextView) addrrow.findViewById(R.id.addrss_company);
                TextView addr_zipcode = (TextView) addrrow.findViewById(R.id.addrss_zipcode);

                addr_type.setText(CommonUtil.getIntFieldValue(addr, "type", -1) == 0 ? R.string
                        .str_addrtype_home : R.string.str_addrtype_work);
                String prov = CommonUtil.getStringFieldValue(addr, "province", "");
                String city = CommonUtil.getStringFieldValue(addr, "city", "");
                String dist = CommonUtil.getStringFieldValue(addr, "district", "");
                String zip_code = CommonUtil.getStringFieldValue(addr, "zip_code", "");
                String company = CommonUtil.getStringFieldValue(addr, "company", "");
                // Province, city and district are joined with no separator.
                addr_city.setText(prov + city + dist);
                addr_detl.setText(CommonUtil.getStringFieldValue(addr, "detail", ""));
                addr_comp.setText(company);
                addr_zipcode.setText(zip_code);

                final ImageView sel_addr = (ImageView) addrrow.findViewById(R.id.sel_addr);
                if (source == 5) {
                    sel_addr.setVisibility(View.VISIBLE);
                    final LinearLayout temp = addr_layout;
                    sel_addr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Single choice: tapping the selected address again does nothing, and
                            // tapping another one selects it, stores its JSON in selAddr and
                            // clears the rest. The null check skips the separator line child,
                            // which has no sel_addr view.
                            if (!sel_addr.isSelected()) {
                                sel_addr.setSelected(true);
                                selAddr = addr.toString();
                                for (int i = 0; i < temp.getChildCount(); i++) {
                                    ImageView addr_c = (ImageView) temp.getChildAt(i).findViewById
                                            (R.id.sel_addr);
                                    if (addr_c != null) {
                                        if (!addr_c.equals(sel_addr)) {
                                            addr_c.setSelected(false);
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    sel_addr.setVisibility(View.INVISIBLE);
                }
            }
            // Adds a separator after the rows, inset on the left by the title-height dimension.
            if (addrSize > 0) {
                ImageView line = new ImageView(this);
                line.setBackgroundResource(R.drawable.address_bg_nc_line_graywhithe);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                int left = getResources()
                        .getDimensionPixelSize(R.dimen.activity_title_height);
                lp.setMargins(left, 0, 0, 0);
                line.setLayoutParams(lp);
                addr_layout.addView(line);
            }
        }

        // 显示标签
        JsonNode tags = node.get("tags");
        // If "tags" is missing or not an array, team_layout keeps any rows from an earlier render.
        if (tags != null && tags.isArray()) {
            showTags(team_layout, tags);
        }

        // Cleared first. Labels are then appended in array order, each followed by a space, and
        // codes outside 0 to 3 are skipped, so [0, 2] gives two labels.
        txt_blacklist.setText("");
        JsonNode blacklist = node.get("black_list");
        if (blacklist != null && blacklist.isArray()) {
            if (blacklist.size() > 0) {
                String blackname = "";
                for (int i = 0; i < blacklist.size(); i++) {
                    switch (blacklist.get(i).getIntValue()) {
                        case 0:
                            blackname += "请求 ";
                            break;

                        case 1:
                            blackname += "收发 ";
                            break;

                        case 2:
                            blackname += "联络 ";
                            break;

                        case 3:
                            blackname += "物集 ";
                            break;

                        default:
                            break;
                    }
                }

                txt_blacklist.setText(blackname);
            }
        }
    }

    /**
     * @param ll         LinearLayout
     * @param collection 标签数据JsonNode
     * @Title: showTags
     * @Description: 显示所有的标签
     */
    private void showTags(LinearLayout ll, JsonNode collection) {
        // Emptying the container first makes a second render replace the tag rows instead of
        // adding more.
        ll.removeAllViews();

        // A row wraps once the summed measured widths of its tags reach 180 dp; margins are not
        // counted.
        int maxWidth = CommonUtil.dp(180);

        LinearLayout.LayoutParams lp = null;
        ll.setOrientation(LinearLayout.VERTICAL);
        int size = collection.size();
        if (size > 0) {
            LinearLayout llNewLine = new LinearLayout(this);
            LinearLayout.LayoutParams NewLine_lp = new LinearLayout.LayoutParams(-1,
                    -2);
            NewLine_lp.setMargins(0, CommonUtil.dp(6), 0, 0);
            llNewLine.setOrientation(LinearLayout.HORIZONTAL);
            int widthSoFar = 0;

            // The cached tag list; a tag's position in it sets the tag's colour below.
            ArrayList<String> alltags = LocalCacheDB.getInstance(this).getContent(LocalCacheDB.TYPE_CONTACTS_TAG);

            for (JsonNode tag : collection) {
                String tagName = CommonUtil.getStringFieldValue(tag, "name", "");
                int id = CommonUtil.getIntFieldValue(tag, "id", -1);
                CommonUtil.debug(TAG, "tagName = " + tagName);

                TextView txtTag = new TextView(this);
                txtTag.setText(tagName);
                txtTag.setTag(tagName);
                txtTag.setTextColor(getResources().getColor(android.R.color.white));
                txtTag.setTextSize(12);
                txtTag.setPadding(20, 0, 20, 3);
                txtTag.setGravity(Gravity.CENTER);
                txtTag.setBackgroundResource(R.drawable.bg_textview_corners);
                GradientDrawable sd = (GradientDrawable) txtTag.getBackground();

                // These two tag names always get colours 0 and 1.
                if (tagName.equals("朋友")){
                    sd.setColor(getResources().getColor(tagColor[0]));
                } else if (tagName.equals("快递")){
                    sd.setColor(getResources().getColor(tagColor[1]));
                } else {
                    if (alltags != null){
                        boolean found = false;
                        for (int i = 0; i < alltags.size(); i++) {
                            try {
                                JsonNode alltag = CommonUtil.jsonToNode(alltags.get(i));
                                if (id == CommonUtil.getIntFieldValue(alltag, "id", -2)){
                                    // The colour index follows the tag's position i in the cached
                                    // list: i 0 and 1 map to themselves, and from i 2 on it is
                                    // (i+1)%4, so i=2 gives 3, i=3 gives 0 and i=4 gives 1. A tag
                                    // not found, or no cache at all, gets a random colour that can
                                    // change between renders.
                                    if (i < 2)
                                        sd.setColor(getResources().getColor(tagColor[i]));
                                    else
                                        sd.setColor(getResources().getColor(tagColor[(i + 1) % 4]));
                                    found = true;
                                    break;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (!found) {
                            sd.setColor(getResources().getColor(tagColor[(int) (Math.random()*4)]));
                        }
                    } else {
                        sd.setColor(getResources().getColor(tagColor[(int) (Math.random()*4)]));
                    }
                }

                // Measuring with no constraints gives the tag's natural width, which the wrap
                // check needs.
                txtTag.measure(View.MeasureSpec.UNSPECIFIED,
                        View.MeasureSpec.UNSPECIFIED);
                lp = new LinearLayout.LayoutParams(txtTag.getMeasuredWidth(), -2);
                lp.setMargins(8, 0, 8, 0);

                // The running width includes the current tag. With widths of 70, 70 and 60 dp the
                // sum reaches 200 at the third tag, so that tag starts row two and widthSoFar
                // becomes 60. A tag wider than 180 dp on an empty row still gets its own new row.
                widthSoFar += txtTag.getMeasuredWidth();
                if (widthSoFar >= maxWidth) {
                    if (llNewLine.getChildCount() > 0) {
                        ll.addView(llNewLine, NewLine_lp);
                    }

                    llNewLine = new LinearLayout(this);
                    llNewLine.setLayoutParams(new LinearLayout.LayoutParams(-1,
                            -2));
                    llNewLine.setOrientation(LinearLayout.HORIZONTAL);
                    lp = new LinearLayout.LayoutParams(txtTag.getMeasuredWidth(),
                            txtTag.getMeasuredHeight());
                    llNewLine.addView(txtTag, lp);
                    widthSoFar = txtTag.getMeasuredWidth();
                } else {
                    llNewLine.addView(txtTag, lp);
                }
            }
            // Adds the last, partly filled row, which the loop never adds itself.
            if (llNewLine.getChildCount() > 0) {
                ll.addView(llNewLine, NewLine_lp);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_head:
                // Opens the profile by the account phone number when one is known, otherwise by
                // the shown username; with neither, the tap does nothing.
                if (!TextUtils.isEmpty(tel)) {
                    Intent intent = new Intent(CommunicationDetailActivity.this, UserDetailActivity.class);
                    intent.putExtra("tel", tel);
                    intent.putExtra("easemob_uid", emo_uid);
                    startActivity(intent);
                } else {
                    if (!TextUtils.isEmpty(ledi_id.getText().toString())) {
                        String username = ledi_id.getText().toString();
                        Intent intent = new Intent(CommunicationDetailActivity.this, UserDetailActivity.class);
                        intent.putExtra("username", username);
                        startActivity(intent);
                    }
                }
                break;

            case R.id.send_msg:
                // 注册用户发起私信，否则发送邀请
               if (isAccount){
                   // Chat opens only when a chat uid is known; otherwise the tap does nothing.
                   if (!TextUtils.isEmpty(emo_uid)) {
                       Intent chat = new Intent(this, ChatActivity.class);
                       chat.putExtra("userId", emo_uid);
                       chat.putExtra("nickname", title_user_name.getText().toString());
                       chat.putExtra("avatar_thumb", avatar);
                       chat.putExtra("username", ledi_id.getText().toString());
                       chat.putExtra("account_id", accountId);
                       chat.putExtra("tel", tel);
                       chat.putExtra("point_level", userStar);
                       startActivity(chat);
                   }
               } else {
                   // An invitation needs both a contact id and a saved mobile number. If the
                   // number is missing a toast is shown, and if the id is -1 nothing happens.
                   Intent intent = new Intent(this, MyInviteActivity.class);
                   if (userId != -1){
                       intent.putExtra("contact_id", userId);
                       if (!phone_number.isEmpty()){
                           intent.putExtra("number", phone_number);
                           intent.putExtra("name", title_user_name.getText().toString());
                           startActivity(intent);
                       } else {
                           new CustomToast(this, "您没有保存该联系人手机号", Toast.LENGTH_LONG);
                       }
                   }
               }
                break;
            case R.id.send_request:
                // Opens a new request screen in mode 5 for this contact id, using the shown
                // nickname.
                Intent request = new Intent(this, RequestNewActivity.class);
                request.putExtra("type", 5);
                request.putExtra("id", userId);
                request.putExtra("nickname", title_user_name.getText().toString());
                startActivity(request);
                break;
            // Picker confirmation: the name prefers "express_name" from node and falls back to the
            // title text. Each picked telephone is sent as JSON text in the "tels" list, and the
            // screen finishes with RESULT_FOR_EDIT.
            case R.id.titlebar_com_btn:
            case R.id.btn_11:
                name_value = CommonUtil.getStringFieldValue(node, "express_name", "");
                if (TextUtils.isEmpty(name_value)) {
                    name_value = title_user_name.getText().toString();
                }
                Intent data = new Intent();
                data.putExtra("id", userId);
                data.putExtra("name", name_value);
                data.putExtra("gender", gender);
                data.putExtra("addr", selAddr);
                data.putExtra("avatar", avatar);
                ArrayList<String> tells = new ArrayList<>();
                for (JSONObject temo : selTells) {
                    tells.add(temo.toString());
                }
                data.putStringArrayListExtra("tels", tells);
                setResult(RESULT_FOR_EDIT, data);
                finish();
                break;
             // Sends the delete request under position 3002; parseJsonResponse then calls
             // removeContact when the reply is ok.
             case R.id.ll_1: // delete
                nameValuePair.clear();
                String params = getNVPString(nameValuePair);
                String url = String.format("https://api.sample-app.example/contacts/%s?", userId) + params;
                addRequest(3, url, 3002);
                break;

            case R.id.ll_2: // 修改
                checkDataToEdit();
                break;

            default:
                break;
        }
    }

    /**
     * Passes the current contact JSON as "data" with type 23, when node is set, and starts the
     * edit screen for a result under RESULT_FOR_EDIT.
     */
    private void checkDataToEdit() {
        CommonUtil.debug(TAG, "checkDataToEdit");
        Intent edit = new Intent(CommunicationDetailActivity.this, CommunicationEditActivity.class);
        edit.putExtra("type", 23);
        if (node != null) {
            edit.putExtra("data", node.toString());
        }
        startActivityForResult(edit, RESULT_FOR_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_FOR_EDIT: // 修改成功
                // Only a result that carries data counts as an edit; the contact is then fetched
                // from the server again, not from the cache.
                if (resultCode == RESULT_FOR_EDIT && data != null) {
                    modify = true;
                    getNetData();
                }

                break;
        }
    }

    /**
     * 先从本地缓存读取联系人并显示，再从网络获取最新数据
     */
    private void getDetailFromDB() {
        // The cache key is "contact" plus the id, so id 42 gives "contact42"; parseJsonResponse
        // writes the same key and removeContact deletes it. If parsing throws IOException, neither
        // showInfo nor getNetData runs, so no request is sent.
        CommonUtil.debug(TAG, "getDetailFromDB");
        if (ldb == null) {
            ldb = LocalCacheDB.getInstance(this);
        }

        String json = ldb.getContact(this, "contact"+userId);
        try {
            node = CommonUtil.jsonToNode(json);
            showInfo();
            getNetData();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseJsonResponse(JsonNode node, int position) {
        super.parseJsonResponse(node, position);
        // Replies that are null or not ok are ignored, and the cached view stays as it is.
        if (node == null || !okStatus(node)) {
            return;
        }
        if (position == GETDETAIL) {
            JsonNode data = getJsonData(node);
            // An empty data object is ignored, so a blank reply never overwrites the cached
            // contact.
            if (data != null && data.size() > 0) {
                this.node = node.get("data");
                ldb.putCache("contact"+userId,this.node.toString(),LocalCacheDB.TYPE_CONTACT_DETAIL);
                showInfo();
            }
        } else if (position == 3002) {
            removeContact();
        }
    }

    private void removeContact() {
        // After a successful delete, shows a toast, removes the cached entry, returns
        // RESULT_FOR_EDIT with no data and closes the screen.
        new CustomToast(this, "删除联系人成功", Toast.LENGTH_SHORT);
        ldb = LocalCacheDB.getInstance(this);
        ldb.removeCache("contact"+userId,LocalCacheDB.TYPE_CONTACT_DETAIL);
        setResult(RESULT_FOR_EDIT);
        finish();
    }

    @Override
    protected boolean restoreState(Bundle savedInstanceState) {
        return true;
    }
}
