/*
 * Stores and reads one signed-in user's account, profile, contact, chat and review fields as
 * single key/value preferences through CommonUtil's put/get helpers, and maps an account-type code
 * to a badge icon on a TextView. Every field has a save method that writes under a fixed key and a
 * get method that reads that key back with a per-field default. Those defaults tell "never saved"
 * apart from a real value. Most strings default to null, some to "", most ints to -1, and a few
 * fields use 0, 1 or true. Every method is static synchronized, so all calls take the same class
 * lock and run one at a time. A save followed by a get is still two separate locked calls, not one
 * atomic step.
 */
package com.eltatix.util;

import android.content.Context;
import android.widget.TextView;

import com.eltatix.ledi.R;

public class AccountUtil {


    /**
     * Each constant is the preference key for one field. Renaming a string makes values saved
     * under the old key unreachable, because the getters would then read an empty key and fall
     * back to their defaults.
     */
    private static final String USERNAME = "username";
    private static final String REALNAME = "realname";
    private static final String NICKNAME = "nickname";
    private static final String AVATAR_THUMB = "avatar_thumb";
    private static final String ACCOUNT_ID = "account_id";
	private static final String ACCOUNT_NAME = "account_name";
	private static final String ACCOUNT_PWD = "account_password";
    private static final String ACCOUNT_TYPE = "account_type";
    private static final String BIRTH_YEAR = "birth_year";
    private static final String BIRTH_MONTH = "birth_month";
    private static final String BIRTH_DAY = "birth_day";
    private static final String BIO = "bio";
    private static final String CONTACT_ID = "contact_id";
    private static final String CONTACT_NAME = "contact_name";
    private static final String CONTACT_TELS = "contact_tels";
    private static final String CONTACT_ADDRS = "contact_addrs";
    private static final String CONTACT_GENDER = "contact_gender";
    private static final String EXAMINE_STATUS = "examine_status";

    
    private static final String EASEMOB_PASSWORD = "easemob_password";
    private static final String EASEMOB_UID ="easemob_uid";
    private static final String COMPLETED_STEP ="completed_step";
    private static final String TEL ="tel";
    private static final String QRCODE_THUMB = "qrcode_thumb";
    private static final String QRCODE_LARGE = "qrcode_large";
    private static final String REASON = "reason";

    private static final String COMPANY_NAME ="company_name";
    private static final String REQUESTABLE = "requestable";
    
    /**
     * Unlike the other keys this one is camelCase, and saveIsFirst/getIsFirst store an int under
     * it, not a boolean.
     */
    private static final String ISFIRST = "isFirst";
    
    //保存公司名称
    public static synchronized void saveCompany(Context cxt,String value)
    {
        CommonUtil.putPrefString(cxt, COMPANY_NAME, value);
    }
    public static synchronized String getCompany(Context cxt)
    {
        // Returns null when no company name has been saved.
        return CommonUtil.getPrefString(cxt, COMPANY_NAME, null);
    }
    public static synchronized void saveRequestable(Context cxt,boolean value){
    	 CommonUtil.putPrefBoolean(cxt, REQUESTABLE, value);
    }
    public static synchronized boolean  getRequestable(Context cxt){
    	// Defaults to true, so a user who never saved this setting counts as requestable.
    	return CommonUtil.getPrefBoolean(cxt, REQUESTABLE, true);
   }
	//二维码
    public static synchronized void saveQrcode(Context cxt,String value){
 	   // Writes only the thumbnail key. The large QR image has its own key, read and written by
 	   // getQRCODE_LARGE and saveQRCODE_LARGE.
 	   CommonUtil.putPrefString(cxt, QRCODE_THUMB, value);
   }
   public static synchronized String getQrcode(Context cxt){
	      return CommonUtil.getPrefString(cxt, QRCODE_THUMB, null);
  }
    
    /**
     * 存储用户名
     */
    public static synchronized void saveUsername(Context cxt,String value)
    {
        CommonUtil.putPrefString(cxt, USERNAME, value);
    }
    public static synchronized String getUsername(Context cxt)
    {
        return CommonUtil.getPrefString(cxt, USERNAME, null);
    }
    /**
     * 存储真名
     */
    public static synchronized void saveRealName(Context cxt,String value)
    {
        CommonUtil.putPrefString(cxt, REALNAME, value);
    }
    /**
     * 获取真名
     */
    public static synchronized String getRealName(Context cxt)
    {
        return CommonUtil.getPrefString(cxt, REALNAME, null);
    }
    /**
     * 存储昵称
     */
    public static synchronized void saveNickname(Context cxt,String value)
    {
        CommonUtil.putPrefString(cxt, NICKNAME, value);
    }
    /**
     * 获取昵称
     */
    public static synchronized String getNickname(Context cxt)
    {
        return CommonUtil.getPrefString(cxt, NICKNAME, null);
    }
    /**
     * 存储头像
     */
    public static synchronized void saveAvatar(Context cxt,String value)
    {
        CommonUtil.putPrefString(cxt, AVATAR_THUMB, value);
    }
    public static synchronized String getAvatar(Context cxt)
    {
    	// The fallback applies only when nothing was saved (null). A saved empty string is
    	// returned unchanged.
    	String avatar=CommonUtil.getPrefString(cxt, AVATAR_THUMB, null);
    	//默认头像
    	if(avatar==null){
    		avatar="http://express-img.qiniudn.com/uploads%2Fdefault.png-thumb";
    	}
        return avatar;
    }
    public static synchronized void saveAccountID(Context cxt,int value)
    {
        CommonUtil.putPrefInt(cxt, ACCOUNT_ID, value);
    }
    public static synchronized int getAccountID(Context cxt)
    {
        // -1 means no account id has been saved, so callers can test for -1 before using the id.
        return CommonUtil.getPrefInt(cxt, ACCOUNT_ID,-1);
    }

