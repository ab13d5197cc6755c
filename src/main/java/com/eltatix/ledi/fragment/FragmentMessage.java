/*
 * Lists chat conversations for one contact group, joining the chat SDK's conversations with cached
 * contact data from LocalCacheDB.msgContactMap and filtering on the group name argument. refresh()
 * rebuilds the shared conversationList with pinned contacts first, then the rest, each part
 * newest-first, and hands it to the adapter; pinned status comes from phone numbers held by the
 * host MessageActivity. The adapter's long-press menu reports actions back through the handler,
 * which pins, unpins or deletes and then refreshes. A tap opens ChatActivity with the contact's
 * cached account fields, launched through the parent activity. The list is reloaded on resume and
 * whenever the fragment becomes visible again.
 */
package com.eltatix.ledi.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.ChatActivity;
import com.eltatix.ledi.LediApplication;
import com.eltatix.ledi.MessageActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.adapter.ChatAllHistoryAdapter;
import com.eltatix.ledi.base.BaseListFragment;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/** 消息列表界面 **/
@SuppressLint({ "ClickableViewAccessibility", "HandlerLeak" })
public class FragmentMessage extends BaseListFragment {
	protected static final String TAG = "Wheel365--Ledi--" + FragmentMessage.class.getSimpleName();
	
	// Created once in getAdapter and passed to the adapter; refresh() refills this same list in
	// place.
	private List<EMConversation> conversationList;
	private ChatAllHistoryAdapter adapter;
    public RelativeLayout errorItem;
    public TextView errorText;
    // Argument key for the group name; only conversations whose contact tags contain this value
    // are listed.
    public static final String GROUP_NAME = "group_name";
    
