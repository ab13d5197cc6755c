/*
 * Shows one page of a contacts screen as a list of either companies (page number 0) or personal
 * contacts (any other page), sorted by the pinyin of each name. The host activity passes raw JSON
 * nodes to setListData, which keeps them in data, turns them into SortModel rows through
 * filledData, sorts them with PinyinComparator and hands them to the one adapter onActivityCreated
 * built for this page. filterData narrows the shown rows by a search string. onItemClick maps a
 * tapped row back to its JSON node through the row's stored position and, depending on the
 * activity's source code, sets an activity result, opens another screen, sends a request or
 * toggles a selection.
 */
package com.eltatix.ledi.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.eltatix.ledi.CommunicationDetailActivity;
import com.eltatix.ledi.ContactsActivity;
import com.eltatix.ledi.ContactsCompanyDetail;
import com.eltatix.ledi.LediApplication;
import com.eltatix.ledi.PointsExchangeActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.adapter.ContactAdapter;
import com.eltatix.ledi.adapter.ExpCompanyAdapter;
import com.eltatix.ledi.base.BaseFragment;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.PinYin4jUtil;
import com.eltatix.util.model.PinyinComparator;
import com.eltatix.util.model.SortModel;
import com.eltatix.view.CustomDialogPrompt;
import com.eltatix.view.CustomToast;

import java.util.ArrayList;
import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人列表界面
 * 
 */
@SuppressLint({ "InflateParams", "DefaultLocale" })
public class FragmentContact extends BaseFragment implements AdapterView.OnItemClickListener {

	// Argument key for the page number: 0 selects the company list and any other value the contact
	// list; a missing argument reads back as -1 and so takes the contact branches.
	public static final String STATE_PAGENUM = "pagenum";

	private PinyinComparator pinyinComparator;

	protected static final String TAG = "Wheel365--Ledi--"
			+ FragmentContact.class.getSimpleName();

	// Looked up again in each onActivityCreated; it is the same ListView whenever the retained
	// view v is reused.
	public ListView mList;

	public boolean hasData = false;

	// Only one of the two adapters is created per fragment, chosen by page number; the other stays
	// null.
	public  ContactAdapter mAdapter;
	public ExpCompanyAdapter compAdapter;

	// Root view kept across view recreation, which works together with setRetainInstance(true) in
	// newInstance.
	private View v;

	// Raw nodes in arrival order; each SortModel position indexes into this list, so onItemClick
	// depends on it keeping that order.
	private ArrayList<JsonNode> data = new ArrayList<JsonNode>();

	// Sorted rows for the whole list; filterData always filters from here, not from the currently
	// shown rows.
	private ArrayList<SortModel> resData = new ArrayList<SortModel>();



	// Set in onActivityCreated; onItemClick and the start methods read source, blackList,
	// user_info and nameValuePair from it.
	private ContactsActivity activity;

	public static FragmentContact newInstance(int pageNum) {

		FragmentContact f = new FragmentContact();

		f.setIntArgument(STATE_PAGENUM, pageNum);
		// Retained instances keep v, data and the adapters when the host activity is recreated.
		f.setRetainInstance(true);
		return f;
	}

