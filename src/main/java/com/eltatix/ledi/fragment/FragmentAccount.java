/*
 * Account tab fragment that fills a header with values fetched from AccountUtil (avatar, nickname,
 * id, company, and contact or real name) and lists fixed menu labels through AccountAdapter.
 * Tapping the header opens MyAccountActivity for a result. When that activity returns code 11, the
 * avatar, nickname and name are redrawn and MainTabActivity refreshes its header icon; code 12
 * shows a failure toast. Tapping the QR image opens ImageShowActivity with a one-element JSON
 * array holding the large QR url.
 */
package com.eltatix.ledi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.eltatix.ledi.ImageShowActivity;
import com.eltatix.ledi.MainTabActivity;
import com.eltatix.ledi.MyAccountActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.adapter.AccountAdapter;
import com.eltatix.ledi.base.BaseListFragment;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.GlideCircleImageView;
import com.eltatix.view.pulltorefresh.PullToRefreshBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAccount extends BaseListFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	protected final static String STATE_PAGENUM = "state_pagenum";
	/**
	 * Overwritten by each newInstance call, so it refers only to the most recently created
	 * fragment.
	 */
	private static FragmentAccount instance;
	/**
	 * Root view inflated in onCreateView; onActivityResult looks up views through it, so it must
	 * be set before a result arrives.
	 */
	protected View v;
	protected int pageNum;
	protected Object fastScroller;
	protected boolean isRetained = false;
	/**
	 * Built lazily in getAdapter and reused after that, so the fragment keeps a single adapter.
	 */
	public AccountAdapter adapter;
	/**
	 * Serves both as the request code sent to MyAccountActivity and as the result code that
	 * triggers the header refresh.
	 */
	private final int RESULT_MY_BASIC_INFO = 11;
	
	/**
	 * Menu labels handed to AccountAdapter; their order fixes each row's position in the list.
	 */
	private String[] items = {"接收请求", "发送邀请码", "通讯录", "积分兑换", "收藏", "设置", "意见反馈"};
	
	public FragmentAccount() {
		
	}
	
	/**
	 * Ignores content: creates a fresh fragment, stores it in instance and logs it.
	 */
	public static FragmentAccount newInstance(String content) {
		instance = new FragmentAccount();
		CommonUtil.debug("FragmentAccount", "newInstance instance = "
				+ instance);
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base call runs before mPullRefreshListView gets its item listener at the end of this
		// method; the view it returns is not used.
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.fragment_account, container, false);
		
		GlideCircleImageView head = (GlideCircleImageView)v.findViewById(R.id.img_head);
		String url = AccountUtil.getAvatar(getActivity());
		// The same avatar call is repeated in onActivityResult, so both places must pass the same
		// drawables.
		ImageUtil.setImageUrlAndBorder(head, url, R.drawable.portrait_man, R.drawable.portrait_intimate_no_intimacy);
		
		NetworkImageView qrcode = (NetworkImageView)v.findViewById(R.id.img_qrcode);
		// Only the QR image uses this fragment as its click listener, which is why onClick handles
		// just img_qrcode.
		qrcode.setOnClickListener(this);
		
		TextView txt = (TextView)v.findViewById(R.id.nick_name_value);
		txt.setText(AccountUtil.getNickname(getActivity()));
		AccountUtil.setAccountTypeDrawable(AccountUtil.getAccountType(getActivity()), txt);
		
		txt = (TextView)v.findViewById(R.id.ledi_id_value);
		txt.setText(AccountUtil.getUsername(getActivity()));
		
		txt = (TextView)v.findViewById(R.id.group_value);
		String company = AccountUtil.getCompany(getActivity());
		// A null or empty company hides the whole group row instead of showing a blank value.
		if (TextUtils.isEmpty(company)) {
			v.findViewById(R.id.group_layout).setVisibility(View.GONE);
		} else {
			txt.setText(company);
		}
		
		txt = (TextView)v.findViewById(R.id.real_name);
		String contactname = AccountUtil.getContactName(getActivity());
		// The contact name takes precedence and the real name is the fallback, with null becoming
		// empty text. onActivityResult repeats this order.
		if (!TextUtils.isEmpty(contactname)) {
			txt.setText(contactname);
		} else {
			String realname = AccountUtil.getRealName(getActivity());
			if (realname == null)
				realname = "";
			txt.setText(realname);
		}
		
		RelativeLayout headerView = (RelativeLayout)v.findViewById(R.id.list_head);
		// The parameter v shadows the field v here, but the handler only calls startMyAccount.
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMyAccount();
			}
		});
		
		mPullRefreshListView.setOnItemClickListener(this);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
    /**
     * Started from the fragment, so the result returns to this fragment's onActivityResult with
     * request code 11.
     */
    private void startMyAccount() {
    	CommonUtil.debug(TAG, "startMyAccount");
        Intent intent = new Intent(getActivity(), MyAccountActivity.class);
        startActivityForResult(intent, RESULT_MY_BASIC_INFO);
    }
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		
	}
	
	@Override
	public void onLastItemVisible() {
		
	}

	/**
	 * Returning false leaves the long press unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	@Override
	protected BaseAdapter getAdapter(Bundle savedInstanceState) {
		// savedInstanceState is not consulted; the first call builds the adapter with resource 0
		// and items, and later calls return that same instance.
		if (adapter == null)
			adapter = new AccountAdapter(getActivity(), 0, items);
		return adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_qrcode: {
			// Only a non-empty large QR url opens the viewer; otherwise the tap does nothing.
			String Qrcode = AccountUtil.getQRCODE_LARGE(getActivity());
			if (!TextUtils.isEmpty(Qrcode)) {
				JSONObject obj = new JSONObject();
				JSONArray temp = new JSONArray();
				// Builds [{"url": Qrcode}] for the pictures extra. If a put throws, the array
				// stays empty and the viewer is still started with "[]".
				try {
					obj.put("url", Qrcode);
					temp.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(getActivity(), ImageShowActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("pictures", temp.toString());
				startActivity(intent);
			}
		}
		break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 11 is handled. For example, a result of 11 redraws the avatar,
		// nickname and name and then calls MainTabActivity, a result of 12 shows the toast, and a
		// cancel result of 0 changes nothing.
		if (requestCode == RESULT_MY_BASIC_INFO) {
			if (resultCode == RESULT_MY_BASIC_INFO) {
				// Uses the field v from onCreateView; only the avatar, nickname and name are
				// refreshed, and the company and id rows are left as they were.
				GlideCircleImageView head = (GlideCircleImageView)v.findViewById(R.id.img_head);
				String url = AccountUtil.getAvatar(getActivity());
				ImageUtil.setImageUrlAndBorder(head, url, R.drawable.portrait_man, R.drawable.portrait_intimate_no_intimacy);
				
				TextView txt = (TextView)v.findViewById(R.id.nick_name_value);
				txt.setText(AccountUtil.getNickname(getActivity()));
				
				txt = (TextView)v.findViewById(R.id.real_name);
				String contactname = AccountUtil.getContactName(getActivity());
				if (!TextUtils.isEmpty(contactname)) {
					txt.setText(contactname);
				} else {
					String realname = AccountUtil.getRealName(getActivity());
					if (realname == null)
						realname = "";
					txt.setText(realname);
				}
				
				((MainTabActivity)this.getActivity()).getAccountHeaderIcon();
			}
			
			// 12: avatar upload failed
			if (resultCode == 12) {
				new CustomToast(getActivity(), "头像上传失败", Toast.LENGTH_SHORT);
			}
		}
	}

	
}
