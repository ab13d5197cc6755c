/*
 * Shows parcel orders in tabs (sending, receiving, sent, received, plus a check-in tab in default
 * mode), loads each tab's list from the server and routes each response to the matching fragment.
 * The intent's "type" extra sets source, which picks the title layout, the query filters from
 * checkSource, the tab set and the offset used to map a request type to a fragment index. Requests
 * go out through the inherited addRequestGet and addJsonRequest with a numeric type that
 * parseJsonResponse decodes: 1–4 are list pages, 7 is a goods pick, and 10000 or more encodes
 * page*10000+operation. initContent relies on source and select_type, which getTitleLayout reads
 * from the intent. Child tab screens report back through onTabActivityResult, which reloads pages
 * or forwards results to fragments.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.eltatix.ledi.adapter.ExpressFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleTabActivity;
import com.eltatix.ledi.base.Consts;
import com.eltatix.ledi.fragment.FragmentExpress;
import com.eltatix.ledi.fragment.FragmentExpressReceive;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.OnTabActivityResultListener;
import com.eltatix.view.PageIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收发快递列表的Activity.
 */
public class ExpressActivity extends BaseTitleTabActivity implements OnTabActivityResultListener {
	/**
	 * Request code for the camera result, forwarded to the check-in tab along with 1002 and 1017.
	 */
	static final int CONSULT_DOC_CAMERA = 1000;
	public final String TAG = "Parcel--App--" + getClass().getSimpleName();
	/**
	 * Zero is the refresh case in parseJsonResponse: only then is the pull-to-refresh spinner
	 * stopped and a short first batch treated as the full list.
	 */
	public int getdata_type = 0;//更新的数据方式(刷新还是上拉)
	/**
	 * Any value other than -1 drops the first tab. 1 also adds the ecode_empty filter and reads
	 * the paper extras, and 3 adds need_gp.
	 */
	public int source = -1;//该类的使用类型, 值为-1表示普通使用
	/**
	 * Page numbers start at 1, so initContent shows pager item select_type - 1. When positive,
	 * exp_sel is also read from the intent's "data" extra.
	 */
	public int select_type = -1;//为-1则选择默认Tab页, 大于0时打开第select_type页
	//存放已选中的快递记录
	public ArrayList<String> exp_sel = new ArrayList<String>();
	/**
	 * Set through setSelectedId; a 1101 result from request 2001 deletes this record from the
	 * current tab.
	 */
	private int selectedId = -1;

