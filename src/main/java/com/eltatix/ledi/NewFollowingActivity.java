/*
 * Shows two paged tabs of accounts, fans on tab 0 and followed accounts on tab 1, either for the
 * signed-in user (no "id" extra, so accountId stays -1) or for the account whose id is passed in.
 * onCreate builds the pager and asks for both tabs through getData, which turns a tab number and
 * the shared page, limit and search state into a GET request tagged with a request code.
 * parseJsonResponse and hideListViewHeader map that code back to a tab fragment, then hand it the
 * rows or end its refresh. An ok reply with no data field makes every tab's adapter redraw.
 */
package com.eltatix.ledi;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.adapter.NewFollowingFragmentAdapter;
import com.eltatix.ledi.base.BaseTitleTabActivity;
import com.eltatix.ledi.fragment.FragmentNewFollowing;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.PageIndicator;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonNode;

public class NewFollowingActivity extends BaseTitleTabActivity implements View.OnClickListener {

	/**
	 * Current page of each tab. getData sends it, parseJsonResponse treats page 1 as a first load,
	 * and a new search resets both to 1.
	 */
	public int fans_page = 1;
	public int follower_page = 1;

	/**
	 * Page sizes. getData leaves 20 out of the query, so only other positive values are sent as
	 * limit.
	 */
	public int fans_limit = 20;
	public int follower_limit = 20;

	private EditText search_ed;
	private ImageView cancel_search;
	/**
	 * Holds the last keyword submitted from the search box.
	 */
	private String search_str = "";
	/**
	 * Switches getData for the user's own lists to the search endpoint. onCreate clears it, and
	 * once a keyword is submitted it stays on.
	 */
	private boolean isSearch = false;

	/**
	 * Records the request code of the last ok reply that carried no data.
	 */
	public int op_id = -1;
	/**
	 * Stays -1 for the user's own lists; otherwise it holds the id of the account being shown.
	 */
	public int accountId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read before setTabTitlesAndIndex, which picks the tab backgrounds from
		// accountId.
		accountId = getIntent().getIntExtra("id", -1);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.removeAllViews();
		if (setTabTitlesAndIndex()) {
			mAdapter = new NewFollowingFragmentAdapter(
					getSupportFragmentManager(), this, titles, toolbarIndex,
					backgrounds, icons);
			mPager.setAdapter(mAdapter);
		}