    private ListView listView;
	private EditText query;
	private ImageButton clearSearch;
	private InputMethodManager inputMethodManager;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.fragment_message,container, false);
		return v;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onSaveInstanceState always writes isConflict as true, so a fragment recreated from saved
		// state returns here before any view, listener or search box is set up.
		if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))
			return;

		inputMethodManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		errorItem = (RelativeLayout) v.findViewById(R.id.rl_error_item);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		
		//获取会话列表
		refresh();
				
		listView = getListView();
				
		// refresh() ran before listView was assigned, so its setAdapter step was skipped; the
		// adapter is attached here instead.
		if(adapter != null){
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				CommonUtil.debug(TAG, "listView onItemLongClick Item longClicked id = " + id + ", position = " + position);     
				// Toggles the adapter's row menu at the raw position, whereas the onItemLongClick
				// override below shifts the position by one.
				adapter.toggleLongPressMenu(position);
				
				return true;
			}
		});
		
		//搜索
		query = (EditText) getView().findViewById(R.id.query);
		clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);
		query.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	            // Each keystroke filters the adapter, and the clear button is visible only while
	            // the query has text.
	            adapter.getFilter().filter(s);
	            clearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
	        }
	        
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	        }

	        @Override
	        public void afterTextChanged(Editable s) {

	        }
	    });
			
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				// Clearing the text fires onTextChanged with an empty string, which resets the
				// filter and hides this button.
				query.getText().clear();
				hideSoftKeyboard();
	        }
		});		
	}
	
	// Receives the adapter's long-press menu actions, with what as the action code and obj as the
	// row position boxed as an Integer. Codes 102, 103, 107 and 108 only log a hint; 104 and 105
	// pin or unpin, and 106 deletes. Every message with a non-negative position ends with
	// refresh().
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			CommonUtil.debug(TAG, "handleMessage msg = " + msg);
			if (msg != null && msg.obj != null) {
				int position = (Integer) msg.obj;
				// A missing obj or a negative position skips both the action and the refresh.
				if (position >= 0) {
					switch (msg.what) {
					case 102:
						CustomToastHint("免扰");
						break;

					case 103:
						CustomToastHint("取消免扰");
						break;

					case 104:
						CustomToastHint("置顶");
						topChat(position, true);
						break;

					case 105:
						CustomToastHint("取消置顶");
						topChat(position, false);
						break;

					case 106:
						CustomToastHint("删除");
						EMConversation tobeDeleteCons = adapter.getItem(position);
						// Deletes the conversation in the chat SDK by user name and group flag, so
						// the next reload does not bring it back.
						EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup());
						adapter.removeData();
					    adapter.notifyDataSetChanged();
						break;

					case 107:
						CustomToastHint("拉黑");
						break;

					case 108:
						CustomToastHint("取消拉黑");
						break;

					default:
						break;
					}

					refresh();
				}
			}
		}
	};

	// 置顶或取消置顶与对方（按电话）的聊天
	private void topChat(int position, boolean top) {
		// Looks up the cached contact for the row's user name and passes its account tel (or "" if
		// absent) to MessageActivity.topChat; the adapter then toggles the current row's pinned
		// state.
		JsonNode account = LocalCacheDB.msgContactMap.get(adapter.getItem(position).getUserName()).get("account");
		((MessageActivity) getActivity()).topChat(CommonUtil.getStringFieldValue(account, "tel", ""), top);
		adapter.toggleTopCurrentItem();
	}

	void hideSoftKeyboard() {
		// Hides the keyboard only when the window is not already set to hidden and some view has
		// focus, because the focused view supplies the window token.
		if(getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if(getActivity().getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	// Leaves the data untouched until getAdapter has created conversationList; otherwise it
	// empties and refills the list, then reattaches the adapter once listView exists.
	public void refresh() {
		CommonUtil.debug(TAG, "refresh...... ");
		if(conversationList != null){
			conversationList.clear();
			conversationList.addAll(loadConversationsWithRecentChat());
			adapter.setData(conversationList);
		}
		if(listView != null)
			listView.setAdapter(adapter);
	}
	
	/** 获取所有会话,包括陌生人 **/
	private List<EMConversation> loadConversationsWithRecentChat() {
		// 获取所有会话，包括陌生人
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
		// 过滤掉messages seize为0的conversation
		List<EMConversation> list = new ArrayList<EMConversation>();
		// Pinned phone numbers from the host activity; a conversation is pinned when its contact's
		// account tel appears here.
		ArrayList<String> topList = ((MessageActivity)getActivity()).getTopList();
		int size = topList.size();
		
		String title = getStringArgument(GROUP_NAME);
		List<Pair<Long, EMConversation>> sortListTop = new ArrayList<Pair<Long, EMConversation>>();
		List<Pair<Long, EMConversation>> sortListNormal = new ArrayList<Pair<Long, EMConversation>>();
		// Holds the Hashtable's own lock, which its methods also take, so other threads cannot
		// modify it during this loop.
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
			    // A conversation is skipped unless it has a user name, a cached contact with
			    // account and tags, at least one message, and a non-empty account tel.
			    String telEmoid = conversation.getUserName();
			    //数据处理
			    if(telEmoid == null) continue;
			    JsonNode node = LocalCacheDB.msgContactMap.get(telEmoid);
			    if(node == null || node.get("account") == null)continue;
			    JsonNode tagsNode = node.get("tags");
			    if(tagsNode == null) continue;
			    String tags = tagsNode.toString();
		        CommonUtil.debug(TAG, "loadConversationsWithRecentChat tags = " + tags);
			    if(tags == null) continue;
			    //过滤掉那些聊天记录为0的
			    if(conversation.getAllMessages().size() == 0) continue;
			    JsonNode account = node.get("account");
			    String telNumber = CommonUtil.getStringFieldValue(account, "tel", null);
			    if(TextUtils.isEmpty(telNumber)) continue;
				// Plain substring test on the tags' JSON text: tags ["work","gym"] match the title
				// work, and would also match the title wor.
				if(tags.contains(title)){
			        CommonUtil.debug(TAG, "title = " + title + ", telNumber = " + telNumber + ", size = " + size + ", topList.contains = " + topList.contains(telNumber));     
					// With no pinned numbers, every match goes to the normal list, which is the
					// same result the contains test would give.
					if(size > 0){
						if(topList.contains(telNumber)){
							// Each pair is keyed by the last message time so the comparator can
							// order by it.
							sortListTop.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(),conversation));
						}
						else{
							sortListNormal.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(),conversation));
						}
					}
					else{
						sortListNormal.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(),conversation));
					}
				}
			}	
		}
		
		// A failed sort is only logged; both lists are still appended in whatever order they hold.
		try {
			// 对list进行排序
			sortConversationByLastChatTime(sortListTop);
			sortConversationByLastChatTime(sortListNormal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Pinned conversations go first and the rest follow, each part already newest-first.
		for (Pair<Long, EMConversation> sortItem : sortListTop) {
			list.add(sortItem.second);
		}
		for (Pair<Long, EMConversation> sortItem : sortListNormal) {
			list.add(sortItem.second);
		}

		return list;
	}
	
	/** 根据最后一条消息的时间排序，从近到远排序 **/
	private void sortConversationByLastChatTime(
			List<Pair<Long, EMConversation>> conversationList) {
		Collections.sort(conversationList,
				new Comparator<Pair<Long, EMConversation>>() {
					@Override
					public int compare(Pair<Long, EMConversation> con1,
							Pair<Long, EMConversation> con2) {
						// Sorts in descending order: times 200 and 100 place 200 first. Equal
						// times return 0, and Collections.sort is stable, so such entries keep
						// their earlier order.
						if (con1.first.longValue() == con2.first.longValue()) {
							return 0;
						} else if (con2.first > con1.first) {
							return 1;
						} else {
							return -1;
						}
					}
				});
	}
	

	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refresh();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Marks every saved state so onActivityCreated can tell a recreation apart from a first
		// start.
		outState.putBoolean("isConflict", true);
		super.onSaveInstanceState(outState);
	}
	
	// Stores the page index and group name as arguments. The instance is retained, so its fields,
	// including conversationList and adapter, survive configuration changes.
	public static FragmentMessage newInstance(int pageNum, String name) {
		FragmentMessage f = new FragmentMessage();
		f.setIntArgument("state_pagenum", pageNum);
		f.setStringArgument(FragmentMessage.GROUP_NAME, name);		
		f.setRetainInstance(true);
		CommonUtil.debug(TAG, "newInstance f = " + f);		
		return f;
	}

	@Override
	protected BaseAdapter getAdapter(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "getAdapter......");
		// Built only once; later calls return the same adapter, which holds the handler so menu
		// actions come back as messages.
		if(adapter == null) {
			if(conversationList == null) {
				conversationList = new ArrayList<EMConversation>();
			}
			adapter = new ChatAllHistoryAdapter(getActivity(), 1, conversationList, handler);
		}
		return adapter;
	}

	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		
	}

	public void onLastItemVisible() {
		
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
			// Taps are ignored while the adapter has no rows.
			if(!adapter.isEmpty()) {
				EMConversation conversation = adapter.getItem(position);
				if(conversation != null) {
					// A tap on the row whose long-press menu is showing calls
					// toggleLongPressMenu(-1) instead of opening the chat.
					if(adapter.getLongPressMenuPosition() == position) {
						adapter.toggleLongPressMenu(-1);
					}
					else {
						// Clears the unread count and redraws the list before the chat opens.
						conversation.resetUnreadMsgCount();
						adapter.notifyDataSetChanged();
				
						((MessageActivity)getActivity()).turnOffMainLight();
				
						String username = conversation.getUserName();
						// A conversation under the logged-in user's own name only shows a toast.
						if (username.equals(LediApplication.getInstance().getUserName())) {
							CustomToast.makeText(getActivity() , "不能和自己聊天", Toast.LENGTH_SHORT).show();
						}
						else {
							//根据缓存的联系人信息准备聊天界面所需的数据
							MessageActivity activity = (MessageActivity) getActivity();
							Intent intent = new Intent(activity, ChatActivity.class);
							intent.putExtra("userId", username);//设置用户ID
							// Chat extras come from the cached contact's account node; missing
							// fields fall back to the defaults given, such as account_id -1,
							// account_type 1 and point_level 0.
							JsonNode account = LocalCacheDB.msgContactMap.get(username).get("account");
							if(account != null) {
								intent.putExtra("nickname", CommonUtil.getStringFieldValue(account, "nickname", null));
								intent.putExtra("avatar_thumb", CommonUtil.getStringFieldValue(account, "avatar_thumb", null));
								intent.putExtra("account_type", CommonUtil.getIntFieldValue(account, "account_type", 1));
								intent.putExtra("username", CommonUtil.getStringFieldValue(account, "username", ""));				
								intent.putExtra("account_id", CommonUtil.getIntFieldValue(account, "id", -1));
								intent.putExtra("tel", CommonUtil.getStringFieldValue(account, "tel", null));
								intent.putExtra("point_level", CommonUtil.getFloatFieldValue(account, "point_level", 0.0f));
							}
							// Launched through the parent activity with request code 19, so any
							// result goes to that parent.
							getActivity().getParent().startActivityForResult(intent, 19);
						}
					}
				}
			}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		CommonUtil.debug(TAG, "onItemLongClick Item longClicked id = " + id + ", position = " + position);  
		// Shifts the position back by one and clamps at 0: position 3 toggles the menu on row 2,
		// and positions 0 and 1 both toggle row 0.
		adapter.toggleLongPressMenu((position-1)>0 ? (position-1) : 0);
		return true;
	}
	
	// Only writes the hint to the debug log; nothing is shown on screen.
	private void CustomToastHint(String toastStr) {
		CommonUtil.debug(TAG, "CustomToastHint toastStr = " + toastStr);  
	}
}
