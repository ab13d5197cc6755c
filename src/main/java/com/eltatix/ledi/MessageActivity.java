/*
 * Shows the message tab as a ViewPager of message fragments, one page per contact group read from
 * the local cache, and keeps a list of topped phone numbers fetched from the server. onCreate
 * builds the tab data with setTabTitlesAndIndex before creating the adapter, then requests the top
 * list. Each reply handled as GET_TOP_LIST replaces topList and refreshes the visible fragment.
 * Contact picking and chats are started through the parent tab activity, and their results arrive
 * through either onTabActivityResult or onActivityResult, which both pass them to receiveResult. A
 * broadcast receiver is registered in onStart and removed in onStop.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.adapter.MessageFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleTabActivity;
import com.eltatix.ledi.fragment.FragmentMessage;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.OnTabActivityResultListener;
import com.eltatix.view.PageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

/**
 * 消息Tab页
 */
@SuppressLint({"ResourceAsColor", "DefaultLocale"})
public class MessageActivity extends BaseTitleTabActivity implements OnTabActivityResultListener{
	
	private static final String BROADCAST_RECEIVE_CHAT_OBJECT = "com.eltatix.ledi.receive.chat";
	// Action code for fetching the top list and also for topping or untopping, because both
	// replies carry the new list and are parsed the same way.
	private static final int GET_TOP_LIST = 100;
	
	ArrayList<String> contacts;
	// Replaced as a whole on each top list reply; other code reads it through getTopList.
	private ArrayList<String> topList = new ArrayList<String>();
	
    @Override 
    protected int getLayoutResId(){ 
        return R.layout.activity_messagelist_title_tab; 
    } 
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		RelativeLayout panel_tab = (RelativeLayout) findViewById(R.id.panel_tab);
		ImageUtil.setBackground(this, panel_tab, R.drawable.contact_listcard_top);
		
		RelativeLayout panel_basic = (RelativeLayout) findViewById(R.id.panel_basic);
		ImageUtil.setBackground(this, panel_basic, R.drawable.messagelist_list_bg);
		
		// View Pager
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.removeAllViews();
		
		// Must run before the adapter is built, since the adapter takes titles, toolbarIndex and
		// backgrounds when it is constructed.
		setTabTitlesAndIndex();
		mAdapter = new MessageFragmentAdapter(getSupportFragmentManager(), this, titles, toolbarIndex, backgrounds, icons);
		mPager.setAdapter(mAdapter);

