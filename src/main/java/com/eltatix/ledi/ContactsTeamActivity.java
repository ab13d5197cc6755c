/*
 * Shows a list of contact tags (teams) and lets the user pick some, or open an editor to add one.
 * The "type" extra, read in getTitleStrId into source, picks the mode. Mode 11 shows a fixed
 * four-entry list built in memory. Every other mode loads tags from LocalCacheDB and puts some
 * named tags first. Ids passed in the "tags" extra are preselected into selId, which the finish
 * button returns as JSON with result code 11. In mode 0 that button starts
 * ContactsTeamEditActivity instead, and a matching result reloads the list.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.adapter.ContactTeamAdapter;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签列表
 * 
 */
public class ContactsTeamActivity extends BaseTitleActivity implements
		View.OnClickListener {

	private ListView mList;
	public JSONArray tag;
	/**
	 * Maps each selected team id, as a string, to its name; this JSON is what the activity returns
	 * in the "tags" extra.
	 */
	public JSONObject selId = new JSONObject();
	/**
	 * Set from the "type" extra: 0 is edit mode, 11 the fixed list, and 23 also reads
	 * account_type; any other value gives select mode.
	 */
	public int source = -1;
	/**
	 * Stays -1 unless source is 23.
	 */
	public int accountType = -1;
	private ArrayList<JsonNode> blacklist;
	private ArrayList<JsonNode> nodelist;
	private ContactTeamAdapter mAdapter;
	private LocalCacheDB ldb;
	/**
	 * Each entry's index becomes its id in initBlackListData.
	 */
	private String[] black_list_name = new String[] { "请求", "收发", "联络", "物集" };

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_contact_team;
	}

	@Override
	protected int getTitleStrId() {
		int title = R.string.commu_addteam_title;
		Intent intent = getIntent();
		// initContent and getData branch on source, so this assignment must happen before they
		// run.
		source = intent.getIntExtra("type", -1);
		if (source == 23)
			accountType = intent.getIntExtra("account_type", -1);
		else if (source == 0)
			title = R.string.commu_editteam_title;
		else if (source == 11)
			title = R.string.commu_blacklist_title;
		return title;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		View book = findViewById(R.id.team_listback);
		// Width in dp: screen width minus 104, e.g. a 360dp screen gives 256.
		int width = getScreenWidthDP() - 16 * 6 - 8;
		Drawable bg = ImageUtil.getMixTileXDrawable(this,
				R.drawable.address_bgmiddle_black,
				R.drawable.address_bgleft_black,
				R.drawable.address_bgright_black, width);
		book.setBackgroundDrawable(bg);

		View paper = findViewById(R.id.paper);
		Drawable paper_bg = ImageUtil.getMixTileYDrawable(this,
				R.drawable.address_bgmiddle_paper,
				R.drawable.address_bgtop_paper,
				R.drawable.address_bgbottom_paper, 40 * 30);

		paper.setBackgroundDrawable(paper_bg);

		if (source == 0) {
			setBottomButton(R.string.btn_new);
		} else
			setBottomButton(R.string.btn_finish);

		mList = (ListView) findViewById(R.id.team_list);
		// Alpha 0 hides the list's press highlight.
		mList.getSelector().setAlpha(0);

		if (source == 11) {
			initBlackListData();
			showData(blacklist);
		} else {
			String tags = getIntent().getStringExtra("tags");
			if (tags != null) {
				try {
					// If parsing fails, tag stays null and nothing is preselected.
					tag = new JSONArray(tags);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			getData();
		}
	}

	private void getData() {
		ldb = LocalCacheDB.getInstance(this);
		ArrayList<String> alltags = ldb.getContent(LocalCacheDB.TYPE_CONTACTS_TAG);
		// With a null or empty cache, nothing is shown and any existing adapter keeps its old
		// rows.
		if (null != alltags && alltags.size() > 0) {

			try {
				nodelist = new ArrayList<JsonNode>();
				// In edit mode "朋友" is inserted at index 0 even if "快递" was found first, so the
				// order is always "朋友" then "快递"; the scan stops once two tags are pinned.
				if (source == 0) {
					for (Iterator<String> iterator = alltags.iterator(); iterator
							.hasNext();) {
						String alltag = iterator.next();
						JsonNode node = CommonUtil.jsonToNode(alltag);
						String name = CommonUtil.getStringFieldValue(node,
								"name", "");
						if (name.equals("朋友")) {
							if (nodelist.size() > 0)
								nodelist.add(0, node);
							else
								nodelist.add(node);
						} else if (name.equals("快递")) {
							nodelist.add(node);
						}
						if (nodelist.size() == 2)
							break;
					}
				} else if (accountType == -1) {
					for (Iterator<String> iterator = alltags.iterator(); iterator
							.hasNext();) {
						String alltag = iterator.next();
						JsonNode node = CommonUtil.jsonToNode(alltag);
						String name = CommonUtil.getStringFieldValue(node,
								"name", "");
						if (name.equals("快递")) {
							nodelist.add(node);
							break;
						}
					}
				}
				// The rest keep cache order. Pinned names are skipped here, so they appear once;
				// with source 23 and an account type they are left out entirely.
				for (Iterator<String> iterator = alltags.iterator(); iterator
						.hasNext();) {
					String alltag = iterator.next();
					JsonNode node = CommonUtil.jsonToNode(alltag);
					String name = CommonUtil.getStringFieldValue(node,
							"name", "");
					if (!name.equals("朋友") && !name.equals("快递"))
						nodelist.add(node);
				}
				showData(nodelist);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
		case 1:
			// Reloads only when the editor finishes with result 11 or 1101.
			if (resultCode == 11 || resultCode == 1101)
				getData();
			break;
		}
	}

	private void showData(ArrayList<JsonNode> node) {
		// The preselected teams go into selId once, whether their rows are drawn or not, so a team
		// unticked later stays unticked.
		for (int i = 0; tag != null && i < tag.length(); i++) {
			for (JsonNode team : node) {
				int id = CommonUtil.getIntFieldValue(team, "id", -1);
				// -1 marks a missing id, so it never matches.
				if (id != -1 && id == tag.optInt(i, -1)) {
					try {
						selId.put(String.valueOf(id), CommonUtil.getStringFieldValue(team, "name", ""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Clearing tag means a reload after editing keeps the user's current ticks instead of
		// reapplying the preselection.
		tag = null;
		if (node.size() > 0) {
			if (mAdapter == null) {
				mAdapter = new ContactTeamAdapter(this, node);
				mList.setAdapter(mAdapter);
			} else {
				mAdapter.setData(node);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_11:
			if (source == 0) {
				Intent team = new Intent(this, ContactsTeamEditActivity.class);
				startActivityForResult(team, 0);
			} else {
				Intent data = new Intent();
				// The result looks like {"3":"name"}, one entry per selected team.
				data.putExtra("tags", selId.toString());
				setResult(11, data);
				finish();
			}
			break;
		default:
			break;
		}
	}

	private void initBlackListData() {
		blacklist = new ArrayList<JsonNode>();
		for (int i = 0; i < black_list_name.length; i++) {
			JSONObject obj = new JSONObject();
			try {
				// Ids 0 to 3 follow the order of black_list_name.
				obj.put("id", i);
				obj.put("name", black_list_name[i]);
				JsonNode node = CommonUtil.jsonToNode(obj.toString());
				blacklist.add(node);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
