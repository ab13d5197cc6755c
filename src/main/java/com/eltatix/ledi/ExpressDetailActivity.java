/*
 * Shows one or more express orders as swipeable pages and saves a new or edited order to the
 * server. initContent builds the pager from intent extras. setPickerViewData is where a save
 * starts: it saves at once when the box is known, otherwise it shows a picker and saves after a
 * pick. saveExpressOrder strips and adjusts the order JSON, turns it into form fields with image
 * files attached, and POSTs a new order or PUTs an edit. The shared handler closes progress,
 * returns a result and finishes. Detail loads come back either through parseJsonResponse or
 * through an inline handler, and both route the data to the fragment registered at the page
 * position.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.eltatix.ledi.adapter.ExpressDetailFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.FragmentExpressDetail;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.LediAsyncHttpClient;
import com.eltatix.view.CustomDialogPicker;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.ViewPagerScroll;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情，用ViewPager封装，确认后，成功的话，销毁当前activity
 *
 */
public class ExpressDetailActivity extends BaseTitleActivity {

	private ViewPagerScroll mViewPager;
	private ExpressDetailFragmentAdapter mAdapter;
	/**
	 * One JSON string per page: a single item when the "express_info" extra is present, otherwise
	 * the "list_items" list.
	 */
	private ArrayList<String> mData = new ArrayList<String>();
	public int express_type;//快递 or 已寄 or 已收 or 已存 of the express
	/**
	 * Local file paths of goods pictures; when creating, they are sent as multipart files instead
	 * of inside the JSON.
	 */
	private ArrayList<String> picturesPath = new ArrayList<String>();
	private JsonNode old_data;
	/**
	 * Box from the "box" extra; -1 means the user must choose one in the picker before saving.
	 */
	private int boxId;
	private CustomDialogPicker dialogPicker;
	/**
	 * Taken from the "type" extra; 6 selects page type 6, and the save handler checks it for 11
	 * and 5.
	 */
	public int source = -1;
	/**
	 * -1 means create (POST); any other value is appended to the URL and the order is PUT.
	 */
	private int modifyId = -1;
	/**
	 * Set only before a POST and cleared in every handler callback, so a second save is refused
	 * while a new order is uploading.
	 */
	private boolean uploading = false;
	/**
	 * True when the "express_type" extra is 5; it adds render=list to the request and returns the
	 * server JSON in the result.
	 */
	private boolean newFromRequest = false;
	/**
	 * True only when the list was opened with a "fragment_position", so back press reports the
	 * current page.
	 */
	private boolean maybeChangePosition = false;
	/**
	 * Index chosen in the picker; stays -1 until a pick matches.
	 */
	private int selbox = -1;
	public String recivier_avater;
	private String imgPath;
	public String sender_avater;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_request_detail_viewpager;
	}

	@Override
	protected int getTitleLayout() {
		return 0;// 0 mean no title bar
	}

	@Override
	protected int getTitleStrId() {
		return 0;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	protected void initContent() {
		
		Intent intent = getIntent();
		
		if (intent != null) {
			source = intent.getIntExtra("type", -1);
			String expinfo = intent.getStringExtra("express_info");
			if (expinfo != null) {
				//it is single simple data case
				mData.add(expinfo);
				// Source 6 keeps type 6, and any other source gives 5; for example source 3 gives
				// 5.
				express_type = source != 6 ? 5 : 6;
				imgPath = intent.getStringExtra("express_paper");
				picturesPath = intent.getStringArrayListExtra("pictures");
				
				int expressFromRequest = intent.getIntExtra("express_type", -1);
				if (expressFromRequest == 5) {
					newFromRequest = true;
				}
			} else {
				mData = intent.getStringArrayListExtra("list_items");
				express_type = intent.getIntExtra("fragment_position", -1);
				if (express_type != -1) maybeChangePosition = true;
			}
			String expold = intent.getStringExtra("express_old");
			if (expold != null) {
				try {
					// A parse failure is only logged and leaves old_data null.
					old_data = CommonUtil.jsonToNode(expold);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			modifyId = intent.getIntExtra("id", -1);
			boxId = intent.getIntExtra("box", -1);
			recivier_avater = intent.getStringExtra("avatar");
			sender_avater = intent.getStringExtra("avatar_url");
						
			mViewPager = (ViewPagerScroll) findViewById(R.id.pager);
			mViewPager.setScroll(true);
			mAdapter = new ExpressDetailFragmentAdapter(getSupportFragmentManager(), mData,
					express_type, source);
			mViewPager.setAdapter(mAdapter);
			
			// Defaults to 0, the first page.
			int position = intent.getIntExtra("list_position", 0);
			mViewPager.setCurrentItem(position);
		}
	}
	
	public void onBackPressed() {
	    
		// Returns the page the user ended on in "list_position" with RESULT_OK so the caller can
		// resync its list.
		if (maybeChangePosition) {
			Intent intent = new Intent();
			int position = mViewPager.getCurrentItem();
			intent.putExtra("list_position", position);
			setResult(RESULT_OK, intent);
			finish();
		}
		
		super.onBackPressed();
	}
	
	private String getImgPath() {
		// An empty path counts as none, so no paper file part is attached.
		if (null != imgPath && imgPath.length() > 0) {
			return imgPath;
		}
		return null;
	}
	
	@Override
	public void onClick(View v) {
	    
	}

	public void setPickerViewData(final int[] data, final JSONObject json) {
		// A known box skips the dialog; otherwise only the dialog's second button leads to a save.
		if (boxId != -1) {
			saveExpressOrder(boxId,json);
		} else {
			dialogPicker = new CustomDialogPicker(this, data,
					new IDialogCallback() {

						@Override
						public void onBtn1Click() {
							
						}

						@Override
						public void onBtn2Click() {
							setCurrentPicker(data,json);
						}
					});
			if (!dialogPicker.isShowing()) {
				dialogPicker.show();
			}
		}
	}
	/**
	 * Turns the picked text back into an index. With fewer than 5 pickers, the data entries are
	 * string resource ids and are compared by their text; with 5 or more, they are compared as
	 * numbers. For example, data {7,14,30,60,90} with pick "30" gives selbox 2. If nothing
	 * matches, selbox keeps its earlier value.
	 */
	private void setCurrentPicker(int[] data, JSONObject json) {
		String text = dialogPicker.getCurrentPick();
		int length = dialogPicker.getPickersCount();
		for (int i = 0; i < length; i++) {
			String str = null;
			if (length<5) {
				str = getString(data[i]);
			} else {
				str = String.valueOf(data[i]);
			}
			if (str.equals(text)) {
				selbox = i;
				break;				
			}
		}
		saveExpressOrder(selbox, json);
	}
	
	/**
	 * 保存或修改订单信息
	 */
	public void saveExpressOrder(int selbox, JSONObject json) {

		// Refuses a new save while a POST is pending.
		if (uploading) {
			CustomToast.makeText(ExpressDetailActivity.this, "正在处理,请稍候", Toast.LENGTH_LONG).show();
			return;
		}
		
		String url = "https://api.ledi.example/express_orders";
			
		//create params
		if (!TextUtils.isEmpty(imgPath)) {
			try {
				((JSONObject)json.get("express_order")).remove("express_paper");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// Picture entries are dropped because the files are attached separately; if goods is then
		// empty, the whole goods object is removed.
		if (null != picturesPath && picturesPath.size() > 0) {
			try {
				JSONObject goods = (JSONObject)((JSONObject)json.get("express_order")).get("goods");
				goods.remove("pictures");
				Iterator<?> it = ((JSONObject)((JSONObject)json.get("express_order")).get("goods")).keys();
				if (!it.hasNext()) {
					((JSONObject)json.get("express_order")).remove("goods");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		try {
			// company_name is never sent to the server.
			if (((JSONObject)json.get("express_order")).has("company_name")) {
				((JSONObject)json.get("express_order")).remove("company_name");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if (boxId != -1) {
			int box = -1;
			// Maps boxId to a state index: 1→0, 3→1, 2→2, 4→3; any other value stays -1. getPage
			// applies the reverse mapping.
			switch (this.boxId) {
			case 1:
				box = 0;
				break;
			case 3:
				box = 1;
				break;
			case 2:
				box = 2;
			    break;
			case 4:
				box = 3;
			    break;
			}
			// For an edit, state and goods are removed from the order and the box goes at the top
			// level of the JSON.
			if (modifyId != -1) {
				url += "/"+modifyId;
				try {
					((JSONObject)json.get("express_order")).remove("state");
					((JSONObject)json.get("express_order")).remove("goods");
					json.put("box", box);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// For a create, the mapped box becomes the order's state.
				try {
					((JSONObject)json.get("express_order")).put("state", box);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// On the picker path, the chosen index is sent as the state.
			try {
				((JSONObject)json.get("express_order")).put("state", selbox);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (newFromRequest) {
			try {
				json.put("render", "list");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// false keeps SSL certificate checks; 80 and 443 are the HTTP and HTTPS ports.
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		// 20-second timeout.
		client.setTimeout(20000);
		
		// Each name/value pair from the JSON becomes a form field, and the files are added next to
		// them.
		ArrayList<NameValuePair> list  = CommonUtil
				.jsonObjectToList("",true,json);
		RequestParams params = new RequestParams();
		for (NameValuePair pair : list)
			params.add(pair.getName(), pair.getValue());
		
		try {
			String filepath = getImgPath();
			String filename = null;
			if (null != filepath) {
				File paper = new File(filepath);
				// Size is compared in whole KB, so 819,199 bytes counts as 799 and is sent
				// unchanged; a larger file is compressed to a new path first.
				if ((paper.length() / 1024) <= 800) {
					filename = CommonUtil.getFileName(filepath);
					filename = (filename==null)?"express_paper.jpg":filename;
					params.put("express_order[express_paper]", paper, "image/jpeg", filename);
				} else {
					File file = CommonUtil.generatePicturePath();
					CommonUtil.compressBmpToFile(filepath, file);
					filename = file.getName();
					filename = (filename==null)?"express_paper.jpg":filename;
					params.put("express_order[express_paper]", file, "image/jpeg", filename);
				}
			}

			/* add pictures */
			if (null != picturesPath && modifyId == -1) {
				int num = picturesPath.size();
				if ( num > 0) {
					String pic_dir = "express_order[goods][pictures][]";
					for (int i = 0; i < num; i++) {
						String filepath1 = picturesPath.get(i);
						if (null != filepath1) {
							File pic = new File(filepath1);
							if ((pic.length() / 1024) < 800) {
								filename = CommonUtil.getFileName(filepath1) == null ? "goods_picture" + i + ".jpg"
										: CommonUtil.getFileName(filepath1);
								// The "_____" plus index suffix keeps every picture key distinct;
								// for example, index 2 gives
								// "express_order[goods][pictures][]_____2".
								params.put(pic_dir + "_____" +i,
										pic, "image/jpeg", filename);
							} else {
								File file = CommonUtil.generatePicturePath();
								CommonUtil.compressBmpToFile(filepath1, file);
								filename = file.getName();
								filename = (filename==null)?"goods_picture"+i+".jpg":filename;
								params.put(pic_dir+"_____"+i, file, "image/jpeg",
										filename);
							}
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Only the POST sets the uploading guard; the PUT can be repeated.
		if (modifyId == -1) {
			uploading = true;
			CommonUtil.debug(TAG,"saveExpressOrder params = "+params.toString());
			showProgressDialog();
			client.post(url, params, handler);
		} else {
			showProgressDialog();
			client.put(url, params, handler);//修改订单
		}
	}
	

	/**
	 * Queues a GET through the base class with position as its code, and the reply arrives in
	 * parseJsonResponse with that position. reqid must be positive.
	 */
	public void getExpressDetail(int reqid, int position) {
		
		if (reqid > 0 && position >= 0) {
			String id = String.valueOf(reqid);
			// nameValuePair is an inherited shared list, so it is cleared before reuse.
			nameValuePair.clear();
			nameValuePair.add(new BasicNameValuePair("id", id));

			String params = getNVPString(nameValuePair);
			String url = "https://api.ledi.example/express_orders/"+id + "?" + params;

			addRequestGet(url, position);
		}
	}
	
	/**
	 * Loads a detail without the base request queue and hands it straight to the page's fragment;
	 * failures are ignored.
	 */
	public void getAsyncExpressDetail(int reqid, final int position) {
		
		if (reqid > 0) {
			String id = String.valueOf(reqid);
						
			RequestParams params = new RequestParams();
			params.add("id", id);
			params.add("auth_token", Consts.CURRENT_USER_TOKEN);

			String url = "https://api.ledi.example/express_orders/"+id + "?" + params;

			LediAsyncHttpClient.get(url, new TextHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					
					FragmentExpressDetail fragment = (FragmentExpressDetail) mAdapter
							.getRegisteredFragment(position);
					
					// The fragment may no longer be registered if the pager has released that
					// page.
					if (fragment != null) {
						
						JsonNode data = null;
						try {
							// A parse failure hands null to the fragment.
							data = CommonUtil.jsonToNode(responseString);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						fragment.setExpressDetail(data);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
				    
				}
			});
		}
	}
	
	@Override
	protected void parseJsonResponse(JsonNode responseNode, int position) {
		super.parseJsonResponse(responseNode, position);
		String oprationCn = "";
		// These five positions act as operation codes; any other position is treated as a detail
		// load for the page at that index.
		if (position == 3010) {
			oprationCn = "转入已发";
		}
		if (position == 3011) {
			oprationCn = "转入已收";
		}
		
		if (position == 3002) {
			oprationCn = "删除";
		}
		
		if (position == 3014) {
			oprationCn = "置顶";
		}
		
		if (position == 3015) {
			oprationCn = "取消置顶";
		}
		
		if (okStatus(responseNode)) {			
			if (oprationCn.isEmpty()) {//发收详情 case
				FragmentExpressDetail fragment = (FragmentExpressDetail) mAdapter
						.getRegisteredFragment(position);
				if (fragment != null) {
				    
				    CommonUtil.debug(TAG,"parseJsonResponse fragment = "+fragment);
					fragment.setExpressDetail(responseNode);
				}
			} else {//其他modify and delete
			    
			    CustomToast.makeText(this, oprationCn+"成功", Toast.LENGTH_SHORT).show();
				// Result codes: 1101 for delete, 1102 with "status" true or false for pin and
				// unpin, 11 for the other operations.
				if (position == 3002) {
					CommonUtil.debug(TAG,"request_code = "+getIntent().getIntExtra("request_code", -1));
					setResult(1101);
				} else if (position == 3014) {
					Intent intent = new Intent();
					intent.putExtra("status", true);
					setResult(1102,intent);
				}else if (position == 3015) {
					Intent intent = new Intent();
					intent.putExtra("status", false);
					setResult(1102,intent);
				} else {
					setResult(11);
				}
				
	            finish();
			}

		} else {
			// An empty message is used when the reply has none.
			String err = CommonUtil.getStringFieldValue(responseNode, "message", "");			
			CustomToast.makeText(this, oprationCn+"失败，原因："+err, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Shared by both POST and PUT saves; every callback clears uploading and the progress dialog.
	 */
	private JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject json) {
			uploading = false;
			closeProgressDialog();
			super.onSuccess(statusCode, headers, json);
			String status = null;
			try {
				// If "status" is missing, it stays null and the error branch runs.
				status = json.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if ("ok".equals(status)) {
				CustomToast.makeText(ExpressDetailActivity.this, "保存收发成功", Toast.LENGTH_SHORT).show();
				// For a new order from a request, the server JSON is returned, and the page is
				// added only when the box came from the picker.
				if (newFromRequest) {
				    
	                Intent intent = new Intent();
                    intent.putExtra("data", json.toString());
                    if (boxId == -1) {
                        int pageNum = getPage(ExpressDetailActivity.this.selbox);
                        intent.putExtra("box", pageNum);
                    }
                    setResult(11, intent);
                    finish();
				} else {
					// Source 11 returns no page, while every other source returns the page for the
					// picked box.
					if (source == 11) {
						setResult(11);
						finish();
					} else if (source == 5) {
						int page = getPage(selbox);
                        Intent intent = new Intent();
                        intent.putExtra("box",page);
                        setResult(11,intent);
                        finish();
					} else {
						int page = getPage(selbox);
						Intent intent = new Intent();
                        intent.putExtra("box",page);
                        setResult(11,intent);
                        finish();
					}
				}
			} else {
				try {
					CustomToast.makeText(ExpressDetailActivity.this,
							json.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Maps the picked index to a page number: 0→1, 1→3, 2→2, 3→4; anything else gives 1. It
		// reads the selbox field.
		private int getPage(int box) {
		    int pageNum = 1;
            switch (selbox) {
            case 0:
                pageNum = 1;
                break;
            case 1:
                pageNum = 3;
                break;
            case 2:
                pageNum = 2;
                break;
            case 3:
                pageNum = 4;
                break;
            }
		    return pageNum;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject error) {
			super.onFailure(statusCode, headers, throwable, error);
			uploading = false;
			closeProgressDialog();
			// A null error body is shown as a generic network error.
			String err = error == null?"网络异常":error.toString();
			CustomToast.makeText(ExpressDetailActivity.this,
					err, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			uploading = false;
			closeProgressDialog();
			super.onFailure(statusCode, headers, responseString, throwable);
			CustomToast.makeText(ExpressDetailActivity.this,
					responseString, Toast.LENGTH_SHORT).show();
		}
	};

	String[] addr_par = {"addr","city","type","detail","company","district","province","zip_code"};
}
