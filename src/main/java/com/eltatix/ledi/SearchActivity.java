/*
 * Drives a two-stage search screen. Touching one of five category buttons swaps the category bar
 * for a text field and loads that category's option strings into a popup list. Typing refreshes
 * and shows the popup, and tapping an option turns the category and row into search_type and scope
 * codes and queues one or two GET requests. Responses arrive in parseJsonResponse, which gathers
 * array data into resultData and, for the express category, shows it through an ExpressAdapter.
 * The fields search_at, search_type and scope are set by the button and popup handlers and read
 * when URLs are built and results shown.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.adapter.ExpressAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomToast;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

@SuppressLint({ "ResourceAsColor", "ClickableViewAccessibility" })
public class SearchActivity extends BaseTitleActivity{	
	
	// Category codes held in search_at. initSearchListWithButtonId also accepts these raw values
	// as ids, and parseJsonResponse switches on the literal numbers 0 to 4, so these values must
	// stay in step with both.
	private final static int SEARCH_AT_CONTACT = 0;
	private final static int SEARCH_AT_REQUEST = 1;
	private final static int SEARCH_AT_EXPRESS = 2;
	private final static int SEARCH_AT_MESSAGE = 3;
	private final static int SEARCH_AT_MARKET = 4;
	
	// Values sent as the search_type query parameter; the popup handler picks one from the
	// category and the tapped row.
	private final static int SEARCH_TYPE_FRIEND = 0;
	private final static int SEARCH_TYPE_CONTACT = 1;
	private final static int SEARCH_TYPE_ACCOUNT = 2;
	private final static int SEARCH_TYPE_FOLLOWING = 3;
	private final static int SEARCH_TYPE_EXPRESS_SENT = 4;
	private final static int SEARCH_TYPE_EXPRESS_RECEIVE = 5;
	private final static int SEARCH_TYPE_REQUEST_RECEIVE = 6;
	private final static int SEARCH_TYPE_REQUEST_SENT = 7;
	
	// Values sent as the scope query parameter; a negative scope is left out of the URL.
	private final static int SEARCH_SCOPE_SENDER = 0;
	private final static int SEARCH_SCOPE_RECEIVER = 1;
	private final static int SEARCH_SCOPE_ADDRESS = 2;
	private final static int SEARCH_SCOPE_GOODS = 3;
	
	private Button btnContact;
	private Button btnRequest;
	private Button btnExpress;
	private Button btnMessage;
	private Button btnMarket;
	
	private RelativeLayout rlSearchSelect;
	private FrameLayout flSearchInput;
	private EditText searchView;
	
	private LinearLayout llPopupWindow;
	private ListView popupList;
	private ArrayAdapter<String> adapter;
	
	private ListView resultList;
	private TextView emptyView;
	private BaseAdapter resultAdapter;
	
	// Popup option strings for each category. The order of each array is the position order the
	// popup handler switches on, so reordering an entry changes which search_type or scope that
	// row sends.
	private int[] searchContacts = new int[]{
			R.string.str_search_contact_contact,
			R.string.str_search_contact_friend,
			R.string.str_search_contact_following,
			R.string.str_search_contact_account
	};
	
	private int[] searchRequests = new int[]{
			R.string.str_search_request_from,
			R.string.str_search_request_to,
			R.string.str_search_request_content,
	};
	
	private int[] searchExpresses = new int[]{
			R.string.str_search_express_from,
			R.string.str_search_express_to,
			R.string.str_search_express_address,
			R.string.str_search_express_goods
	};
	
	private int[] searchMessages = new int[]{
			R.string.str_search_message_to,
			R.string.str_search_message_content
	};
	
	private int[] searchMarkets = new int[]{
			R.string.str_search_market_from,
			R.string.str_search_market_desc
	};
	
	// -1 means not chosen yet. search_at is set by initSearchListWithButtonId, and the other two
	// by the popup handler. scope is assigned only for request and express rows and is never
	// reset, so a later contact search sends whatever scope was last set.
	private int search_at = -1;
	private int search_type = -1;
	private int scope = -1;
	
	// Backing list of the popup adapter. initSearchListWithButtonId fills it and refreshSearchList
	// edits it in place; while it is empty, the text watcher reloads it instead of editing it.
	private ArrayList<String> mStrings = new ArrayList<String>();
	
	// Results gathered from every response of the current search, so the sent and received
	// responses of one search are shown together.
	private ArrayList<JsonNode> resultData = new ArrayList<JsonNode>();
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_search_select;
	}

	@Override
	protected int getTitleStrId() {
		return 0;
	}

	@Override
	protected int getTitleLayout() {
		return 0;
	}

	@Override
	protected void initContent() {		
		rlSearchSelect = (RelativeLayout)findViewById(R.id.rl_search_select);
		flSearchInput = (FrameLayout)findViewById(R.id.fl_search_input);
		
		llPopupWindow = (LinearLayout)findViewById(R.id.popup_window);
		
		// The adapter wraps mStrings directly, so changes to that list only show after
		// refreshPopupWindow calls notifyDataSetChanged.
		adapter = new ArrayAdapter<String>(this, R.layout.search_item_popupwindow, R.id.search_list_item, mStrings);
		popupList = (ListView)findViewById(R.id.popup_list);
		popupList.setAdapter(adapter);
		popupList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CommonUtil.debug(TAG, "onItemClick position = " + position);
				String query = searchView.getText().toString().trim();
				// An empty or whitespace-only query does nothing and leaves the popup open.
				if (!query.isEmpty()) {
					hideSearchPopupWindow();
					// 根据用户选择的联系人/随便说/乐递/留言/集市等确定search_type参数
					switch (search_at) {
					case SEARCH_AT_CONTACT:
						// Row 0 maps to SEARCH_TYPE_CONTACT and row 1 to SEARCH_TYPE_FRIEND,
						// following the order of searchContacts rather than the numeric order of
						// the constants.
						switch (position) {
						case 0:
							search_type = SEARCH_TYPE_CONTACT;
							break;
						case 1:
							search_type = SEARCH_TYPE_FRIEND;
							break;
						case 2:
							search_type = SEARCH_TYPE_FOLLOWING;
							break;
						case 3:
							search_type = SEARCH_TYPE_ACCOUNT;
							break;
						default:
							search_type = SEARCH_TYPE_CONTACT;
							break;
						}
						break;
					case SEARCH_AT_REQUEST:
						// Every request row searches the received box and only scope differs; the
						// third row is sent with the goods scope.
						switch (position) {
						case 0:
							search_type = SEARCH_TYPE_REQUEST_RECEIVE;
							scope = SEARCH_SCOPE_SENDER;
							break;
						case 1:
							search_type = SEARCH_TYPE_REQUEST_RECEIVE;
							scope = SEARCH_SCOPE_RECEIVER;
							break;
						case 2:
							search_type = SEARCH_TYPE_REQUEST_RECEIVE;
							scope = SEARCH_SCOPE_GOODS;
							break;
						default:
							search_type = SEARCH_TYPE_REQUEST_RECEIVE;
							scope = SEARCH_SCOPE_RECEIVER;
							break;
						}
						break;
					case SEARCH_AT_EXPRESS:
						// For example, tapping row 2 under the express category gives search_type
						// 5 with scope 2.
						switch (position) {
						case 0:
							search_type = SEARCH_TYPE_EXPRESS_RECEIVE;
							scope = SEARCH_SCOPE_SENDER;
							break;
						case 1:
							search_type = SEARCH_TYPE_EXPRESS_RECEIVE;
							scope = SEARCH_SCOPE_RECEIVER;
							break;
						case 2:
							search_type = SEARCH_TYPE_EXPRESS_RECEIVE;
							scope = SEARCH_SCOPE_ADDRESS;
							break;
						case 3:
							search_type = SEARCH_TYPE_EXPRESS_RECEIVE;
							scope = SEARCH_SCOPE_GOODS;
							break;
						default:
							search_type = SEARCH_TYPE_EXPRESS_RECEIVE;
							scope = SEARCH_SCOPE_SENDER;
							break;
						}
						break;
					// Message and market rows leave search_type and scope as they were after any
					// earlier search.
					case SEARCH_AT_MESSAGE:
						break;
					case SEARCH_AT_MARKET:
						break;
					default:
						break;
					}
					String searchurl = null;
					// Cleared before the requests go out, so parseJsonResponse builds the list
					// only from this search's responses, to which both the sent and received
					// responses append.
					resultData.clear();
					// 用户选择的如果是乐递的寄件箱/收件箱，则同时提交寄出和收到的请求
					if (search_type == SEARCH_TYPE_EXPRESS_RECEIVE) {
						// The sent-box request is queued first and the received-box one after it,
						// with the same scope and query. For example, an express search by sender
						// queues search_type 4 and then 5, both with scope 0.
						searchurl = getSearchParams(SEARCH_TYPE_EXPRESS_SENT, scope, query);
						addRequestGet(searchurl);
					} else if (search_type == SEARCH_TYPE_REQUEST_RECEIVE) {
						searchurl = getSearchParams(SEARCH_TYPE_REQUEST_SENT, scope, query);
						addRequestGet(searchurl);
					}
					// 对应的搜索URL
					searchurl = getSearchParams(search_type, scope, query);
					addRequestGet(searchurl);
				}
			}});
				
		resultList = (ListView)findViewById(R.id.resultList);
		emptyView = (TextView)findViewById(R.id.empty);
	}
	
	// Builds a search URL with paging, adding the pairs in the order search_type, scope (only when
	// non-negative), q, page, per. An empty token returns null without touching nameValuePair.
	protected String getSearchParams(final String auth_token, final int search_type, final int scope, final String query, final int page, final int per) {
		String params = null;
    	if (auth_token.isEmpty()) {
    		// 应用当前还没有更新到云端的auth token
    	} else {
			// nameValuePair is shared by all three overloads, so it is cleared before each build.
			nameValuePair.clear();
			nameValuePair.add(new BasicNameValuePair("search_type", String.valueOf(search_type)));
			if (scope >= 0) {
				nameValuePair.add(new BasicNameValuePair("scope", String.valueOf(scope)));
			}
			nameValuePair.add(new BasicNameValuePair("q", query));
			nameValuePair.add(new BasicNameValuePair("page", String.valueOf(page)));
			nameValuePair.add(new BasicNameValuePair("per", String.valueOf(per)));
			params = "https://api.parcelapp.example/search?" + getNVPString(nameValuePair);
		}
    	return params;
	}
	
	// Same as the paged overload but without page and per; an empty token also returns null here.
	protected String getSearchParams(final String auth_token, final int search_type, final int scope, final String query) {
		String params = null;
    	if (auth_token.isEmpty()) {
    		// 应用当前还没有更新到云端的auth token
    	} else {
			nameValuePair.clear();
			nameValuePair.add(new BasicNameValuePair("search_type", String.valueOf(search_type)));
			if (scope >= 0) {
				nameValuePair.add(new BasicNameValuePair("scope", String.valueOf(scope)));
			}
			nameValuePair.add(new BasicNameValuePair("q", query));
			params = "https://api.parcelapp.example/search?" + getNVPString(nameValuePair);
		}
    	return params;
	}
	
	// Overload used by the popup handler, with no token check. For search_type 1, scope -1 and
	// query "abc", only the search_type and q pairs are added, since a negative scope is skipped.
	protected String getSearchParams(final int search_type, final int scope, final String query) {		
		nameValuePair.clear();
		nameValuePair.add(new BasicNameValuePair("search_type", String.valueOf(search_type)));
		if (scope >= 0) {
			nameValuePair.add(new BasicNameValuePair("scope", String.valueOf(scope)));
		}
		nameValuePair.add(new BasicNameValuePair("q", query));
		return "https://api.parcelapp.example/search?" + getNVPString(nameValuePair);
	}
	
	// Handles each search response. A missing data node or an empty array shows the empty view. A
	// non-empty array hides the popup and, for the express category only, appends to resultData
	// and rebuilds the list. Two responses arrive for an express search, so the adapter is
	// recreated on each one and shows sent and received items together once both are in.
	@Override
	protected void parseJsonResponse(JsonNode rootNode, int apiKey) {
		super.parseJsonResponse(rootNode);
		JsonNode dataNode = getJsonData(rootNode);
		if (dataNode == null) {
			// A null data node shows the empty view but leaves any adapter already set on the list
			// in place.
			resultList.setEmptyView(emptyView);	
			emptyView.setVisibility(View.VISIBLE);
		} else {
			ArrayList<JsonNode> data = new ArrayList<JsonNode>();
			if (dataNode.isArray()) {
				
				int nodeSize = dataNode.size();
				if (nodeSize == 0) {
					// 没有找到匹配的数据
					CustomToast.makeText(this, R.string.str_cannot_get_data, Toast.LENGTH_LONG).show();
					resultList.setEmptyView(emptyView);	
					emptyView.setVisibility(View.VISIBLE);
				} else {
					for (int i=0; i<nodeSize; ++i) {
						JsonNode dataItem = dataNode.get(i);
						data.add(dataItem);
					}
					llPopupWindow.setVisibility(View.GONE);
					switch (search_at) {
					case 0:
						break;
					case 1:
						break;
					case 2:
						resultData.addAll(data);
						// The adapter gets a copy of resultData, so appending the next response's
						// items does not change the list behind the current adapter.
						resultAdapter = new ExpressAdapter(SearchActivity.this, 0, new ArrayList<JsonNode>(resultData), 3, -1);
						resultList.setAdapter(resultAdapter);
						break;
					case 3:
						break;
					case 4:
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		
		btnContact = (Button)findViewById(R.id.btn_contact);
        if (btnContact != null) {
        	btnContact.setOnTouchListener(touchListener);
        }
        
        btnRequest = (Button)findViewById(R.id.btn_request);
        if(btnRequest != null){
        	btnRequest.setOnTouchListener(touchListener);
        }
        
        btnExpress =(Button)findViewById(R.id.btn_express);
        if(btnExpress != null){
        	btnExpress.setOnTouchListener(touchListener);
        }
        
        btnMessage = (Button)findViewById(R.id.btn_message);
        if(btnMessage !=null){
        	btnMessage.setOnTouchListener(touchListener);
        }
        
        btnMarket = (Button)findViewById(R.id.btn_market);
        if(btnMarket != null){
        	btnMarket.setOnTouchListener(touchListener);
        }
		
        searchView = (EditText)findViewById(R.id.search_view);
        if (searchView != null) {
        	searchView.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					CommonUtil.debug(TAG, "onTextChanged s = " + s);
					// An empty mStrings means no option list is loaded yet, so the list for
					// search_at is loaded, falling back to contacts while search_at is still -1.
					// Otherwise the quoted part of each option is rewritten with the new text.
					if(mStrings.size()==0){
						initSearchListWithButtonId(search_at);
					}else{
						refreshSearchList(s.toString());
					}
					int len = s.length();
					// The popup shows only while the field has text, so clearing the field with
					// setText("") on a category change also hides it.
					if (len == 0) {
						llPopupWindow.setVisibility(View.GONE);
					} else {
						llPopupWindow.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					
				}});
        }
        
        ImageButton imgbtn = (ImageButton)findViewById(R.id.cancel_search);
        if (imgbtn != null) {
        	// The cancel button uses the click listener, which, for this id, only switches back to
        	// the category bar.
        	imgbtn.setOnClickListener(searchSelectListener);
        }
	}
	
	// Accepts either a category code 0 to 4 or a button view id, so the text watcher (passing
	// search_at) and the button listeners can both call it; any other value falls back to
	// contacts. It replaces mStrings with that category's option strings and notifies the adapter.
	private void initSearchListWithButtonId(int btn_id){
		CommonUtil.debug(TAG, "initSearchListButtonId");
		mStrings.clear();
		int[] searchwith;
		switch (btn_id) {
		case 0:
		case R.id.btn_contact:
			search_at = SEARCH_AT_CONTACT;
			searchwith = searchContacts;
			break;
		case 1:
		case R.id.btn_request:
			search_at = SEARCH_AT_REQUEST;
			searchwith = searchRequests;
			break;
		case 2:
		case R.id.btn_express:
			search_at = SEARCH_AT_EXPRESS;
			searchwith = searchExpresses;
			break;
		case 3:
		case R.id.btn_message:
			search_at = SEARCH_AT_MESSAGE;
			searchwith = searchMessages;
			break;
		case 4:
		case R.id.btn_market:
			search_at = SEARCH_AT_MARKET;
			searchwith = searchMarkets;
			break;
		default:
			search_at = SEARCH_AT_CONTACT;
			searchwith = searchContacts;
			break;
		}
		for (int resid : searchwith) {
			String keyword = getString(resid);
			mStrings.add(keyword);	
		}
		refreshPopupWindow();
	}
	
	// For each option containing a double quote, replaces everything from the first quote to the
	// end with the new word in quotes. For example, an option ending in "ab" ends in "abc" after a
	// c is typed. Options without a quote stay unchanged.
	private void refreshSearchList(String newword){
		int posBegin;
		int posEnd;
		String needreplace;
		CommonUtil.debug(TAG, "refreshSearchList keyword = " + newword);
		int size = mStrings.size();
		if (size > 0) {
			String str;
			for (int i=0; i<size; ++i){
				str = mStrings.get(i);
				posBegin = str.indexOf("\"");
				if (posBegin >= 0){
					posEnd = str.length();
					needreplace = str.substring(posBegin,posEnd);
					mStrings.set(i, str.replace(needreplace, "\""+newword+"\""));
				}
			}
			refreshPopupWindow();
		}
	}
	
	private void refreshPopupWindow(){
		CommonUtil.debug(TAG, "refreshPopupWindow adapter = " + adapter);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	// Resets all five category buttons to no background and no drawables, so only the touched
	// button keeps the search bar style. Every button must have been found in setCmdButtons.
	private void cleanButtonBackground(){
		btnContact.setBackgroundColor(android.R.color.transparent);
		btnContact.setCompoundDrawables(null, null, null, null);
		
		btnRequest.setBackgroundColor(android.R.color.transparent);
		btnRequest.setCompoundDrawables(null, null, null, null);
		
		btnExpress.setBackgroundColor(android.R.color.transparent);
		btnExpress.setCompoundDrawables(null, null, null, null);
		
		btnMessage.setBackgroundColor(android.R.color.transparent);
		btnMessage.setCompoundDrawables(null, null, null, null);
		
		btnMarket.setBackgroundColor(android.R.color.transparent);
		btnMarket.setCompoundDrawables(null, null, null, null);
	}
	
	// For the cancel button, returns to the category bar. For any other view, opens the search
	// field for that view's category and resets the text, popup and results.
	private View.OnClickListener searchSelectListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			CommonUtil.debug(TAG, "onClick v = " + v);
			int buttonid = v.getId();
			if (buttonid == R.id.cancel_search){
				flSearchInput.setVisibility(View.GONE);
				rlSearchSelect.setVisibility(View.VISIBLE);
			} else {
				rlSearchSelect.setVisibility(View.GONE);
				flSearchInput.setVisibility(View.VISIBLE);
				llPopupWindow.setVisibility(View.GONE);
				searchView.setText("");
				searchView.setFocusable(true);
				resultList.setAdapter(null);
				((Button)v).setBackgroundResource(R.drawable.search_bar);
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon_magnifier, 0, R.drawable.search_icon_go, 0);
				initSearchListWithButtonId(buttonid);
			}
		}
	};
	
	// On a category button, ACTION_DOWN only restyles the buttons, and ACTION_UP opens the search
	// field for that category with empty text and no results. Returning false lets the button's
	// own touch handling run as well.
	private View.OnTouchListener touchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			CommonUtil.debug(TAG, "onTouch v = " + v);
			int action = event.getAction();
			int buttonid = v.getId();
			if (buttonid == R.id.cancel_search){
				flSearchInput.setVisibility(View.GONE);
				rlSearchSelect.setVisibility(View.VISIBLE);
			} else if (action == MotionEvent.ACTION_DOWN){
				cleanButtonBackground();
				((Button)v).setBackgroundResource(R.drawable.search_bar);
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon_magnifier, 0, R.drawable.search_icon_go, 0);
			} else if (action == MotionEvent.ACTION_UP) {
				rlSearchSelect.setVisibility(View.GONE);
				flSearchInput.setVisibility(View.VISIBLE);
				llPopupWindow.setVisibility(View.GONE);
				searchView.setText("");
				searchView.setFocusable(true);
				resultList.setAdapter(null);
				initSearchListWithButtonId(buttonid);	
			}
			return false;
		}
	};
	
	private void hideSearchPopupWindow() {
		llPopupWindow.setVisibility(View.GONE);
	}
	
	// Time of the last back press that showed the exit toast; starting at zero makes the first
	// back press always show it.
	private long willExitTime = 0L; 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (llPopupWindow.getVisibility() != View.GONE) {
			hideSearchPopupWindow();
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {			
				if (System.currentTimeMillis() - willExitTime > 2000) {
					CustomToast.makeText(this, "再按一次退出乐递", Toast.LENGTH_LONG).show();
					willExitTime = System.currentTimeMillis();
				} else {
					finish();
					this.getParent().finish();
				}
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}		
		return result;
	}

	@Override
	protected boolean restoreState(Bundle inState) {
		// Reports success without reading inState.
		return true;
	}

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}

}