    public static synchronized void saveAccountType(Context cxt,int value)
    {
        CommonUtil.putPrefInt(cxt, ACCOUNT_TYPE, value);
    }
    public static synchronized int getAccountType(Context cxt)
    {
        return CommonUtil.getPrefInt(cxt, ACCOUNT_TYPE,-1);
    }
    public static synchronized void saveIsFirst(Context cxt,int value)
    {
        CommonUtil.putPrefInt(cxt, ISFIRST, value);
    }
    public static synchronized int getIsFirst(Context cxt)
    {
        // -1 until saveIsFirst has run once, which lets callers tell a fresh install from any
        // value they stored.
        return CommonUtil.getPrefInt(cxt, ISFIRST,-1);
    }

    
    //返回账户类型对应的图标，未知类型返回-1
    public static synchronized int getAccountTypeDrawable(int acctType) {
        // -1 is the sentinel for an unknown type. For example, acctType 3 gives
        // R.drawable.icon_express, while 0 or 5 falls through to default and stays -1.
        int id=-1;
        switch (acctType) {
            case 1:
                id=R.drawable.icon_vip;
                break;
            case 2:
                id= R.drawable.icon_ledi;
                break;
            case 3:
                id=R.drawable.icon_express;
                break;
            case 4:
                id=R.drawable.mall_icon;
                break;
            default:
                break;
        }
        return id;
    }
    /**
     * Sets the account type icon to the right of the text.
     */
    public static synchronized void setAccountTypeDrawable(int acctType,TextView tv) {
        // A null view makes the call a no-op, including the padding step at the end.
        if (tv==null){
        	return;
        }
        int id=getAccountTypeDrawable(acctType);
        // The resource id goes in the right (end) slot only. Left, top and bottom get 0, which
        // also removes any drawables that were set there before.
        if (id!=-1){
        	tv.setCompoundDrawablesWithIntrinsicBounds( 0, 0,
        			id, 0);
        }
        else{
        	// For an unknown type every compound drawable is cleared, so a badge left over from an
        	// earlier type does not stay on a reused view.
        	tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // CommonUtil.dp converts 6 dp for this device. The padding is set even when the drawables
        // were just cleared.
        tv.setCompoundDrawablePadding(CommonUtil.dp(6));
    }
    /**
     * Sets the account type icon to the right of the text.
     */
    public static synchronized void setAccountTypeDrawable(int acctType,TextView tv,int paddingEachDrawable) {
        if (tv==null){
        	return;
        }
        // paddingEachDrawable goes straight to setCompoundDrawablePadding, which takes pixels, so
        // callers must convert dp values themselves. Setting it before the drawables gives the
        // same result as setting it after.
        tv.setCompoundDrawablePadding(paddingEachDrawable);
        int id=getAccountTypeDrawable(acctType);
        if (id!=-1){
        	tv.setCompoundDrawablesWithIntrinsicBounds( 0, 0,
        			id, 0);
        }
        else{
        	tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * 存储账户名
     */
    public static synchronized void saveAccountName(Context cxt,String value)
	{
		CommonUtil.putPrefString(cxt, ACCOUNT_NAME, value);
	}
	public static synchronized String getAccountName(Context cxt)
	{
		// Returns null when no account name has been saved.
		return CommonUtil.getPrefString(cxt, ACCOUNT_NAME, null);
	}
	public static synchronized void saveAccountPassword(Context cxt,String value)
	{
		CommonUtil.putPrefString(cxt, ACCOUNT_PWD, value);
	}
	public static synchronized String getAccountPassword(Context cxt)
	{
		return CommonUtil.getPrefString(cxt, ACCOUNT_PWD, null);
	}
    public static synchronized void saveBirthYear(Context cxt,int value)
    {
        CommonUtil.putPrefInt(cxt, BIRTH_YEAR, value);
    }
    public static synchronized int getBirthYear(Context cxt)
    {
        // Year, month and day default to -1 each and are stored separately, so any one can be set
        // while the others are still -1.
        return CommonUtil.getPrefInt(cxt, BIRTH_YEAR, -1);
    }
    public static synchronized void saveBirthMonth(Context cxt,int value)
    {
        CommonUtil.putPrefInt(cxt, BIRTH_MONTH, value);
    }
    public static synchronized int getBirthMonth(Context cxt)
    {
        return CommonUtil.getPrefInt(cxt, BIRTH_MONTH, -1);
    }
    public static synchronized void saveBirthDay(Context cxt,int value)
    {
        CommonUtil.putPrefInt(cxt, BIRTH_DAY, value);
    }
    public static synchronized int getBirthDay(Context cxt)
    {
        return CommonUtil.getPrefInt(cxt, BIRTH_DAY, -1);
    }
    public static synchronized void saveBio(Context cxt,String value)
    {
        CommonUtil.putPrefString(cxt, BIO, value);
    }
    public static synchronized String getBio(Context cxt)
    {
        return CommonUtil.getPrefString(cxt, BIO,null);
    }
    public static synchronized void saveContactId(Context cxt,int value)
    {
        CommonUtil.putPrefInt(cxt, CONTACT_ID, value);
    }
    public static synchronized int getContactId(Context cxt)
    {
        // -1 means no contact id has been saved.
        return CommonUtil.getPrefInt(cxt, CONTACT_ID, -1);
    }
    public static synchronized  void saveContactName(Context cxt,String value)
    {
        CommonUtil.putPrefString(cxt, CONTACT_NAME, value);
    }
    public static synchronized  String getContactName(Context cxt)
    {
        return CommonUtil.getPrefString(cxt, CONTACT_NAME,null);
    }
    public static synchronized  void saveContactTels(Context cxt,String value)
    {
        CommonUtil.putPrefString(cxt, CONTACT_TELS, value);
    }
    public static synchronized  String getContactTels(Context cxt)
    {
        return CommonUtil.getPrefString(cxt, CONTACT_TELS,null);
    }
    public static synchronized  void saveContactAddrs(Context cxt,String value)
    {
        CommonUtil.putPrefString(cxt, CONTACT_ADDRS, value);
    }
    public static synchronized String getContactAddrs(Context cxt)
    {
        return CommonUtil.getPrefString(cxt, CONTACT_ADDRS,null);
    }
    public static synchronized  void saveContactGender(Context cxt,int value)
    {
        CommonUtil.putPrefInt(cxt, CONTACT_GENDER, value);
    }
    public static synchronized  int getContactGender(Context cxt)
    {
        // Defaults to 1, not -1 like most int getters, so an unset gender reads the same as a
        // stored 1.
        return CommonUtil.getPrefInt(cxt, CONTACT_GENDER,1);
    }

    public static synchronized void saveExamineStatus(Context cxt,int value)
    {
        CommonUtil.putPrefInt(cxt, EXAMINE_STATUS, value);
    }

    public static synchronized int getExamineStatus(Context cxt)
    {
        // Defaults to 0, not -1, so an unset status cannot be told apart from a saved 0.
        return CommonUtil.getPrefInt(cxt, EXAMINE_STATUS, 0);
    }
    
    public static synchronized void saveEasemobPassword(Context cxt,String value){
    	CommonUtil.putPrefString(cxt, EASEMOB_PASSWORD, value);
    }
    public static synchronized String getEasemobPassword(Context cxt){
    	// Defaults to "" rather than null, so callers get a non-null string even before any chat
    	// credentials are saved. getEasemobUid does the same.
    	return CommonUtil.getPrefString(cxt, EASEMOB_PASSWORD, "");
    }
    
    
    public static synchronized void saveEasemobUid(Context cxt,String value){
    	CommonUtil.putPrefString(cxt, EASEMOB_UID, value);
    }
    public static synchronized String getEasemobUid(Context cxt){
    	return CommonUtil.getPrefString(cxt, EASEMOB_UID, "");
    }
    
    
    public static synchronized void saveCompletedStep(Context cxt,int value){
    	CommonUtil.putPrefInt(cxt, COMPLETED_STEP,value);
    }
    public static synchronized int getCompletedStep(Context cxt){
    	// -1 until a step has been saved.
    	return CommonUtil.getPrefInt(cxt, COMPLETED_STEP, -1);
    }
    
    //电话
    public static synchronized void saveTEL(Context cxt,String value){
    	CommonUtil.putPrefString(cxt, TEL,value);
    }
    public static synchronized String getTEL(Context cxt){
    	// Defaults to "", as do getQRCODE_LARGE and getREASON.
    	return CommonUtil.getPrefString(cxt, TEL, "");
    }
    
  //二维码大图
    public static synchronized void saveQRCODE_LARGE(Context cxt,String value){
    	CommonUtil.putPrefString(cxt, QRCODE_LARGE,value);
    }
    public static synchronized String getQRCODE_LARGE(Context cxt){
    	return CommonUtil.getPrefString(cxt, QRCODE_LARGE, "");
    }
    
  //退回原因
    public static synchronized void saveREASON(Context cxt,String value){
    	CommonUtil.putPrefString(cxt, REASON,value);
    }
    public static synchronized String getREASON(Context cxt){
    	return CommonUtil.getPrefString(cxt, REASON, "");
    }
}