		mIndicator = (PageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				refreshCurrentFragment();
			}
			@Override
			public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});

		getToppedList();
	}
	
	public void getToppedList() {
		// The shared parameter list is cleared so no values from an earlier request are sent; this
		// request carries no parameters.
		nameValuePair.clear();
		String nvp = getNVPString(nameValuePair);
		addRequestGet("https://api.delivery.example/chats/top_list?" + nvp, GET_TOP_LIST);
	}
	
	// 置顶或取消置顶，回复带着新的置顶列表
	public void topChat(String tel, boolean top) {
		nameValuePair.clear();
		nameValuePair.add(new BasicNameValuePair("tel", tel));
		// The path depends on the flag: topChat("123", false) calls chats/untop? with tel=123, and
		// the reply goes to the GET_TOP_LIST branch.
		addRequest(1, "https://api.delivery.example/chats/" + (top ? "top?" : "untop?") + getNVPString(nameValuePair), GET_TOP_LIST);
	}

	public ArrayList<String> getTopList() {
		return topList;
	}
	
	@Override
	protected void parseJsonResponse(JsonNode rootResponse, int action) {
		super.parseJsonResponse(rootResponse, action);

        if (action == GET_TOP_LIST) {
			if (okStatus(rootResponse)) {
				JsonNode data = getJsonData(rootResponse);
				if (data != null) {
					
					// topped_tels is an object whose values are arrays of numbers; every array is
					// flattened into topList and field names are dropped, so
					// {"a":["1","2"],"b":["3"]} gives [1, 2, 3]. Without this field the old list
					// is kept and nothing is refreshed.
					JsonNode tops = data.get("topped_tels");
					if (tops != null) {
						topList.clear();
						for(Iterator<String> iterTops = tops.getFieldNames(); iterTops.hasNext();){  
							String fieldName = iterTops.next();
							JsonNode tels = tops.get(fieldName);
							// Non-array or empty values add nothing.
							if (tels.isArray() && tels.size() > 0) {
								for(JsonNode tel : tels) {
									String telNumber = tel.getTextValue();
									CommonUtil.debug(TAG, "telNumber = " + telNumber);
									topList.add(telNumber);
								}
							}
					    } 
						
						refreshCurrentFragment();
					}
				}
			}       		
        	
		}
	}
	
	@Override
	protected boolean setTabTitlesAndIndex() {
		// 根据tab array title
		boolean hasContent = true;
		// Each cached entry is a JSON string; entries that fail to parse or have no name are
		// skipped.
		ArrayList<String> contacts_tag = LocalCacheDB.getInstance(MessageActivity.this).getContent(LocalCacheDB.TYPE_CONTACTS_TAG);
		CommonUtil.debug(TAG, "setTabTitlesAndIndex contacts_tag = " + contacts_tag);
		if (contacts_tag != null && contacts_tag.size() != 0 ) {
			JsonNode node = null;
			for (String tag : contacts_tag) {
				try {
					node = CommonUtil.jsonToNode(tag);
					String title = CommonUtil.getStringFieldValue(node, "name", null);
					CommonUtil.debug(TAG, "setTabTitlesAndIndex node = " + node + ", title = " + title);
					if (title != null) {
						// The 朋友 group goes to the front only if titles already exist; if it comes
						// first it is already first. Tags [A, 朋友, B] give [朋友, A, B].
						if (title.equals("朋友") && titles.size() > 0) {
							titles.add(0, title);  // 朋友分组放到第一个
						} else {
							titles.add(title);
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// One background is added whatever the number of tags. With an empty or missing cache,
			// nothing is added and false is returned.
			backgrounds.add(R.drawable.contact_tab_bg);
			toolbarIndex = 1;
		} else {
			hasContent = false;
		}
		
		return hasContent;
	}
	
	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		Button btn = (Button) findViewById(R.id.btn_new_more);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startSelectContact();
				}
			});
		}
	}
	
    private void startSelectContact() {
    	
		CommonUtil.debug(TAG, "startSelectContact");
    	
    	Intent contacts = new Intent(MessageActivity.this, ContactsActivity.class);
    	contacts.putExtra("type", 12);
    	// Started through the parent so the result comes back to the tab host; receiveResult
    	// handles request 1013.
    	this.getParent().startActivityForResult(contacts, 1013);
    }
	
	@Override
	protected void initContent() {
		super.initContent();
		// Loaded only the first time; later calls keep the list already held.
		if (contacts == null) {
			contacts = LocalCacheDB.getInstance(this).getContent(LocalCacheDB.TYPE_CONTACT_DETAIL);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	private void refreshCurrentFragment() {
		String title = getCurrentTitle();
		CommonUtil.debug(TAG, "refreshFragment title = " + title);
		// The fragment is found by the current tab title; if none is found, nothing is refreshed.
		FragmentMessage fm = ((MessageFragmentAdapter)mAdapter).getItem(title);
		if (fm != null) {
			fm.refresh();
		}
	}
	
	public void refreshAllFragment() {
		int size = mAdapter.getCount();
		for(int i = 0; i < size; i++) {
			FragmentMessage fm = (FragmentMessage) ((MessageFragmentAdapter)mAdapter).getItem(i);
			if (fm != null) {
				fm.refresh();
			}
		}
	}
	
	public void turnOffMainLight() {
		((MainTabActivity)this.getParent()).turnOffLight("msg");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshCurrentFragment();
	}
	
	private long willExitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// Back needs two presses within 2000 ms to exit. Since willExitTime starts at 0, the
			// first press always shows the toast. A second press 1500 ms later finishes this
			// activity and its parent.
			if (System.currentTimeMillis() - willExitTime > 2000) {
				CustomToast.makeText(this, "再按一次退出乐递", Toast.LENGTH_SHORT).show();
				willExitTime = System.currentTimeMillis();
			} else {
				finish();
				this.getParent().finish();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// Both result paths do the same work, so a result is handled the same way whichever route
		// delivers it.
		super.onActivityResult(requestCode, resultCode, data);
		receiveResult(requestCode, resultCode, data);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		receiveResult(requestCode, resultCode, data);
	}
		
	
	private void receiveResult(int requestCode, int resultCode, Intent data) {
		CommonUtil.debug(TAG, "receiveResult");
		// For 1013, result 12 with data means a contact was picked, so a chat is opened with its
		// extras copied. Note that "id" is passed on as account_id, and missing numbers default to
		// -1 or 0.0f. Any other result refreshes the list.
		if (requestCode == 1013) {
			if (resultCode == 12 && data != null) {  // 选择其他通讯录
				// 转向聊天
				Intent intent = new Intent(MessageActivity.this, ChatActivity.class);
				intent.putExtra("userId", data.getStringExtra("userId"));
				intent.putExtra("nickname", data.getStringExtra("nickname"));
				intent.putExtra("avatar_thumb", data.getStringExtra("avatar_thumb"));
				intent.putExtra("account_type", data.getIntExtra("account_type", -1));
				intent.putExtra("username", data.getStringExtra("username"));
				intent.putExtra("account_id", data.getIntExtra("id", -1));
				intent.putExtra("tel", data.getStringExtra("tel"));
				intent.putExtra("point_level", data.getFloatExtra("point_level", 0.0f));
				this.getParent().startActivityForResult(intent, 1013);
			} else {
				refreshCurrentFragment();
			}
		} else if (requestCode == 19 && resultCode != 21){
			if (resultCode == 20) {
				getToppedList();
			} else {
				refreshCurrentFragment();
			}
		}
	}
	
	  //创建广播接收者对象 
    private final  BroadcastReceiver mStatusReceiver  = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			CommonUtil.debug(TAG, "onReceive action = " + action);
			
			// The matching action is only logged.
			if(BROADCAST_RECEIVE_CHAT_OBJECT.equals(action)){
				CommonUtil.debug(TAG, "onReceive ");
			}
		}
    	
    };

	@Override 
	protected  void onStart() { 
		super.onStart(); 
		
		//注册广播接收者 
		IntentFilter  filter  =  new  IntentFilter(BROADCAST_RECEIVE_CHAT_OBJECT); 
		// Registering here and unregistering in onStop ties the receiver to the visible lifetime,
		// so each register has one unregister.
		registerReceiver(mStatusReceiver,  filter); 
	} 
		 
	@Override 
	protected  void onStop() {
		//取消注册广播接收者         
		unregisterReceiver(mStatusReceiver);
         
		super.onStop(); 
    } 
}