	@SuppressWarnings("static-access")
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A reused view must be detached from its previous parent, because a View can have only
		// one parent and adding it again would throw.
		if (v != null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) {
				parent.removeView(v);
			}
		} else {
			// Inflated without a parent, so no layout params from the container are applied at
			// this point.
			v = inflater.inflate(R.layout.fragment_addrssbook_list, null);

		}
		// On a recreated view, the existing adapter is told to redraw, since it already holds the
		// rows.
		if (getIntArgument(STATE_PAGENUM) == 0) {
			if (compAdapter != null) {
				compAdapter.notifyDataSetChanged();
			}
		} else {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mList = (ListView) v.findViewById(R.id.addre_lst);
		mList.setOnItemClickListener(this);
		mList.setVerticalFadingEdgeEnabled(false);
		mList.setCacheColorHint(0);
	    // Making the selector fully transparent hides the pressed-row highlight.
	    Drawable d = mList.getSelector();
	    d.setAlpha(0);
	    pinyinComparator = new PinyinComparator();
		// This cast requires the host to be a ContactsActivity; any other host throws
		// ClassCastException here.
		activity = (ContactsActivity) getActivity();
		int pageNum = getIntArgument(STATE_PAGENUM);
		if (pageNum == 0) {
			if (compAdapter == null) {
				// The adapter receives resData at creation, so rows delivered through setListData
				// before this point appear without further calls.
				compAdapter = new ExpCompanyAdapter(activity, resData, 0);
				mList.setAdapter(compAdapter);
			}
		} else {
			if (mAdapter == null) {
				mAdapter = new ContactAdapter(activity, 0, 0, resData, pageNum);
				mList.setAdapter(mAdapter);
			}
		}

	}

	// Type 0 replaces the stored nodes and any other type appends; a null or empty list is ignored
	// and leaves the current rows. All rows are rebuilt from the full data list on each call, not
	// only from the new nodes.
	public void setListData(ArrayList<JsonNode> dataList, int type) {
		if (dataList != null && dataList.size() > 0) {
			if (type == 0) {
				data.clear();
			}
			data.addAll(dataList);
			hasData = true;

			// resData becomes a new list here, so the adapter still holds the old one until
			// setData below.
			resData = filledData(data);
			// 根据a-z进行排序源数据
			if (pinyinComparator == null) {
				pinyinComparator = new PinyinComparator();
			}
			Collections.sort(resData, pinyinComparator);
			// If the adapter does not exist yet, the rows wait in resData for onActivityCreated.
			if (getIntArgument(STATE_PAGENUM) == 0) {
				if (compAdapter != null) {
					compAdapter.setData(resData);
					compAdapter.notifyDataSetChanged();
				}
			} else {
				if (mAdapter != null) {
					mAdapter.setData(resData);
					mAdapter.notifyDataSetChanged();
				}
			}


		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public int getIntArgument(String str) {
		Bundle bundle = getBundles();
		// Missing keys return -1, which every page check treats as a contact page.
		return bundle.getInt(str, -1);
	}

	@Override
	protected void setIntArgument(String str, int value) {
		Bundle bundle = getBundles();
		bundle.putInt(str, value);
	}

	// Creates and attaches an empty argument Bundle on first use, so getIntArgument and
	// setIntArgument always have one to read and write.
	private Bundle getBundles() {
		Bundle bundle = getArguments();
		if (bundle == null) {
			bundle = new Bundle();
			setArguments(bundle);
		}
		return bundle;
	}

	/**
	 * 为ListView填充数据
	 * 
	 * @param data
	 * @return
	 */
	private ArrayList<SortModel> filledData(ArrayList<JsonNode> data) {

		// setListData always passes the non-null data field, so this branch is not reached from
		// there.
		if (data == null) {
			return null;
		}
		int size = data.size();
		ArrayList<SortModel> mSortList = new ArrayList<SortModel>();
		// The index i is stored as the row position below, and onItemClick uses it to fetch the
		// node for a row.
		for (int i = 1; i < size; i++) {
			JsonNode node = data.get(i);
			SortModel sortModel = new SortModel();

			String name = CommonUtil.getStringFieldValue(node, "name", "");

			int id = CommonUtil.getIntFieldValue(node, "id", -1);
			sortModel.setId(id);

			// Company rows take rating, logo, phone list and business domains straight from the
			// node.
			if (getIntArgument(STATE_PAGENUM) == 0) {
				float rating = CommonUtil.getFloatFieldValue(node,
						"evaluate_level", 0);
				sortModel.setRating(rating);
				String url = CommonUtil.getStringFieldValue(node, "logo_url",
						"");
				sortModel.setAvatar(url);

				JsonNode tels = node.get("tels");
				// Phone entries are read with getTextValue, which in this Jackson API gives null
				// for non-text nodes.
				if (tels != null && tels.isArray() && tels.size() > 0 ) {
					String[] com_tels = new String[tels.size()];
					for (int j = 0; j < tels.size(); j++) {
						com_tels[j] = tels.get(j).getTextValue();
					}
					sortModel.setTels(com_tels);
				}
				
				JsonNode business = node.get("business_domains");
				if (business != null && business.isArray()) {
					// Domains are joined with a trailing space each, e.g. ["a","b"] becomes "a b
					// ".
					String bus_str = "";
					for (JsonNode temp : business) {
						bus_str += temp.getTextValue() + " ";
					}
					sortModel.setBusiness_domains(bus_str);
				}
			} else {

				// is_tell is true only when a telephones node exists and has at least one element.
				JsonNode tells = node.get("telephones");
				if (tells == null) {
					sortModel.setIs_tell(false);
				} else if (tells.size() == 0) {
					sortModel.setIs_tell(false);
				} else {
					sortModel.setIs_tell(true);
				}

				// Without an account, the row gets no message or request actions, a rating of 0
				// and ids of -1; with one, a non-empty nickname replaces the contact name.
				JsonNode account = node.get("account");
				if (account == null) {
					sortModel.setIs_message(false);
					sortModel.setIs_request(false);
					sortModel.setAccount_type(-1);
					sortModel.setRating(0);
					sortModel.setAccount_id(-1);
				} else {
					sortModel.setIs_message(true);
					sortModel.setIs_request(true);

					int account_type = CommonUtil.getIntFieldValue(account,
							"account_type", -1);
					sortModel.setAccount_type(account_type);

					float rating = CommonUtil.getFloatFieldValue(account,
							"point_level", 0);
					sortModel.setRating(rating);

					sortModel.setAvatar(CommonUtil.getStringFieldValue(account,
							"avatar_thumb", ""));

					sortModel.setAccount_id(CommonUtil.getIntFieldValue(
							account, "id", -1));

					String nickname = CommonUtil.getStringFieldValue(account,
							"nickname", "");
					if (!TextUtils.isEmpty(nickname)) {
						name = nickname;
					}

				}
			}

			sortModel.setName(name);
			String pinyin;
			// An empty name gets "#" so that it sorts into the non-letter group.
			if (!TextUtils.isEmpty(name)) {
				pinyin = PinYin4jUtil.getPinYin(LediApplication.getInstance(),
						name);

			} else {
				pinyin = "#";
			}

			// Only the first character decides the section, e.g. pinyin "zhangsan" gives "Z",
			// while "3abc" gives "3", which fails the match and becomes "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			// 中文全英一体值
			sortModel.setPinyin(pinyin);
			sortModel.setPosition(i);
			mSortList.add(sortModel);
		}

		return mSortList;
	}

	
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	public void filterData(String filterStr) {
		// Both adapters are used without null checks, so this must only run after
		// onActivityCreated has built the page's adapter.
		ArrayList<SortModel> filterDateList = new ArrayList<SortModel>();
		if (TextUtils.isEmpty(filterStr)) {
			// An empty filter shows resData itself, so the sort below then reorders resData in
			// place.
			filterDateList = resData;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : resData) {
				String name = sortModel.getName();
				String pinyin = sortModel.getPinyin();
				// Matching is case-sensitive: the name may contain the text anywhere, but the
				// pinyin must start with it, e.g. "zh" matches pinyin "zhangsan".
				if (name.indexOf(filterStr) != -1 || pinyin.startsWith(filterStr)) {
					filterDateList.add(sortModel);
				}
			}
		}
		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
        if(getIntArgument(STATE_PAGENUM) ==0) {
        	compAdapter.setData(filterDateList);
  			compAdapter.notifyDataSetChanged();
        } else{
        	mAdapter.setData(filterDateList);
  			mAdapter.notifyDataSetChanged();
        }

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row as the adapter shows it, the filtered list after filterData.
		SortModel temp = (SortModel) parent.getItemAtPosition(position);
		// The row's stored position points back into the unfiltered data list, so a filtered row
		// still finds its own node.
		JsonNode json = data.get(temp.getPosition());
		int source = activity.source;
		if (getIntArgument(STATE_PAGENUM) == 0) {
			// On the company page, source 15 returns the node as JSON text with result 11 without
			// finishing, source 41 does nothing, and every other source opens the company detail
			// screen.
			if (source == 15) {
				Intent data = new Intent();
				data.putExtra("data", json.toString());
                activity.setResult(11, data);
			} else if(source != 41) {
				Intent intent = new Intent(getActivity(),
						ContactsCompanyDetail.class);
				intent.putExtra("id", temp.getId());
				startActivity(intent);
			}
		} else {
			JsonNode account = json.get("account");
			CommonUtil.debug(TAG, "onItemClick source = " + source);
			if (source == 11) {
				Intent intent = new Intent(activity,
						PointsExchangeActivity.class);
				CommonUtil.debug(TAG,
						"account = " + json.get("account"));
				intent.putExtra("account", json.get("account").toString());
				startActivity(intent);
			} else if (source == 12) {
				// An id of -1 or a null blacklist skips the check; a match with any blacklist id
				// shows a prompt and stops before the chat is started.
				int sel_id = CommonUtil.getIntFieldValue(account, "id", -1);
				if (sel_id != -1 && activity.blackList != null) {
					for (JsonNode black : activity.blackList) {
						int black_id = CommonUtil
								.getIntFieldValue(black, "id", -1);
						if (sel_id == black_id) {
							CustomDialogPrompt dialog = new CustomDialogPrompt(
									activity, "", 0, "您所选对象在您的联络黑名单里");
							dialog.show();
							return;
						}
				    }
				}

				startChatWith(account);
			
			} else if (source == 13 || source == 14) {
				startShareWith(account);
			} else if (source == 3) {

				// Selection state is collected in the activity's user_info object, keyed by
				// account id.
				JSONObject obj = activity.user_info;
				setSelelctListener(obj, view,
						String.valueOf(temp.getAccount_id()), temp.getName());
			} else if (source ==41) {
				startInviteWith(json);
			} else if (source == 16) {
				startCommEdit(json);
			} else {
				Intent intent = new Intent(activity,
						CommunicationDetailActivity.class);
				intent.putExtra("id", CommonUtil.getIntFieldValue(json, "id", -1));
				/*
				 * 物流专用界面
				 */
				if(source == 5) {
					JsonNode address = json.get("addresses");
					JsonNode tels = json.get("telephones");
					if(address.isArray()){
						int addr_cont = address.size();
						if(addr_cont == 1) {
							// The express name comes from the account, falling back to the contact
							// name when it is empty.
							String express_name = CommonUtil.getStringFieldValue(json.get("account"), "express_name", "");
							if(TextUtils.isEmpty(express_name)) {
								express_name = CommonUtil.getStringFieldValue(json, "name", "");
							}
							Intent data = new Intent();
							data.putExtra("id", CommonUtil.getIntFieldValue(json, "id", -1));
							data.putExtra("name",express_name);
							data.putExtra("gender", CommonUtil.getIntFieldValue(json, "id", -1));
							data.putExtra("addr",  address.get(0).toString());
							data.putExtra("avatar", CommonUtil.getStringFieldValue(json.get("account"), "avatar_thumb", ""));
							data.putExtra("point_level",  CommonUtil.getFloatFieldValue(json.get("account"), "point_level", 0));
							ArrayList<String> tells = new ArrayList<String>();
							if (tels.isArray()) {
								for(JsonNode temo : tels) {
								   // Each entry is stored as its JSON text via toString, unlike
								   // the getTextValue reading in filledData.
								   tells.add(temo.toString());	
								}
							}
							data.putStringArrayListExtra("tels", tells);
		                    getActivity().setResult(11, data);
		                    getActivity().finish();
						} else {
							intent.putExtra("type", source);
							intent.putExtra("userId",
									CommonUtil.getStringFieldValue(account, "easemob_uid", null));
							intent.putExtra("nickname",
									CommonUtil.getStringFieldValue(account, "nickname", null));
							intent.putExtra("avatar_thumb",
									CommonUtil.getStringFieldValue(account, "avatar_thumb", null));
							intent.putExtra("account_type",
									CommonUtil.getIntFieldValue(account, "account_type", -1));
							intent.putExtra("username", CommonUtil.getStringFieldValue(account, "username", ""));
							intent.putExtra("account_id",
									CommonUtil.getIntFieldValue(account, "id", -1));
							intent.putExtra("tel", CommonUtil.getStringFieldValue(account, "tel", null));
							intent.putExtra("point_level",
									CommonUtil.getFloatFieldValue(account, "point_level", 0));
							activity.startActivityForResult(intent, source);
						}
					}
				} else {
					// All other sources open the detail screen with request code 17.
					activity.startActivityForResult(intent, 17);
				}
				
				
			}
		}
	}
	
	// Takes the number of the first telephone whose type is non-zero; a missing telephones node,
	// an empty list, or no typed number shows a toast. A result is set only when both the contact
	// id and the number exist.
	private void startInviteWith(JsonNode json) {
		JsonNode tels = json.get("telephones");
		if (tels == null || tels.size() == 0) {
			CustomToast.makeText(getActivity(),
					"您没有保存该联系人手机号", Toast.LENGTH_LONG).show();
		} else{
			String number = "";
			for (JsonNode tel : tels) {
				int type = CommonUtil.getIntFieldValue(tel, "type", 0);
				if (type != 0) {
					number = CommonUtil.getStringFieldValue(tel, "number", "");
					break;
				}
			}
			if(TextUtils.isEmpty(number)) {
				CustomToast.makeText(getActivity(),
						"您没有保存该联系人手机号", Toast.LENGTH_LONG).show();
			}
			int contact_id = CommonUtil.getIntFieldValue(json, "id", -1);
			String name =  CommonUtil.getStringFieldValue(json, "name", "");
			if(contact_id != -1 && !number.isEmpty()) {
				Intent intent = new Intent();
				intent.putExtra("contact_id", contact_id);
				intent.putExtra("number", number);
				intent.putExtra("name", name);
				getActivity().setResult(11, intent);
				getActivity().finish();
			}
		}
	}

	// Returns the account's chat identity with result 12 and finishes; when the account or its
	// easemob_uid is missing, the tap has no effect.
	private void startChatWith(JsonNode account) {
		CommonUtil.debug(TAG, "startChatWith account = " + account);
		if (account != null) {
			String tel = CommonUtil.getStringFieldValue(account,
					"easemob_uid", null);
			if (tel != null) {
				Intent intent = new Intent();
				intent.putExtra("userId", tel);
				intent.putExtra(
						"nickname",
						CommonUtil.getStringFieldValue(account,
								"nickname", null));
				intent.putExtra(
						"avatar_thumb",
						CommonUtil.getStringFieldValue(account,
								"avatar_thumb", null));
				intent.putExtra("account_type", CommonUtil
						.getIntFieldValue(account, "account_type", -1));
				intent.putExtra("username", CommonUtil
						.getStringFieldValue(account, "username", ""));
				intent.putExtra("account_id",
						CommonUtil.getIntFieldValue(account, "id",
								-1));
				intent.putExtra("tel",
						CommonUtil.getStringFieldValue(account, "tel",
								null));
				intent.putExtra("point_level", CommonUtil
						.getFloatFieldValue(account, "point_level", 0));
				activity.setResult(12, intent);
				activity.finish();
				
			}
		}

	}

	// Returns the account's card details with result 11 and finishes, but only when the account
	// has a tel value.
	private void startShareWith(JsonNode account) {
		CommonUtil.debug(TAG, "startShareWith account = " + account);
		if (account != null) {
			String tel = CommonUtil.getStringFieldValue(account, "tel",
					null);
			if (tel != null) {
				Intent intent = new Intent();
				// 名片信息
				intent.putExtra("userId", CommonUtil.getStringFieldValue(
						account, "easemob_uid", null));
				intent.putExtra("tel", tel);
				intent.putExtra(
						"nickname",
						CommonUtil.getStringFieldValue(account,
								"nickname", null));
				intent.putExtra(
						"realname",
						CommonUtil.getStringFieldValue(account,
								"realname", null));
				intent.putExtra("account_type", CommonUtil
						.getIntFieldValue(account, "account_type", -1));
				intent.putExtra("point_level",
						CommonUtil.getFloatFieldValue(account,
								"point_level", 0));
				intent.putExtra(
						"avatar_thumb",
						CommonUtil.getStringFieldValue(account,
								"avatar_thumb", null));
				intent.putExtra("point_level", CommonUtil
						.getFloatFieldValue(account, "point_level", 0));
				activity.setResult(11, intent);
				activity.finish();
			}
		}

	}

	// The node's id goes into the request URL; the response for request tag 3007 is handled by the
	// activity.
	private void startCommEdit(JsonNode account) {
		int userId = CommonUtil.getIntFieldValue(account, "id", -1);
		if (userId != -1) {
			CommonUtil.debug(TAG, "getNetData");
		    // Clearing the activity's shared parameter list leaves the query string with only what
		    // getNVPString builds from the empty list.
		    activity.nameValuePair.clear();
			String params = BaseTitleActivity
					.getNVPString(activity.nameValuePair);
			String url = String.format("https://api.contacts-service.example/contacts/%s?", userId)
					+ params;
			activity.addRequestGet(url, 3007);
		}
	}

	
	// The selected state of the row's sel_user image decides the direction: an unselected row is
	// marked and adds or replaces id to name in obj, and a selected row is cleared and its id
	// removed.
	public void setSelelctListener(JSONObject obj, View view, String id,
			String name) {
		CommonUtil.debug(TAG, "setSelelctListener id = " + id + ", name = "
				+ name + ", obj = " + obj);
		ImageView check = (ImageView) view.findViewById(R.id.sel_user);
		boolean ifcheck = check.isSelected();
		if (!ifcheck) {
			check.setSelected(true);
			try {
				obj.put(id, name);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			check.setSelected(false);
			obj.remove(id);
		}
	}

}
