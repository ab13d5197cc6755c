/*
 * Shows the signed-in user's account screen as a list of section headers and rows whose positions
 * are fixed by intiRowCount before the adapter is built. Tapping a row opens an editor screen for
 * a result, a dialog to pick the portrait from a picker or the camera, or a full-size QR code
 * viewer. onActivityResult refreshes the list when an editor reports a change; for the portrait it
 * chains camera capture into a crop and saves the cropped bitmap, keeping its path in imgPath.
 * closeThis uploads a pending portrait before finishing and sets result 11 on success or 12 on
 * failure. The inner adapter reads each displayed value from AccountUtil or PrefUtil every time a
 * row is bound.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.PrefUtil;
import com.eltatix.view.CustomDialog;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.settingcell.HeaderCell;
import com.eltatix.view.settingcell.TextCell;
import com.eltatix.view.settingcell.TextPortraitCell;
import com.eltatix.view.settingcell.TextValuesCell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class MyAccountActivity extends BaseTitleActivity{

	/**
	 * Created in initContent and refreshed with notifyDataSetChanged after every result that
	 * changes shown data.
	 */
	private ListAdapter listAdapter;
	/**
	 * List positions assigned by intiRowCount; getItemViewType, isEnabled, getView and the click
	 * handler all compare positions against these fields, so they must be set before the list is
	 * shown.
	 */
	private int nickRow;
	private int portraitRow;
	private int lediIdRow;
	private int qrCodeRow;
	private int idAuthRow;
	private int idSecurityRow;
	private int constellationRow;
	private int mottoRow;
	
	private int expressPersonRow;
	private int expressPhoneRow;
	private int expressAddrRow;
	
	/**
	 * Total number of positions, headers included, used as the adapter's count.
	 */
	private int rowCount;
	private int section0;
	private int section1;
	private int section2;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private final int MY_EXPRESS_INFO_RESULT = 0;
	private final int MY_IDENTITY_RESULT = 1;
	private final int MY_PAYMENT_RESULT = 2;
	private final int MY_PORTRAIT_RESULT = 3;
	private final int MY_BASIC_INFO_RESULT = 4;
	private final int MY_IS_PROTECTED = 5;
	
	/**
	 * Set by the portrait dialog's buttons so that the MY_PORTRAIT_RESULT handler knows whether
	 * the result carries a picked path or comes from the camera.
	 */
	private boolean isFromGallery = true;
	/**
	 * Path of a new portrait waiting to be uploaded; empty means nothing is pending, and closeThis
	 * then just finishes.
	 */
	private String imgPath = "";
	/**
	 * File the camera writes into, kept so the crop step can read the same picture.
	 */
	private Uri outputFileUri;
	
	/**
	 * Moves from 0, set when the camera starts, to 2, set when the crop starts, so that two
	 * results with the same request code are told apart.
	 */
	private int photoType = -1;					//0:original; 2:crop
	
	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_setting;
	}
	
	@Override
	protected int getTitleStrId() {
		return R.string.str_my_account;
	}
		
	/**
	 * Numbers the rows in display order with post-increment, giving section0=0, portraitRow=1
	 * through mottoRow=6, section1=7, expressAddrRow=10, section2=11, idAuthRow=13 and
	 * rowCount=14. Moving a line here moves that row on screen.
	 */
	private void intiRowCount() {
		rowCount = 0;
		section0 = rowCount++;
		portraitRow = rowCount++;
		nickRow = rowCount++;
		lediIdRow = rowCount++;
		qrCodeRow = rowCount++;
		constellationRow = rowCount++;
		mottoRow = rowCount++;
		
		section1 = rowCount++;
		expressPersonRow = rowCount++;
		expressPhoneRow = rowCount++;
		expressAddrRow = rowCount++;
		
		section2 = rowCount++;
		idSecurityRow = rowCount++;
		idAuthRow = rowCount++;
	}
	
	@Override
	protected void initContent() {
		// Row positions must exist before the adapter or click listener reads them.
		intiRowCount();
		listAdapter = new ListAdapter(this);
		ListView listView = (ListView) findViewById(R.id.lst_setting);
		CommonUtil.debug(TAG, "initContent listView = " + listView);
		
		LinearLayout rl_bg = (LinearLayout) findViewById(R.id.rl_bg);
		ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);
		// A selector alpha of 0 hides the default press highlight, so only the cell backgrounds
		// show.
		listView.getSelector().setAlpha(0);
		ImageUtil.setBackground(this, listView, R.drawable.me_setting_list_bg);
		
		if (listView != null) {
			listView.setAdapter(listAdapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					CommonUtil.debug(TAG, "onItemClick, position = " + position);
					// The basic-info header and the nickname, constellation and motto rows all
					// open the same basic info editor.
					if (position == section0
							|| position == nickRow
							|| position == mottoRow
							|| position == constellationRow) {
						Intent intent = new Intent(MyAccountActivity.this, ModifyBasicInfoActivity.class);
						startActivityForResult(intent, MY_BASIC_INFO_RESULT);
						
					} else if (position == portraitRow) {
						// Both buttons report back under MY_PORTRAIT_RESULT; only isFromGallery
						// records which one was used.
						CustomDialog dialog = new CustomDialog(MyAccountActivity.this,
								R.string.str_add_photo,
								R.string.str_select_gallery,
								R.string.str_take_photo,
								
								
								new IDialogCallback() {
									
									@Override
									public void onBtn2Click() {
										isFromGallery = false;
										takePhoto(MY_PORTRAIT_RESULT);
									}
									
									@Override
									public void onBtn1Click() {
										isFromGallery = true;
										// The picker is started by action name with type 4, and it
										// returns the chosen file path in the extra read in
										// onActivityResult.
										Intent intent = new Intent("com.eltatix.ACTION_PICK");
										intent.putExtra("type", 4);
										startActivityForResult(intent, MY_PORTRAIT_RESULT);									
									}
								});
						dialog.show();
					} else if (position == section1
							|| position == expressAddrRow
							|| position == expressPersonRow
							|| position == expressPhoneRow) {
						Intent myexpress = new Intent(MyAccountActivity.this, MyExpressInfoActivity.class);
						startActivityForResult(myexpress, MY_EXPRESS_INFO_RESULT);
					} else if (position == idAuthRow) {
						Intent identitiy = new Intent(MyAccountActivity.this, MyIdentityAuthenticationActivity.class);
						startActivityForResult(identitiy, MY_IDENTITY_RESULT);
					} else if (position == idSecurityRow) {
						startMyAccountSecurity();
					} else if (position == qrCodeRow) {
						// The large QR code URL is wrapped as a one-element array, [{"url": ...}],
						// which is the shape ImageShowActivity reads from "pictures"; nothing
						// opens when no URL is stored.
						String Qrcode = AccountUtil.getQRCODE_LARGE(MyAccountActivity.this);
						if (!TextUtils.isEmpty(Qrcode)) {
							JSONObject obj = new JSONObject();
							JSONArray temp = new JSONArray();
							try {
								obj.put("url", Qrcode);
								temp.put(obj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Intent intent = new Intent(MyAccountActivity.this, ImageShowActivity.class);
							intent.putExtra("type", 0);
							intent.putExtra("pictures", temp.toString());
							startActivity(intent);
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * Launches the system camera so that it writes into a new picture file. Without an SD card it
	 * only shows a toast, and when no file path can be generated no camera is started.
	 */
	private void takePhoto(int activityForResult) {
		CommonUtil.debug(TAG, "takePhoto activityForResult = " + activityForResult);
		if (!CommonUtil.isSDExists()) {
			CustomToast.makeText(this, "sd卡不可用", Toast.LENGTH_SHORT).show();
    		return;
    	}
		
		// Marks the next portrait result as a raw camera shot, so onActivityResult starts the crop
		// step.
		photoType = 0;
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		File file = CommonUtil.generatePicturePath();
		if (file != null) {
			outputFileUri = Uri.fromFile(file);
			// Only portrait shots on a device with a front camera get the extra camerasensortype
			// value.
			if (activityForResult == MY_PORTRAIT_RESULT && CommonUtil.hasFrontFacingCamera()) {
				intent.putExtra("camerasensortype", 2);
			}
			
			// The camera writes the full image to outputFileUri, which is kept so the picture
			// can be added to the gallery and cropped afterwards.
			intent.putExtra("output", outputFileUri);
			startActivityForResult(intent, activityForResult);
		}
		
		
	}
	
	/**
	 * For the portrait, a result runs up to three stages in turn: a picked path is used directly,
	 * a camera shot is sent to the crop activity, and the crop result is written to a file. The
	 * other request codes only refresh the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case MY_PORTRAIT_RESULT:
			// A cancelled pick, shot or crop leaves imgPath as it was.
			if (resultCode == RESULT_CANCELED) {
				break;
			}
			
			// A picked picture needs no cropping here; its path is shown at once through the
			// portrait row.
			if (isFromGallery) {
				imgPath = data.getStringExtra("select_only_one_picture");
				listAdapter.notifyDataSetChanged();
				break;
			}
			
			// A raw camera shot is first added to the media gallery, then cropped to a square.
			if (photoType == 0) {
				CommonUtil.addMediaToGallery(outputFileUri.getPath());
				Intent intent = new Intent();  
				intent.setAction("com.android.camera.action.CROP");
				intent.setDataAndType(outputFileUri, "image/*");
				//下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
				intent.putExtra("crop", "true");
				// aspectX aspectY 是宽高的比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX outputY 是裁剪图片宽高
				intent.putExtra("outputX", 150);
				intent.putExtra("outputY", 150);
				// With return-data the crop activity puts the bitmap itself in the "data" extra,
				// which the save branch reads.
				intent.putExtra("return-data", true);
				// Switches to the crop stage, so the next result under the same request code
				// reaches the save branch.
				photoType = 2;
				startActivityForResult(intent, MY_PORTRAIT_RESULT);
				break;
			}
			
			// Crop result: the returned bitmap is encoded as JPEG at quality 100 in memory, then
			// written to a freshly generated picture file.
			if (resultCode == RESULT_OK){
	        	Bitmap bmap = data.getParcelableExtra("data");
	        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            bmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	            File pic = CommonUtil.generatePicturePath();
	            try {
	                FileOutputStream fos = new FileOutputStream(pic);
	                fos.write(baos.toByteArray());
	                fos.flush();
	                fos.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            // The saved file becomes the pending portrait; the upload itself waits until
	            // closeThis.
	            imgPath = pic.getPath();
	            listAdapter.notifyDataSetChanged();
			}
			break;
		case MY_BASIC_INFO_RESULT:
			// Result 11 from the editor means data changed; the list is redrawn and 11 is passed
			// on to this screen's caller.
			if (resultCode == 11) {
				listAdapter.notifyDataSetChanged();
				setResult(resultCode);
			}
			break;
		case MY_IS_PROTECTED:
			// Result 11 redraws the list so the security row reads the new PrefUtil.isProtected
			// value.
			if (resultCode == 11) {
				listAdapter.notifyDataSetChanged();
			} else if (resultCode == 12) {
				new CustomToast(this, "账号保护设置失败", Toast.LENGTH_SHORT);
				return;
			}
			
			break;
		default:
			break;
		}
	}
	
	private void startMyAccountSecurity() {
		Intent intent = new Intent(MyAccountActivity.this, MyAccountSecurityActivity.class);
		startActivityForResult(intent, MY_IS_PROTECTED);
	}
		
	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}
	
	/**
	 * Runs on close: with a pending portrait it sends a multipart PUT holding the image and the
	 * auth token, shows progress until the reply arrives and finishes from the callback; without
	 * one it finishes at once.
	 */
	@Override
	protected void closeThis() {
		if (!TextUtils.isEmpty(imgPath)) {
			showProgressDialog();
			RequestParams params = new RequestParams();
			try {
				
				File paper = new File(imgPath);
				String filename;
				// The length is divided as a long, so KB are rounded down; 819,200 bytes gives 800
				// and 820,000 bytes also gives 800, so both are sent as is, while 821,248 bytes
				// gives 802 and is compressed into a new file first.
				double size = paper.length() / 1024;
				if (size <= 800) {
					// A name that cannot be derived from the path falls back to avatar.jpg.
					filename = CommonUtil.getFileName(imgPath);
					if (filename == null) {
						filename = "avatar.jpg";
					}
					
					params.put("avatar", paper, "image/jpeg", filename);
					
				} else {
					File file = CommonUtil.generatePicturePath();
					CommonUtil.compressBmpToFile(imgPath, file);
					filename = file.getName();
					if (filename == null) {
						filename = "avatar.jpg";
					}
					params.put("avatar", file, "image/jpeg", filename);
				}
				
				params.put("auth_token", Consts.CURRENT_USER_TOKEN);
			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		
			AsyncHttpClient client = new AsyncHttpClient();
			client.put("https://api.sample.example/accounts/alert_basic_info", params, new JsonHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					AccountUtil.saveAvatar(MyAccountActivity.this, "file://" + imgPath);
					imgPath = "";
					setResult(11);
					closeProgressDialog();
					finish();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString,
							throwable);
					// Each of the two failure overloads reports 12 to the caller and still closes
					// the screen, so the screen never stays open after an upload attempt.
					setResult(12);
					closeProgressDialog();
					finish();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable,
							errorResponse);
					setResult(12);
					closeProgressDialog();
					finish();
				}

			});
		} else {
			finish();
		}
		
	}
	
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Builds each row from the current account data; it keeps no data of its own, so
	 * notifyDataSetChanged is all it needs to show changes.
	 */
	private class ListAdapter extends BaseAdapter {

		private Context mContext;
		
		public ListAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int i) {
			// Headers and the ID row are not enabled, so the list does not treat them as
			// clickable.
			return i == portraitRow
					|| i == nickRow
					|| i == qrCodeRow
					|| i == constellationRow
					|| i == mottoRow
					|| i == expressPersonRow
					|| i == expressPhoneRow
					|| i == expressAddrRow
					|| i == idSecurityRow
					|| i == idAuthRow;
				
		}

		@Override
		public int getCount() {
			return rowCount;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Uses four view types: 0 header, 1 single-value text, 2 portrait, 3 two-value text. The
		 * list passes back a recycled view of the same type, so each cast matches the view built
		 * for that type.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			int type = getItemViewType(i);
			if (type == 0) {
				if (view == null) {
					view = new HeaderCell(mContext);
				}
				HeaderCell textCell = (HeaderCell) view;
				// Every header gets the same colour and size of 12; its text depends on which
				// section position it is.
				textCell.setTextColorAndSize(R.color.request_set_title, 12);
				if (i == section0) {
					textCell.setText(R.string.str_basic_info);
				} else if (i == section1) {
					textCell.setText(R.string.str_express_info);
				} else if (i == section2) {
					textCell.setText(R.string.str_other_info_section);
				}
			} else if (type == 1) {
				if (view == null) {
					view = new TextCell(mContext, 0);
				}
				
				TextCell textCell = (TextCell) view;
				textCell.setTextColor(R.color.request_set_title_useful);
				textCell.setTextSize(13.0F);
				textCell.setRightTextColorAndSize(R.color.request_set_title_useless, 13);
				
				if (i == nickRow) {
					String nickname = AccountUtil.getNickname(mContext);
					if (TextUtils.isEmpty(nickname)) {
						nickname = "";
					}
					textCell.setTextAndValue(R.string.str_nick, nickname);
					textCell.setArrowShow(true);
				} else if (i == lediIdRow) {
					String username = AccountUtil.getUsername(mContext);
					if (TextUtils.isEmpty(username)) {
						username = "";
					}
					textCell.setTextAndValue(R.string.str_ledi_id, username);
					textCell.setArrowShow(false);
				} else if (i == qrCodeRow) {
					textCell.setTextAndValueDrawable(R.string.str_qrcode_id, R.drawable.me_qrcode);
					textCell.setArrowShow(false);
				} else if (i == constellationRow) {
					int year = AccountUtil.getBirthYear(mContext);
					int month = AccountUtil.getBirthMonth(mContext);
					int day = AccountUtil.getBirthDay(mContext);
					// A zero year, month or day leaves the value blank; otherwise, for example,
					// 1990, 3, 7 is formatted as "1990-03-07" before the lookup.
					if (year == 0 || month == 0 || day == 0) {
						textCell.setTextAndValue(R.string.str_constellation, "");
					} else {
						String strMonth = String.valueOf(month);
						if (strMonth.length() == 1) {
							strMonth = "0".concat(strMonth);
						}
						
						String strDay = String.valueOf(day);
						if (strDay.length() == 1) {
							strDay = "0".concat(strDay);
						}
						
						int index = CommonUtil.getConstellation(year + "-" + strMonth + "-" + strDay);
						String constellation;
						// A non-negative index selects the two characters starting at that index
						// in the name table, followed by the suffix; a negative index leaves the
						// row blank.
						if (index >= 0) {
							constellation = "魔羯水瓶双鱼牡羊金牛双子巨蟹狮子处女天秤天蝎射手魔羯".substring(index, index + 2);
						} else {
							constellation = "";
						}
						textCell.setTextAndValue(R.string.str_constellation, TextUtils.isEmpty(constellation) ? "" : constellation + "座");
					}
					
					textCell.setArrowShow(true);
				} else if (i == idSecurityRow) {
					textCell.setTextAndValue(R.string.str_id_security, PrefUtil.isProtected(mContext) ? "正在保护" : "未被保护");
					textCell.setArrowShow(true);
				} else if (i == idAuthRow) {
					// Account type 0 shows unverified; types up to 2 show the review status from
					// getExamineStatus, cases 0 to 3; type 3 shows verified. Types above 3 and
					// review statuses outside 0 to 3 set no value.
					int accountType = AccountUtil.getAccountType(mContext);
					if (accountType == 0) {
						textCell.setTextAndValue(R.string.str_id_auth, "未认证");
					} else if (accountType <= 2) {
						switch(AccountUtil.getExamineStatus(mContext)) {
						case 0:
							textCell.setTextAndValue(R.string.str_id_auth, "未认证");
							break;
						case 1:
							textCell.setTextAndValue(R.string.str_id_auth, "审核中");
							break;
						case 2:
							textCell.setTextAndValue(R.string.str_id_auth, "已认证");
							break;
						case 3:
							textCell.setTextAndValue(R.string.str_id_auth, "未通过");
							break;
						}
						
					} else if (accountType == 3) {
						textCell.setTextAndValue(R.string.str_id_auth, "已认证");
					}
					textCell.setArrowShow(true);
				} else if (i == expressPersonRow) {
					String contact = AccountUtil.getContactName(mContext);
					String gender_str;
					int gender = AccountUtil.getContactGender(mContext);
					// Gender 0 selects one form of address and any other value selects the other;
					// it follows the contact name after two spaces, and the row stays blank
					// without a name.
					if (gender == 0) {
						gender_str = "女士";
					} else {
						gender_str = "先生";
					}
					textCell.setTextAndValue(R.string.str_express_person, TextUtils.isEmpty(contact) ? "" : contact + "  " + gender_str);
					textCell.setArrowShow(true);
				} else if (i == expressPhoneRow) {
					String tels_str = AccountUtil.getContactTels(mContext);
					textCell.setArrowShow(true);
					// The value is cleared first, so it stays blank when the stored list is empty,
					// not an array or unreadable.
					textCell.setTextAndValue(R.string.str_express_phone, "");
					if (!TextUtils.isEmpty(tels_str)) {
						
						try {
							JsonNode tels = CommonUtil.jsonToNode(tels_str);
							if (tels.isArray()) {
								if (tels.size() > 0) {
									String num = CommonUtil.getStringFieldValue(tels.get(0), "number", "");
									// Only the first stored number is shown, masked with 3 leading
									// and 4 trailing characters kept; for example, 13812345678
									// becomes 138●●●●5678.
									textCell.setTextAndValue(R.string.str_express_phone, !TextUtils.isEmpty(num) ? setHalfHide(num, 3, 4, "●") : "");
								}
							}
							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (type == 2) {
				if (view == null) {
					view = new TextPortraitCell(mContext);
				}
				TextPortraitCell textCell = (TextPortraitCell) view;
				textCell.setTextColorAndSize(R.color.request_set_title_useful, 13);
				if (i == portraitRow) {
					// A pending, not yet uploaded portrait takes precedence over the saved avatar.
					String picpath = TextUtils.isEmpty(imgPath) ? AccountUtil.getAvatar(mContext) : "file://" + imgPath;
					textCell.setTextAndValueDrawable(R.string.str_portrait, picpath);
				}
			} else if (type == 3) {
				if (view == null) {
					view = new TextValuesCell(mContext, false);
				}
				TextValuesCell textCell = (TextValuesCell) view;
				textCell.setTextColorAndSize(R.color.request_set_title_useful, 13);
				textCell.setRightTextColorAndSize(R.color.request_set_title_useless, 13);
				if (i == expressAddrRow) {
					// The address and motto rows each build a new cell in its two-line mode on
					// every bind rather than reusing the passed view.
					view = new TextValuesCell(mContext, true);
					textCell = (TextValuesCell) view;
					textCell.setTextColorAndSize(R.color.request_set_title_useful, 13);
					
					String addrs_str = AccountUtil.getContactAddrs(mContext);
					String addr_str = "";
					String detl = "";
					if (!TextUtils.isEmpty(addrs_str)) {
						
						try {
							JsonNode addrs = CommonUtil.jsonToNode(addrs_str);
							if (addrs.isArray()) {
								if (addrs.size() > 0) {
									// Only the first stored address is used; province, city and
									// district are joined without separators, and the detail
									// becomes the second value.
									JsonNode addr = addrs.get(0);
									String prov = CommonUtil.getStringFieldValue(addr, "province", "");
									String city = CommonUtil.getStringFieldValue(addr, "city", "");
									String dist = CommonUtil.getStringFieldValue(addr, "district", "");
									detl = CommonUtil.getStringFieldValue(addr, "detail", "");
									if (!TextUtils.isEmpty(prov) && !TextUtils.isEmpty(prov) && !TextUtils.isEmpty(prov)) {
										addr_str = prov + city + dist;
									}
								}
							}
							
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					// The row stays blank unless both the region and the detail are present;
					// otherwise the region is shown with a fixed country prefix.
					if (TextUtils.isEmpty(addr_str) || TextUtils.isEmpty(detl)) {
						textCell.setTextAndValue(R.string.str_express_addr, "", "");
					} else {
						textCell.setTextAndValue(R.string.str_express_addr, "中国 " + addr_str, detl);
					}
					textCell.setRightTextColorAndSize(R.color.request_set_title_useless, 13);
					textCell.setDividerLeftMargin(-1);
				} else if (i == mottoRow) {
					view = new TextValuesCell(mContext, true);
					textCell = (TextValuesCell) view;
					textCell.setTextColorAndSize(R.color.request_set_title_useful, 13);
					String bio = AccountUtil.getBio(mContext);
					String bio1, bio2;
					int length = bio.length();
					// The first 15 characters go in the first value and the rest in the second; a
					// 20-character bio splits into 15 and 5.
					if (length > 15) {
						bio1 = bio.substring(0, 15);
						bio2 = bio.substring(15);
					} else {
						bio1 = bio;
						bio2 = "";
					}
					textCell.setTextAndValue(R.string.str_motto, bio1, bio2);
					textCell.setRightTextColorAndSize(R.color.request_set_title_useless, 13);
					textCell.setDividerLeftMargin(-1);
				}
			} else {
				// No position currently falls here, since getItemViewType only returns 0 to 3.
				if (view == null) {
					view = new TextCell(mContext, 0);
				}
			}
			
			if (type == 0) {
				view.setBackgroundResource(R.drawable.setting_header_bg);
			}
			
			return view;
		}
		
		// Masks the middle characters of str with instead, keeping spaces
		private String setHalfHide(String str, int firstnum, int endnum, String instead) {
			String res = str;
			int length = str.length();
			if (length != 1) {
				// When the string is shorter than the two kept parts together, only one character
				// is kept at each end, so "12345" with 3 and 4 becomes 1●●●5. A one-character
				// string is returned unchanged, and a two-character string has nothing to mask.
				if (length < firstnum + endnum) {
					firstnum = 1;
					endnum = 1;
				}
				String first = str.substring(0, firstnum);
				String end = str.substring(length - endnum);
				String temp = str.substring(firstnum, length - endnum);
				StringBuffer res_buff = new StringBuffer();
				for (int i = 0; i < temp.length(); i++) {
					String letter;
					// Both branches take exactly one character; the else branch only covers the
					// last one.
					if (i < temp.length() -1) {
						letter = temp.substring(i, i + 1);
					} else {
						letter = temp.substring(i);
					}
					
					res_buff.append(letter.equals(" ") ? " " : instead);
				}
				res = first + res_buff.toString() + end;
			}
			
			
			return res;
		}
		
		@Override
		public int getItemViewType(int i) {
			int s;
			// These values must stay within 0 to 3 to match getViewTypeCount, or the list's view
			// recycling would fail.
			if (i == portraitRow) {
				s = 2;
			} else if (i == nickRow
					|| i == lediIdRow
					|| i == qrCodeRow
					|| i == constellationRow 
					|| i == idSecurityRow
					|| i == idAuthRow
					|| i == expressPersonRow
					|| i == expressPhoneRow) {
				s = 1;
			} else if (i == expressAddrRow
					|| i == mottoRow) {
				s = 3;
			} else if (i == section1
					|| i == section2
					|| i == section0) {
				s = 0;
			} else {
				s = 1;
			}
			return s;
		}
		@Override
		public int getViewTypeCount() {
			return 4;
		}
		@Override
		public boolean isEmpty() {
			return false;
		}
	}

	
}