	/**
	 * Filled only when source is 1; reSaveExpress sends paper_id and exp_comp_id, and
	 * saveExpressOrder uploads paper_path.
	 */
	private String paper_path, paper_id, paper_comp;
	private int exp_comp_id;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
	}
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_express_tab;
	}
	/**
	 * 获取各页的列表数据
	 */
	private void getData() {
		// Sends one GET per list with request types 1–4 (sending, receiving, sended, received), so
		// each response finds its tab in parseJsonResponse.
		String str = checkSource();
		String uri = "https://api.parcelapp.example/express_orders/sending?" + str;
		showLoading = false;
		addRequestGet(uri, 1);

		uri = "https://api.parcelapp.example/express_orders/receiving?" + str;
		showLoading = false;
		addRequestGet(uri, 2);

		uri = "https://api.parcelapp.example/express_orders/sended?" + str;
		showLoading = false;
		addRequestGet(uri, 3);

		uri = "https://api.parcelapp.example/express_orders/received?" + str;
		showLoading = false;
		addRequestGet(uri, 4);

		// After the first load, every onResume reloads all four lists.
		isFirst = false;
	}
	/**
	 * 仅更新某一页的数据
	 * @param page 页面值
	 */
	private void getData(int page) {
		// The page number doubles as the request type, so the reply goes to the same tab that
		// getData(int) was asked to refresh.
		String str = checkSource();
		String uri = "";
		int http_type = 1;
		switch (page) {
		case 1:
			uri = "https://api.parcelapp.example/express_orders/sending?" + str;
			http_type = 1;
			break;
		case 2:
			uri = "https://api.parcelapp.example/express_orders/receiving?" + str;
			http_type = 2;
			break;
		case 3:
			uri = "https://api.parcelapp.example/express_orders/sended?" + str;
			http_type = 3;
			break;
		case 4:
			uri = "https://api.parcelapp.example/express_orders/received?" + str;
			http_type = 4;
			break;
		default:
			break;
		}
		addRequestGet(uri, http_type);
	}
	public final String NEED_GP = "1";
	/**
	 * 按不同的来源检测URI的列表内容
	 */
	public String checkSource() {
		// nameValuePair is shared with other request builders, so it is cleared first to keep
		// filters from piling up. With source 3 the query carries only need_gp=1.
		nameValuePair.clear();
		if (source == 3) {
			nameValuePair.add(new BasicNameValuePair("need_gp", NEED_GP));
		}
		if (source == 1) {
			nameValuePair.add(new BasicNameValuePair("ecode_empty", String.valueOf(1)));
		}
		return getNVPString(nameValuePair);
	}
	/**
	 * 返回该页的标题布局
	 */
	@Override
	protected int getTitleLayout() {
		// Reads the launch extras here, so source and select_type are set before initContent and
		// setTabTitlesAndIndex read them.
		Intent intent = getIntent();
		if (intent != null) {
			source = intent.getIntExtra("type", -1);
			select_type = intent.getIntExtra("request_type", -1);
			if (select_type > 0) {
				exp_sel = intent.getStringArrayListExtra("data");
			}
			CommonUtil.debug(TAG, "getTitleLayout select_type = " + select_type);
		}
		if (source == -1) {
			return super.getTitleLayout();
		} else {
			if (source == 1) {
				paper_path = intent.getStringExtra("paper_img");
				paper_id = intent.getStringExtra("express_paper");
				paper_comp = intent.getStringExtra("company_name");
				exp_comp_id = intent.getIntExtra("express_company_id", -1);
			}
			return R.layout.activity_title_detail;
		}
	}
	@Override
	protected void initContent() {
		mPager = (ViewPager) findViewById(R.id.pager);
		// Clears the pager before setting its adapter.
		mPager.removeAllViews();
		if (setTabTitlesAndIndex()) {
			mAdapter = new ExpressFragmentAdapter(getSupportFragmentManager(), this,
					titles, toolbarIndex, backgrounds, icons, txtBgs);
			mPager.setAdapter(mAdapter);
		}

		mIndicator = (PageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		RelativeLayout r_layout = (RelativeLayout) findViewById(R.id.panel_tab);
		r_layout.setBackgroundResource(R.drawable.express_titlebar_bg);
		Button newexp = (Button) findViewById(R.id.btn_new_more);
		newexp.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.express_new_btn));
		getData();
		CommonUtil.debug(TAG, "initContent source = " + source);

		// Pre-selects a tab only for sources other than -1 and 1. Example: select_type 2 shows
		// pager item 1.
		if (source != -1 && source != 1) {
			if (select_type > 0) {
				mPager.setCurrentItem(select_type - 1, true);
			}
			TextView txtview = (TextView) findViewById(R.id.titlebar_com_btn);
			txtview.setText(R.string.btn_finish);
		}
		ImageView img_top_shadow = (ImageView) findViewById(R.id.img_top_shadow);
		ImageUtil.setBackground(this, img_top_shadow, R.drawable.request_tabtop_bg_shadow);
	}
	//把快递单号重新保存到服务器
	public void reSaveExpress(JsonNode json) {
		// Maps the order's box value to a new box (1→0, 3→1, 4→3, 2 and unknown values unchanged).
		// It sends the update only when the order has an id and a non-empty paper code.
		// parseJsonResponse(JSONObject) handles the reply.
		int expid = CommonUtil.getIntFieldValue(json, "id", -1);
		int box = CommonUtil.getIntFieldValue(json, "box", -1);
		switch (box) {
		case 1: box = 0;break;
		case 2: box = 2;break;
		case 3: box = 1;break;
		case 4: box = 3;break;
		default:break;
		}
		if (expid != -1) {
			// Null paper fields become empty strings so that the isEmpty check below can run.
			paper_id = (paper_id == null) ? "" : paper_id;
			paper_comp = (paper_comp == null) ? "" : paper_comp;
			if (!paper_id.isEmpty()) {
				JSONObject exp = new JSONObject();
				JSONObject order = new JSONObject();
				try {
					exp.put("auth_token", Consts.CURRENT_USER_TOKEN);
					order.put("express_code", paper_id);
					if (exp_comp_id != -1) {
						order.put("express_company_id", exp_comp_id);
					}
					exp.put("express_order", order);
					exp.put("box", box);
					String uri = "https://api.parcelapp.example/express_orders/" + expid;
					addJsonRequest(2, uri, exp, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 处理修改快递单的返回结果
	 */
	@Override
	protected void parseJsonResponse(JSONObject object, int type) {
		// Shows a fixed success text for status "ok" and the raw status otherwise. With source 1,
		// a success returns result 11 and closes the screen. A reply without "status" throws a
		// JSONException, which is caught, so no toast appears.
		super.parseJsonResponse(object, type);
		try {
			String str = object.getString("status");
			String label = "";
			if (str.equals("ok")) {
				label = "修改收发成功";
			} else {
				label = str;
			}
			new CustomToast(this,label,Toast.LENGTH_SHORT);
			if (source == 1) {
				if (str.equals("ok")) {
					setResult(11);
					finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//首次加载之后, 在resume时重新获取数据
	private boolean isFirst = true;
	@Override
	protected void onResume() {
		super.onResume();
		if (!isFirst) {
			getData();
		}
	}
	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		Button btn = (Button) findViewById(R.id.btn_new_more);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {startNewExpress();
				}
			});
			btn.setVisibility(source == -1 ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * 在点击新单图标时启动新建收发件单表的对话窗
	 */
	private void startNewExpress() {
		CommonUtil.debug(TAG, "startNewExpress()");
		Intent intent = new Intent(ExpressActivity.this,ExpressNewActivity.class);
		getParent().startActivityForResult(intent, 5);
	}
	@Override
	protected void parseJsonResponse(JsonNode json, int type) {
		super.parseJsonResponse(json);
		// On a failed list reply (type above 1), stops that tab's refresh spinner. With a
		// non-default source, type - 1 is the index because the first tab is gone: source 3 with
		// type 2 maps to fragment 1.
		if (!okStatus(json)) {
			new CustomToast(this,CommonUtil.getStringFieldValue(json, "message", "网络异常"),Toast.LENGTH_SHORT);
			if (type > 1) {
				FragmentExpress frag = getFragment(source != -1 ? type - 1 : type);
				if (frag != null && getdata_type == 0) {
					if (frag.mPullRefreshListView != null)
						frag.mPullRefreshListView.onRefreshComplete();
				}
			}
		} else {
			JsonNode data = getJsonData(json);
			//请求类型 = 页号 * 10000 + 操作类型
			if (type >= 10000) {
				int f = type / 10000;
				int op_t = type % 10000;
				FragmentExpress frag = getFragment(f);
				switch (op_t) {
				case 102:
					frag.toggleQuiet();
					CustomToast.makeText(this, "免打扰成功", Toast.LENGTH_SHORT).show();
					break;
				case 103:
					frag.toggleQuiet();
					CustomToast.makeText(this, "取消免打扰成功", Toast.LENGTH_SHORT).show();
					break;
				case 104:
					frag.toggleTop();
					new CustomToast(this,"置顶成功",Toast.LENGTH_SHORT);
					break;
				case 105:
					frag.toggleTop();
					CustomToast.makeText(this, "取消置顶成功", Toast.LENGTH_SHORT).show();
					break;
				case 106:
					frag.removeData();
					new CustomToast(this,"删除成功",Toast.LENGTH_SHORT);
					break;
				case 107:
				case 108:
					frag.toggleBlack();
					break;
				default:break;
				}
			} else if (data != null) {
				// Type 7 returns the chosen goods JSON as text with result 11 and closes.
				if (type == 7) {
					JsonNode code = data.get("goods");
					if (code != null) {//在选定某项后返回
						Intent intent = new Intent();
						intent.putExtra("goods", code.toString());
						setResult(11, intent);
						finish();
					}
				} else {
					FragmentExpress frag = getFragment(source != -1 ? type - 1 : type);
					if (frag != null) {
						ArrayList<JsonNode> data_list = new ArrayList<JsonNode>();
						if (data.isArray()) {
							// Copies the JSON array into a list for the fragment.
							for (JsonNode tmp : data) {data_list.add(tmp);}
							if (data_list.size() > 0) {
								frag.setListData(data_list, getdata_type);
								frag.checkData(exp_sel);
								// A refresh that returns fewer than 6 rows, such as 4, marks the
								// list complete and detaches the last-item listener. Otherwise the
								// fragment stays the listener so that it can load more when
								// scrolled to the end.
								if (getdata_type == 0 && data_list.size() < 6) {
									frag.hasGetAllData();
									if (frag.mPullRefreshListView != null) {
										frag.mPullRefreshListView.setOnLastItemVisibleListener(null);
									}
								} else {
									frag.hasMoreData();
									if (frag.mPullRefreshListView != null) {
										frag.mPullRefreshListView.setOnLastItemVisibleListener(frag);
									}
								}
								if (frag.expressAdapter != null) {
									// Clears any open long-press menu, since positions shift with
									// new data.
									frag.expressAdapter.setMnuLongPressPosition(-1);
								}
							} else {
								// An empty array ends paging. The spinner is stopped only for a
								// refresh.
								frag.hasGetAllData();
								if (frag.mPullRefreshListView != null) {
									frag.mPullRefreshListView.setOnLastItemVisibleListener(null);
									if (getdata_type == 0) frag.mPullRefreshListView.onRefreshComplete();
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean setTabTitlesAndIndex() {
		// With a non-default source the loops start at 1, so the first title and icon are skipped
		// and four tabs remain, drawn with the selected-style backgrounds. It always returns true,
		// so initContent always builds the adapter.
		final String[] section_title = new String[] {"查收","待发","待收","已发","已收"};
		final int[] backgrounds_not = new int[] {
				R.drawable.express_tab_btn_bg_left,
				R.drawable.express_tab_btn_bg_middle,
				R.drawable.express_tab_btn_bg_right
		};
		final int[] backgrounds_sel = new int[] {
				R.drawable.express_select_tab_left,
				R.drawable.express_select_tab_middle,
				R.drawable.express_select_tab_right
		};
		final int[] icons_array = new int[] {
				R.drawable.express_select_boxicon_receive, //查收
				R.drawable.express_select_boxicon_sending, //待发
				R.drawable.express_select_boxicon_receiving, //待收
				R.drawable.express_select_boxicon_sent, //已发
				R.drawable.express_select_boxicon_received //已收
		};
		int tabIndex = 0;
		if (source != -1) {tabIndex = 1;
			for (int id : backgrounds_sel) {backgrounds.add(id);}
		} else {
			for (int id : backgrounds_not) {backgrounds.add(id);}
		}
		for (int i = tabIndex; i < section_title.length; i++) {
			titles.add(section_title[i]);
		}
		for (int j = tabIndex; j < icons_array.length; j++) {
			icons.add(icons_array[j]);
		}
		toolbarIndex = 1;
		return true;
	}
	//在子Tab页返回时调用的函数
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		CommonUtil.debug(TAG, "onTabActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);
		switch (requestCode) {
		case 1: //设置快递页的数据
			if (resultCode == 11) {
				// Reloads the sending or receiving list with an empty filter list rather than
				// checkSource, as a refresh (getdata_type 0).
				nameValuePair.clear();
				String str = getNVPString(nameValuePair);
				String uri = "https://api.parcelapp.example/express_orders/sending?" + str;
				getdata_type = 0;
				addRequestGet(uri, 1);
			}
			break;
		case 2: //设置快递页的数据
			if (resultCode == 11) {
				nameValuePair.clear();
				String str = getNVPString(nameValuePair);
				String uri = "https://api.parcelapp.example/express_orders/receiving?" + str;
				getdata_type = 0;
				addRequestGet(uri, 2);
			}
			break;
		case 5: //从新建快递的对话框返回
			if (resultCode == 11 && data != null) {
				// The "box" extra, 1 by default, is used both as the pager index and as the page
				// number for getData.
				int page = data.getIntExtra("box", 1);
				mPager.setCurrentItem(page);
				getData(page);
			}
			break;
		case CONSULT_DOC_CAMERA: //拍照之后返回
		case 1002: //选择图片之后返回
		case 1017:
			//交给查收页处理
			if (resultCode != RESULT_CANCELED) {
				// Fragment 0 is cast to the check-in tab, the first tab when source is -1.
				FragmentExpressReceive frag = (FragmentExpressReceive) mAdapter.getItem(0);
				frag.onTabActivityResult(requestCode, resultCode, data);
			}
			break;
		case 2001:{
			// Handles the detail screen's result for the current tab: 1101 deletes, 1102 toggles
			// pinning, and 1103 reloads pager item 1 as sending or item 3 as sended. Any other
			// result only restores the list position on RESULT_OK.
			FragmentExpress frag = getFragment(mPager.getCurrentItem());
			if (resultCode == 1101) {
				frag.deleteListData(selectedId);
			}
			if (resultCode == 1102 && data != null) {
				frag.toggleTop();
			}
			if (resultCode == 1103) {
				int page = mPager.getCurrentItem();
				String str = checkSource();
				String uri = "";
				switch(page) {
				case 1:
					uri = "https://api.parcelapp.example/express_orders/sending?" + str;
					addRequestGet(uri, 1);
					break;
				case 3:
					uri = "https://api.parcelapp.example/express_orders/sended?" + str;
					addRequestGet(uri, 3);
					break;
				default:break;
				}
			} else {
				if (resultCode == RESULT_OK) {
					// The "list_position" extra falls back to the fragment's current position when
					// it is missing.
					int position = (data != null) ? data.getIntExtra("list_position", frag.getPosition()) : frag.getPosition();
					frag.setPosition(position);
					CommonUtil.debug(TAG, "result ok");
				} else if (resultCode == RESULT_CANCELED) {
					CommonUtil.debug(TAG, "result cancel");
				}
			}
			// Runs for every result code of request 2001, so the long-press menu is always closed.
			frag.expressAdapter.setMnuLongPressPosition(-1);
			break;}
		default:break;
		}
	}
	/**
	 * Pager index, not request type. Callers apply the source offset themselves.
	 */
	private FragmentExpress getFragment(int index) {return (FragmentExpress) mAdapter.getItem(index);}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For requests 1 and 2, a result of 11 with data is passed up unchanged and this screen
		// closes.
		if (resultCode == 11 && data != null) {
			switch (requestCode) {
			case 1:
			case 2:
				setResult(11, data);
				finish();
				break;
			default:break;
			}
		}
	}
	/**
	 * 直接更新服务器数据
	 * @param json 要保存的快递数据
	 * @param exp_id 该快递的编号
	 */
	public void saveExpressOrder(JSONObject json,int exp_id) {
		// false keeps the SSL certificate checks. 80 and 443 are the HTTP and HTTPS
		// ports.
		AsyncHttpClient httpClient = new AsyncHttpClient(false,80,443);
		// Flattens the JSON into form fields and then attaches the paper image as a JPEG part. A
		// FileNotFoundException while attaching is caught, and the PUT is still sent without the
		// image.
		ArrayList<NameValuePair> nvp = CommonUtil.jsonObjectToList("", true, json);
		RequestParams params = new RequestParams(nvp);
		//附加快递单图片, 过大时先压缩
		try {
			if (paper_path != null) {
				File file = new File(paper_path);
				String image_name = null;
				// Size is compared in KB. A 1,200,000-byte file is 1171 KB, so it is compressed
				// into a new picture file first. Smaller files are sent as they are.
				if (file.length()/1024 < 800) {
					image_name = CommonUtil.getFileName(paper_path);
					image_name = (image_name != null) ? image_name : "express_paper.jpg";
					params.put("express_order[express_paper]",new File(paper_path),"image/jpeg",image_name);
				} else {
					File newfile = CommonUtil.generatePicturePath();
					CommonUtil.compressBmpToFile(paper_path, newfile);
					image_name = newfile.getName();
					image_name = (image_name != null) ? image_name : "express_paper.jpg";
					params.put("express_order[express_paper]",newfile,"image/jpeg",image_name);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		String uri = "https://api.parcelapp.example/express_orders/" + exp_id;
		// The success handler shows the fixed text for "ok" and the status text otherwise. The
		// failure handlers show the error JSON, the text body, or "网络异常" when the error JSON is
		// null.
		httpClient.put(uri, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				String str = null;
				try {str = response.getString("status");
				} catch (JSONException e) {e.printStackTrace();}
				if (str != null) {
					if (str.equals("ok")) {
						CustomToast.makeText(ExpressActivity.this, "修改收发成功", Toast.LENGTH_SHORT).show();
					} else {
						CustomToast.makeText(ExpressActivity.this, str, Toast.LENGTH_SHORT).show();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				CustomToast.makeText(ExpressActivity.this,
						(errorResponse != null) ? errorResponse.toString() : "网络异常",Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				CustomToast.makeText(ExpressActivity.this,responseString, Toast.LENGTH_SHORT).show();
			}
		});
	}
	@Override
	protected void hideListViewHeader(int position) {
		// A position of -1 means no tab, so nothing is hidden.
		if (position != -1) {
			super.hideListViewHeader(position);
			FragmentExpress frag = getFragment(position);
			if (frag != null && frag.mPullRefreshListView != null) {
				frag.mPullRefreshListView.onRefreshComplete();
			}
		}
	}
	public void setSelectedId(int id) {this.selectedId = id;}
	public int getSelectedId() {return selectedId;}
	/**
	 * Time of the last back press that showed the exit hint. It drives the two-second double-press
	 * exit.
	 */
	private long willExitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		CommonUtil.debug(TAG, "onKeyDown keyCode = " + keyCode + ", event = " + event);
		// Only the back key gets special handling here.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Four pages means a non-default source, where back closes the screen.
		if (mPager.getAdapter().getCount() == 4) {
			finish();
		} else {
			// In default mode, back on any tab but the first closes just this screen.
			if (mPager.getCurrentItem() > 0 && source == -1) {
				finish();
			} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				// A second back press within 2000 ms closes both this screen and its parent.
				// Otherwise the hint is shown and the timer restarts, so a press at 2500 ms shows
				// the hint again.
				if (System.currentTimeMillis() - willExitTime > 2000) {
					CustomToast.makeText(this, "再按一次退出快件通", Toast.LENGTH_SHORT).show();
					willExitTime = System.currentTimeMillis();
				} else {
					finish();
					getParent().finish();
				}
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		// Reached after finish() in the four-tab case; reports the key as not handled.
		return false;
	}
}