		mIndicator = (PageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		isSearch = false;
		// Loads the first page of both tabs. Each call clears and refills the shared
		// nameValuePair, so the two queries are built one after the other.
		getData(0);
		getData(1);

		search_ed = (EditText) findViewById(R.id.search_view);
		search_ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search_str = search_ed.getText().toString();

					// An empty keyword only shows a toast. Any other keyword restarts both tabs at
					// page 1 in search mode and hides the keyboard.
					if (!search_str.isEmpty()) {
						isSearch = true;
						fans_page = 1;
						follower_page = 1;
						getData(0);
						getData(1);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
					} else {
						CustomToast.makeText(NewFollowingActivity.this, "关键字不能为空",
								Toast.LENGTH_SHORT).show();
					}
				}
				// Returning false does not consume the editor action.
				return false;
			}
		});

		cancel_search = (ImageView) findViewById(R.id.cancel_search);
		cancel_search.setOnClickListener(this);

		// The "type" extra is a view id. Only R.id.user_focus selects tab 1, and any other
		// positive id leaves the pager as it is. A missing extra gives -1, which selects tab 0.
		int id = getIntent().getIntExtra("type", -1);
		if (id > 0) {
			switch (id) {
			case R.id.user_focus:
				mPager.setCurrentItem(1);
				break;
			}
		} else {
			mPager.setCurrentItem(0);
		}
	}

	/**
	 * Queues the GET request for tab type (0 fans, 1 followed). For the user's own lists it uses
	 * the fans or followers endpoint with codes 2 and 3. In search mode it uses the search
	 * endpoint with q and scope_type set to the tab, keeping code 0 or 1. For another account it
	 * uses that account's endpoints with code 0 or 1, and search mode plays no part there.
	 * Example: own fans tab, fans_page 3 and fans_limit 20 sends only page=3 to the fans endpoint,
	 * tagged 2.
	 */
	public void getData(int type) {
		if (accountId == -1) {
			nameValuePair.clear();
			String url;
			int curr_page = 0;
			int curr_limit = 0;
			String curr_url = "";
			if (!isSearch) {
				// Request codes 2 and 3 mark the plain fans / followers lists
				if (type == 0) {
					curr_page = fans_page;
					curr_limit = fans_limit;
					curr_url = "https://api.app.example/activities/fans?";
					type = 2;
				} else if (type == 1) {
					curr_page = follower_page;
					curr_limit = follower_limit;
					curr_url = "https://api.app.example/activities/followers?";
					type = 3;
				}
			} else {
				if (type == 0) {
					curr_page = fans_page;
					curr_limit = fans_limit;
				} else {
					curr_page = follower_page;
					curr_limit = follower_limit;
				}
				curr_url = "https://api.app.example/activities/search?";
				nameValuePair.add(new BasicNameValuePair("q", search_str));
				nameValuePair.add(new BasicNameValuePair("scope_type", String
						.valueOf(type)));
			}
			// Page 1 and a limit of 20 are left out of the query. A limit of 0 or below is left
			// out too.
			if (curr_page > 1) {
				nameValuePair.add(new BasicNameValuePair("page", String
						.valueOf(curr_page)));
			}
			if (curr_limit != 20) {
				if (curr_limit > 0) {
					nameValuePair.add(new BasicNameValuePair("limit", String
							.valueOf(curr_limit)));
				}
			}
			url = curr_url + getNVPString(nameValuePair);
			addRequestGet(url, type);
		} else {
			nameValuePair.clear();
			String url;
			int curr_page;
			int curr_limit;
			String curr_url;
			if (type == 0) {
				curr_page = fans_page;
				curr_limit = fans_limit;
				curr_url = String.format(
						"https://api.app.example/accounts/%s/fans?", accountId);
			} else {
				curr_page = follower_page;
				curr_limit = follower_limit;
				curr_url = String.format(
						"https://api.app.example/accounts/%s/followers?",
						accountId);
			}
			if (curr_page > 1) {
				nameValuePair.add(new BasicNameValuePair("page", String
						.valueOf(curr_page)));
			}
			if (curr_limit != 20) {
				if (curr_limit > 0) {
					nameValuePair.add(new BasicNameValuePair("limit", String
							.valueOf(curr_limit)));
				}
			}
			url = curr_url + getNVPString(nameValuePair);
			addRequestGet(url, type);
		}

	}

	@Override
	protected void parseJsonResponse(JsonNode node, int position) {
		// The base class gets only the node, not the request code.
		super.parseJsonResponse(node);
		String status = CommonUtil.getStringFieldValue(node, "status", "");
		if (status.equals("ok")) {
			JsonNode data = node.get("data");
			// An ok reply without data stores its code, then redraws every tab with its changed
			// flag cleared.
			if (data == null) {
				op_id = position;
				int len = mAdapter.getCount();
				for (int i = 0; i < len; i++) {
					FragmentNewFollowing newFollowingFragment = (FragmentNewFollowing) mAdapter
							.getItem(i);
					if (newFollowingFragment != null) {
						newFollowingFragment.newFollowingAdapter
								.setChanged(false);
						newFollowingFragment.newFollowingAdapter
								.notifyDataSetChanged();
					}
				}
			} else {
				CommonUtil.debug(TAG, "data = " + data);
				if (data.isArray()) {
					ArrayList<JsonNode> dataList = new ArrayList<JsonNode>();
					for (JsonNode list : data) {
						dataList.add(list);
					}
					CommonUtil.debug(TAG, "dataList = " + dataList);
					FragmentNewFollowing newFollowingFragment;
					// Request codes 2 and 3 belong to tabs 0 and 1
					int index = position;
					if (position > 1) {
						index = position - 2;
					}
					newFollowingFragment = (FragmentNewFollowing) mAdapter
							.getItem(index);
					if (newFollowingFragment != null) {
						int type;
						// Codes 0 and 2 belong to the fans tab. setListData gets 0 when that tab's
						// page is 1 and 1 for any later page. For example, code 3 with
						// follower_page 2 gives tab 1 and type 1.
						if (position == 2 || position == 0) {
							if (fans_page == 1) {
								type = 0;
							} else {
								type = 1;
							}
						} else {
							if (follower_page == 1) {
								type = 0;
							} else {
								type = 1;
							}
						}
						newFollowingFragment.setListData(dataList, type);
					}
					// An empty page marks the tab as fully loaded and removes its last-item
					// listener. A non-empty page puts the listener back and clears that mark.
					if (dataList.size() > 0) {
						newFollowingFragment.mPullRefreshListView
								.setOnLastItemVisibleListener(newFollowingFragment);
						newFollowingFragment.hasGetAllData(false);
					} else {
						newFollowingFragment.mPullRefreshListView
								.setOnLastItemVisibleListener(null);
						newFollowingFragment.hasGetAllData(true);
					}
				}
			}
		} else {
			String msg = CommonUtil.getStringFieldValue(node, "message",
					"网络异常");
			CustomToast.makeText(NewFollowingActivity.this, msg,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Queues a follow or unfollow for accountId. The shared parameter list is cleared first, so
	 * the query part is built from an empty list. It then passes 1 and the account id to
	 * addRequest.
	 */
	public void setFollow(int accountId, boolean follow) {
		nameValuePair.clear();

		String url = getNVPString(nameValuePair);
		String url_1;
		if (follow) {
			url_1 = String.format(
					"https://api.app.example/accounts/%s/follow?", accountId);
		} else {
			url_1 = String.format(
					"https://api.app.example/accounts/%s/unfollow?", accountId);
		}
		url = url_1 + url;
		addRequest(1, url, accountId);
	}

	@Override
	protected void hideListViewHeader(int position) {
		super.hideListViewHeader(position);
		FragmentNewFollowing newFollowingFragment;
		// Codes 2 and 3 map to tabs 0 and 1, the same way parseJsonResponse maps them.
		if (position > 1) {
			position -= 2;
		}
		newFollowingFragment = (FragmentNewFollowing) mAdapter
				.getItem(position);
		newFollowingFragment.mPullRefreshListView.onRefreshComplete();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_new_following_tab;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_new_following;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
	}

	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
	}

	@Override
	protected boolean setTabTitlesAndIndex() {
		// Both tab titles are empty, and the backgrounds differ between the user's own lists and
		// another account's.
		String[] title = { "", "" };
		for (String str : title) {
			titles.add(str);
		}

		int[] bgs = { R.drawable.market_follow_top_button_fans,
				R.drawable.market_follow_top_button_follow };

		int[] bgs_other = { R.drawable.market_follow_top_fans,
				R.drawable.market_follow_top_follows };
		if (accountId == -1) {
			for (int bg : bgs) {
				backgrounds.add(bg);
			}
		} else {
			for (int bg : bgs_other) {
				backgrounds.add(bg);
			}
		}
		// Always true, so onCreate always creates the adapter.
		return true;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_search:
			// Only clears the text. isSearch and the loaded lists stay as they are.
			search_ed.setText("");
			break;
		default:
			break;
		}
	}

}
