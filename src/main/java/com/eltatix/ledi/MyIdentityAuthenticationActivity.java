/*
 * Shows the signed-in user's identity verification. On start it reads the cached account type and
 * review status from AccountUtil, then either requests the verification record from the server,
 * switches the screen to a rejected or pending-review state, or sends the user to
 * RegisterActivity. getAccountData fills the views first from cached account values and queues a
 * GET tagged GET_AUTH_INFO. parseJsonResponse then overwrites those views from the reply and keeps
 * the reply in data, so later registration launches carry it. Returns from registration arrive in
 * onActivityResult under RESULT_FROM_REGISTER, and the company row and retry text reopen
 * registration at fixed steps.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;

import org.codehaus.jackson.JsonNode;

/**
 * 身份认证界面
 */
public class MyIdentityAuthenticationActivity extends BaseTitleActivity
        implements View.OnClickListener {
    /**
     * Flag passed with the auth info GET; parseJsonResponse does not check its flag, so every
     * reply is read as auth info.
     */
    private final int GET_AUTH_INFO = 0;
    // 注册页面返回
    private final int RESULT_FROM_REGISTER = 11;

    /**
     * Read from AccountUtil in initContent and not refreshed afterwards; onActivityResult relies
     * on this start-time value, and -1 means it has not been read yet.
     */
    private int accountType = -1;
    /**
     * Review status from AccountUtil: the branches treat 0 as not submitted, 1 as pending, 2 as
     * approved and 3 as rejected; any other value leaves the default layout untouched.
     */
    private int examinaStatus = 0;
    /** 用户头像 **/
    private GlideCircleImageView real_pic;
    private TextView realname;
    private TextView idNumber;
    private TextView company;
    private LinearLayout company_layout;
    private ImageView company_divider;
    // 讲明文字
    private TextView txt_msg;
    /**
     * Auth record from the latest successful reply; it stays null until one arrives and is
     * forwarded as JSON text to RegisterActivity by startRegister.
     */
    private JsonNode data;

    /**
     * Retry prompt; it is hidden while data loads, and only showExaminaFail shows it and gives it
     * a click listener.
     */
    private TextView examina_again;
    // 身份证号分隔线
    private ImageView idNum_divider;

    @Override
    protected boolean restoreState(Bundle savedInstanceState) {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_identity_authentication;
    }

    @Override
    protected int getTitleLayout() {
        return R.layout.activity_title_detail;
    }

    @Override
    protected int getTitleStrId() {
        return R.string.own_identity_authentication;
    }

    /** 初始化界面 **/
    @Override
    protected void initContent() {
        this.real_pic = (GlideCircleImageView) findViewById(R.id.real_pic);
        this.real_pic.setOnClickListener(this);
        this.realname = (TextView) findViewById(R.id.txt_realname);
        this.idNumber = (TextView) findViewById(R.id.id_number_value);
        idNumber.setOnClickListener(this);
        this.company = (TextView) findViewById(R.id.company_value);
        this.company.setOnClickListener(this);
        this.company_layout = (LinearLayout) findViewById(R.id.company_layout);
        this.company_layout.setOnClickListener(this);
        this.company_divider = (ImageView) findViewById(R.id.company_divider);
        this.txt_msg = (TextView) findViewById(R.id.txt_msg);
        this.idNum_divider = (ImageView) findViewById(R.id.id_num_divider);

        this.examina_again = (TextView) findViewById(R.id.examina_again);

        // Only merchant accounts (type 3), or personal accounts (type 2) with status 2, load data;
        // e.g. type 2 with status 1 shows the pending message instead.
        accountType = AccountUtil.getAccountType(this);
        examinaStatus = AccountUtil.getExamineStatus(this);
        // 如果是商家用户或个人用户,且审核通过.则获取用户数据
        if (accountType == 3 || (accountType == 2 && examinaStatus == 2)) {
            getAccountData();
        } else {
            // Not submitted: registration restarts at step 2 with account type 0, the same entry
            // point the retry text uses.
            if (examinaStatus == 0) {// 未提交等待审核
                startRegister(0, 2);
            } else if (examinaStatus == 3) {// 提交未通过.要求再次提交
                showExaminaFail();
            } else if (examinaStatus == 1) {// 提交待审核.等待审核
                showExaminaIng();
            }
        }

        // Backgrounds are applied after the branch, so they are set even when registration has
        // just been launched.
        FrameLayout fl_bg = (FrameLayout) findViewById(R.id.fl_bg);
        ImageUtil.setBackground(this, fl_bg, R.drawable.me_setting_bg);
        LinearLayout ll_bg = (LinearLayout) findViewById(R.id.ll_id_bg);
        ImageUtil.setBackground(this, ll_bg, R.drawable.bg_idcard);

    }

    /** 从服务器获取用户认证信息 **/
    private void getAccountData() {

        // The request is queued before the cached fallback below, so its reply may later overwrite
        // the values set here.
        this.examina_again.setVisibility(View.GONE);
        this.nameValuePair.clear();
        String url = "https://api.courier-app.example/accounts/auth_info?"
                + this.getNVPString(this.nameValuePair);
        this.addRequestGet(url, GET_AUTH_INFO);

        // Cached values fill the screen until the reply arrives; the account type is read again
        // here rather than taken from the field.
        int account_type = AccountUtil.getAccountType(this);
        int reg_step = AccountUtil.getCompletedStep(this);
        String url2 = AccountUtil.getAvatar(this);
        String name = AccountUtil.getRealName(this);

        if (account_type == 3) {// 企业用户
            // Enterprise accounts show cached data only at completed step 3; at any other step
            // nothing is filled here, and the reply alone fills the views.
            if (reg_step == 3) {
                if (!TextUtils.isEmpty(url2)) {
                    ImageUtil.setImageUrlAndBorder(real_pic, url2,
                            R.drawable.portrait_man,
                            R.drawable.portrait_intimate_no_intimacy);
                }
                if (!TextUtils.isEmpty(name)) {
                    this.realname.setText(name);
                }
                String company = AccountUtil.getCompany(this);
                if (!TextUtils.isEmpty(company))
                    this.company.setText(company);
            }
        } else {// 个人用户和未选择账号类型用户
            // Other account types need completed step 4; e.g. step 2 reopens RegisterActivity at
            // step 2 with the cached type while the auth request is already in flight.
            switch (reg_step) {
                case 4:
                    if (!TextUtils.isEmpty(url2)) {
                        ImageUtil.setImageUrlAndBorder(real_pic, url2,
                                R.drawable.portrait_man,
                                R.drawable.portrait_intimate_no_intimacy);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        this.realname.setText(name);
                    }
                    // GONE collapses the company row, unlike the INVISIBLE used after a type 2
                    // reply, which keeps its space.
                    this.company_layout.setVisibility(View.GONE);
                    this.company_divider.setVisibility(View.GONE);
                    break;
                default:
                    startRegister(account_type, reg_step);
                    break;
            }
        }
    }

    /**
     * 启动注册页面
     * 
     * @param accountType
     *            账号类型
     * @param step
     *            注册流程
     */
    private void startRegister(int accountType, int step) {
        Intent intent = new Intent(MyIdentityAuthenticationActivity.this,
                RegisterActivity.class);
        // Extras read by RegisterActivity: a fixed type code 110, plus the account type and
        // completed step to resume from; data is added only once a reply has been stored.
        intent.putExtra("type", 110);
        intent.putExtra("account_type", accountType);
        intent.putExtra("completed_step", step);
        if (data != null) {
            intent.putExtra("data", data.toString());
        }
        // Request code RESULT_FROM_REGISTER routes the return to onActivityResult.
        startActivityForResult(intent, RESULT_FROM_REGISTER);
    }

    /** 解析获取到的用户认证信息 **/
    @Override
    protected void parseJsonResponse(JsonNode response, int flag) {
        super.parseJsonResponse(response, flag);
        // On failure it shows the server's message, or a default network error text, and leaves
        // the previous data unchanged.
        if (!this.okStatus(response)) {
            String err = CommonUtil.getStringFieldValue(response, "message",
                    "网络异常");
            new CustomToast(this, err, Toast.LENGTH_SHORT);
            return;
        }
        // Stored before the type check, so startRegister sends the latest record even when its
        // account_type matches neither branch.
        data = this.getJsonData(response);
        if (data != null) {
            // The branch follows the server's account_type, not the cached one; types other than 2
            // or 3 store data but change no view.
            int accountType = CommonUtil.getIntFieldValue(data, "account_type",
                    -1);
            if (accountType == 3) {// 企业认证用户
                ImageUtil.setImageUrlAndBorder(real_pic,
                        AccountUtil.getAvatar(MyIdentityAuthenticationActivity.this),
                        R.drawable.portrait_man, 0);
                String name = AccountUtil
                        .getRealName(MyIdentityAuthenticationActivity.this);
                if (TextUtils.isEmpty(name)) {
                    name = "";
                }
                realname.setText(name);
                // 企业认证用户需显示身份证号
                idNumber.setText(CommonUtil.getStringFieldValue(data,
                        "id_card_num", ""));
                // The company name sits in a nested express_company object; without that object
                // the company text keeps its cached value.
                JsonNode comp = data.get("express_company");
                if (comp != null) {
                    company.setText(CommonUtil.getStringFieldValue(comp, "name",
                            ""));
                }
            } else if (accountType == 2) {// 个人用户
                // 显示头像
                ImageUtil.setImageUrlAndBorder(real_pic,
                        AccountUtil.getAvatar(MyIdentityAuthenticationActivity.this),
                        R.drawable.portrait_man, 0);
                String name = AccountUtil
                        .getRealName(MyIdentityAuthenticationActivity.this);
                if (TextUtils.isEmpty(name)) {
                    name = "";
                }
                realname.setText(name);
                // 个人用户需要显示部分隐藏的身份证号
                String num = CommonUtil.getStringFieldValue(data, "id_card_num",
                        "");
                if (!TextUtils.isEmpty(num)) {
                    // Keeps the first five and last four characters; e.g. the 12 characters
                    // ABCDEFGHIJKL become ABCDE***IJKL.
                    num = setHalfHide(num, 5, 4, "*");
                }
                idNumber.setText(num);
                // 个人用户不显示公司名
                company_layout.setVisibility(View.INVISIBLE);
                company_divider.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 字符串的中间部分使用其它字符进行替换<br>
     * 
     * @param str
     *            要处理的字符串
     * @param firstnum
     *            字符串起始保留个数
     * @param endnum
     *            字符串结尾保留个数
     * @param instead
     *            要替换字符串中的字符
     * @return 替换后的字符串
     */
    private String setHalfHide(String str, int firstnum, int endnum,
            String instead) {
        // Masks everything between the kept head and tail with one copy of instead per character,
        // but copies spaces through unchanged.
        int len = str.length();
        // Strings shorter than firstnum + endnum keep only one character at each end; e.g.
        // ABCDEFGH (8 < 9) becomes A******H.
        if (len < (firstnum + endnum)) {
            firstnum = 1;
            endnum = 1;
        }
        String str1 = str.substring(0, firstnum);
        String str2 = str.substring(len - endnum);
        String str3 = str.substring(firstnum, len - endnum);
        StringBuffer res_buff = new StringBuffer();
        // Each pass takes the single character at i; the last index uses substring(i), which
        // yields that same one character.
        for (int i = 0; i < str3.length(); i++) {
            String letter;
            if (i < str3.length() - 1) {
                letter = str3.substring(i, i + 1);
            } else {
                letter = str3.substring(i);
            }
            res_buff.append(letter.equals(" ") ? " " : instead);
        }
        return (str1 + res_buff.toString() + str2);
    }

    /** 帐号身份审核不通过需要重新申请 **/
    private void showExaminaFail() {
        // The message text shows the rejection reason stored by AccountUtil.
        this.txt_msg.setText(AccountUtil.getREASON(this));

        // 隐藏身份证号显示
        idNumber.setVisibility(View.GONE);
        idNum_divider.setVisibility(View.GONE);
        // 隐藏公司名称显示
        this.company_layout.setVisibility(View.INVISIBLE);
        this.company_divider.setVisibility(View.INVISIBLE);
        // The retry text gets its listener only here, so in other states tapping it does nothing.
        this.examina_again.setVisibility(View.VISIBLE);
        this.examina_again.setOnClickListener(this);
    }

    /** 帐号身份已提交，等待审核结果 **/
    private void showExaminaIng() {
        this.txt_msg.setText("您尚未通过审核，请耐心等待，谢谢。");
        this.idNumber.setVisibility(View.GONE);
        this.idNum_divider.setVisibility(View.GONE);
        this.company_layout.setVisibility(View.INVISIBLE);
        this.company_divider.setVisibility(View.INVISIBLE);
        // Pending review leaves nothing to resubmit, so the retry text is collapsed.
        this.examina_again.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_FROM_REGISTER:// 从注册页面跳转回来实用
                // Runs for any result code; when the start-time type is below 2 (-1, 0 or 1), the
                // screen closes instead of staying on an unverified account.
                if (this.accountType < 2) {// 账号类型未达到认证要求时关闭页面
                    this.finish();
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the company row and the retry text are handled; taps on the other views registered
        // with this listener fall to default and do nothing.
        switch (v.getId()) {
            case R.id.company_layout:// 点击公司名称实用
                // Reopens registration as an enterprise account (type 3) at completed step 3.
                startRegister(3, 3);
                break;
            case R.id.examina_again:// 审核失败时，点击再次发起审核实用
                startRegister(0, 2);
                break;
            default:
                break;
        }
    }
}
