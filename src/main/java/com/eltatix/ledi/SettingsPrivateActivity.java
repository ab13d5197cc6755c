/*
 * Shows privacy settings as a fixed list of three section headers, three on/off switches and seven
 * "who can see" rows. initContent first assigns row positions, then loads each saved setting from
 * PrefUtil into a pair of fields (an editable value and a snapshot), then binds the list. Tapping
 * a switch flips its value in place. Tapping an authority row opens SettingsAuthorityActivity for
 * a result under a request code from 201 to 207, and onActivityResult stores the returned level
 * and group tags and redraws. closeThis writes back only settings whose value moved from the
 * snapshot or that carry newly chosen tags.
 */
package com.eltatix.ledi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.PrefUtil;
import com.eltatix.view.settingcell.HeaderCell;
import com.eltatix.view.settingcell.TextCell;
import com.eltatix.view.settingcell.TextCheckCell;

import java.util.ArrayList;

public class SettingsPrivateActivity extends BaseTitleActivity {
	/**
	 * Authority level that means "visible to chosen groups"; getValueOfAuth shows it as
	 * str_authority_group, and only at this level does a tag list travel with the level.
	 */
	private static final int GROUP_SELECTED = 4;
	/**
	 * Total list rows, fixed at 13 by intiRowCount and returned by getCount.
	 */
	private int rowCount;

	/**
	 * Each position field holds the list index that intiRowCount gives that row; getView,
	 * getItemViewType, isEnabled and the click handler all compare the incoming position against
	 * these fields.
	 */
	private int myVisibleSection;
	private int canSearchMeRow;
	private int myPositionOnMapRow;
	private int realNameVisibleRow;
	private int phoneVisibleRow;
	private int addressVisibleRow;
	private int followingVisibleRow;
	private int contactSection;
	private int toAddMeRow;
	private int marketSection;
	private int viewAuthRow;
	private int commentAuthRow;
	private int shareAuthRow;
	
	/**
	 * In each pair, the Value field is what the screen edits and the Open field is the value read
	 * at load; closeThis compares the two to decide what to save.
	 */
	private boolean canSearchMeValue;
	private boolean canSearchMeOpen;
	private boolean myPositionOnMapValue;
	private boolean myPositionOnMapOpen;
	private boolean toAddMeValue;
	private boolean toAddMeOpen;
	private boolean recommendFriendValue;
	private boolean recommendFriendOpen;
	
	/**
	 * Int levels follow getValueOfAuth: 0 all, 1 followers, 2 friends, 3 self, 4 groups.
	 */
	private int nameVisibleValue;
	private int nameVisibleOpen;
	/**
	 * Saved tags are loaded only when the saved level is GROUP_SELECTED; otherwise the list stays
	 * empty.
	 */
	private ArrayList<Integer> name_tags = new ArrayList<Integer>();
	private int telVisibleValue;
	private int telVisibleOpen;
	private ArrayList<Integer> tel_tags = new ArrayList<Integer>();
	private int addrVisibleValue;
	private int addrVisibleOpen;
	private ArrayList<Integer> addr_tags = new ArrayList<Integer>();
	private int folVisibleValue;
	private int folVisibleOpen;
	private ArrayList<Integer> fol_tags = new ArrayList<Integer>();
	/**
	 * The new_ lists hold tags returned by the authority screen and stay empty until a result
	 * arrives; a non-empty list is sent back when the row is reopened and makes closeThis save.
	 */
	private ArrayList<Integer>  new_name_tags = new ArrayList<Integer>();
	private ArrayList<Integer>  new_tel_tags = new ArrayList<Integer>();
	private ArrayList<Integer>  new_addr_tags = new ArrayList<Integer>();
	private ArrayList<Integer>  new_fol_tags = new ArrayList<Integer>();
	
	private int viewValue;
	private int viewOpen;
	private ArrayList<Integer> view_tags = new ArrayList<Integer>();
	private int commValue;
	private int commOpen;
	private ArrayList<Integer> comm_tags = new ArrayList<Integer>();
	private int shareValue;
	private int shareOpen;
	private ArrayList<Integer> share_tags = new ArrayList<Integer>();
	private ArrayList<Integer>  new_view_tags = new ArrayList<Integer>();
	private ArrayList<Integer>  new_comm_tags = new ArrayList<Integer>();
	private ArrayList<Integer>  new_share_tags = new ArrayList<Integer>();

	private ListAdapter listAdapter;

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
		return R.string.str_private;
	}

	/**
	 * Post-increment hands out consecutive indices in declaration order: myVisibleSection 0,
	 * canSearchMeRow 1, followingVisibleRow 6, contactSection 7, toAddMeRow 8, marketSection 9,
	 * shareAuthRow 12, leaving rowCount at 13. Moving a line here moves that row on screen.
	 */
	private void intiRowCount(){
		rowCount = 0;
		myVisibleSection = rowCount++;
		canSearchMeRow = rowCount++;
		myPositionOnMapRow = rowCount++;
		realNameVisibleRow = rowCount++;
		phoneVisibleRow = rowCount++;
		addressVisibleRow = rowCount++;
		followingVisibleRow = rowCount++;
		contactSection = rowCount++;
		toAddMeRow = rowCount++;
		marketSection = rowCount++;
		viewAuthRow = rowCount++;
		commentAuthRow = rowCount++;
		shareAuthRow = rowCount++;
	}
	
	/**
	 * Both fields of every pair take the same PrefUtil read, so they start equal and closeThis
	 * saves nothing unless the user changes something.
	 */
	private void initOpenValue(){
		canSearchMeValue = canSearchMeOpen = PrefUtil.isCanSearch(this);
		myPositionOnMapValue = myPositionOnMapOpen = PrefUtil.isArroundVisiable(this);
		toAddMeValue = toAddMeOpen = PrefUtil.isFrdVerify(this);
		recommendFriendValue = recommendFriendOpen = PrefUtil.isFrdRecommend(this);
		
		nameVisibleValue = nameVisibleOpen = PrefUtil.getRealVisible(this);
		telVisibleValue = telVisibleOpen = PrefUtil.getTelVisible(this);
		addrVisibleValue =addrVisibleOpen = PrefUtil.getAddrVisible(this);
		folVisibleValue = folVisibleOpen = PrefUtil.getFolVisible(this);
		if(nameVisibleValue == GROUP_SELECTED){
			name_tags = PrefUtil.getRealVisibleTags(this);
		}
		if(telVisibleValue == GROUP_SELECTED){
			tel_tags = PrefUtil.getTelVisibleTags(this);
		}
		if(addrVisibleValue == GROUP_SELECTED){
			addr_tags = PrefUtil.getAddrVisibleTags(this);
		}
		if(folVisibleValue == GROUP_SELECTED){
			fol_tags = PrefUtil.getFolVisibleTags(this);
		}
		
		viewValue = viewOpen = PrefUtil.getViewVisible(this);
		commValue = commOpen = PrefUtil.getCommVisible(this);
		shareValue = shareOpen = PrefUtil.getShareVisible(this);
		if(viewValue == GROUP_SELECTED){
			view_tags = PrefUtil.getViewVisibleTags(this);
		}
		if(commValue == GROUP_SELECTED){
			comm_tags = PrefUtil.getCommVisibleTags(this);
		}
		if(shareValue == GROUP_SELECTED){
			share_tags = PrefUtil.getShareVisibleTags(this);
		}
	}

	/**
	 * Maps a level to a string resource by chained comparison; for example 2 gives
	 * str_authority_friend, and any value outside 0 to 4 gives str_nothing.
	 */
	private int getValueOfAuth(int auth){
		CommonUtil.debug(TAG, "getValueOfAuth auth = " + auth);
		return auth == 0? R.string.str_authority_all
				:auth == 1? R.string.str_authority_follower
				:auth == 2? R.string.str_authority_friend
				:auth == 3? R.string.str_authority_self
				:auth == 4? R.string.str_authority_group
				:R.string.str_nothing;
	}

	@Override
	protected void closeThis(){

		// Each switch is written only when its value differs from the value at load.
		if(canSearchMeValue != canSearchMeOpen){
			PrefUtil.setCanSearch(this, canSearchMeValue);
		}
		if(myPositionOnMapValue != myPositionOnMapOpen){
			PrefUtil.setArroundVisiable(this, myPositionOnMapValue);
		}
		if(toAddMeValue != toAddMeOpen){
			PrefUtil.setFrdVerify(this,toAddMeValue);
		}
		if(recommendFriendValue != recommendFriendOpen){
			PrefUtil.setFrdRecommend(this, recommendFriendValue);
		}
		
		// Saved when the level changed, or when it stayed at groups but fresh tags were picked.
		// For example, opened at 4 with tags [3] and then given [5, 6] at level 4 still saves.
		// Moving to a non-group level passes the empty new list.
		if(nameVisibleValue != nameVisibleOpen || (nameVisibleValue == GROUP_SELECTED && new_name_tags.size() > 0)){			
			PrefUtil.setRealVisible(this, nameVisibleValue, new_name_tags);
		}
		if(telVisibleValue != telVisibleOpen || (telVisibleValue == GROUP_SELECTED && new_tel_tags.size() > 0)){
			PrefUtil.setTelVisible(this, telVisibleValue, new_tel_tags);
		}
		if(addrVisibleValue != addrVisibleOpen || (addrVisibleValue == GROUP_SELECTED && new_addr_tags.size() > 0)){
			PrefUtil.setAddrVisible(this, addrVisibleValue, new_addr_tags);
		}
		if(folVisibleValue != folVisibleOpen || (folVisibleValue == GROUP_SELECTED && new_fol_tags.size() > 0)){
			PrefUtil.setFolVisible(this, folVisibleValue, new_fol_tags);
		}
		
		if(viewValue !=  viewOpen || (viewValue == GROUP_SELECTED && new_view_tags.size() > 0)){
			PrefUtil.setViewVisible(this, viewValue, new_view_tags);
		}
		if(commValue != commOpen || (commValue == GROUP_SELECTED && new_comm_tags.size() > 0)){
			PrefUtil.setCommVisible(this, commValue, new_comm_tags);
		}
		if(shareValue != shareOpen || (shareValue == GROUP_SELECTED && new_share_tags.size() > 0)){
			PrefUtil.setShareVisible(this, shareValue, new_share_tags);
		}
		// Settings are written before the base class closes the screen.
		super.closeThis();
	}

	@Override
	protected void initContent() {
		// Row indices must exist before the adapter is built, and values must be loaded before
		// getView reads them.
		intiRowCount();
		initOpenValue();

		LinearLayout rl_bg = (LinearLayout)findViewById(R.id.rl_bg);
		ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);

		listAdapter = new ListAdapter(this);
		ListView listView = (ListView)findViewById(R.id.lst_setting);
		CommonUtil.debug(TAG, "initContent listView = " + listView);
		listView.setVerticalScrollBarEnabled(false);
		// Selector is drawn on top but made fully transparent below, so tapping a row shows no
		// highlight; the transparent cache hint keeps scrolling from painting a solid background.
		listView.setDrawSelectorOnTop(true);
		listView.setCacheColorHint(0x00000000);
		Drawable d = listView.getSelector();
		d.setAlpha(0);//set alpha 0

		ImageUtil.setBackground(this, listView, R.drawable.me_setting_list_bg);
		if (listView != null) {
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CommonUtil.debug(TAG, "onItemClick, position = " + position);
					// Switch rows change only the Value field and update the tapped cell directly
					// without a full list refresh; the change reaches PrefUtil at closeThis.
					if(position == canSearchMeRow || position == toAddMeRow || position == myPositionOnMapRow){
						// The cast runs only after the view is confirmed to be a TextCheckCell.
						if(view instanceof TextCheckCell) {
							TextCheckCell textCell = (TextCheckCell) view;
							if (position == canSearchMeRow) {
								canSearchMeValue = !canSearchMeValue;
								textCell.setChecked(canSearchMeValue);
							} else if (position == toAddMeRow) {
								toAddMeValue = !toAddMeValue;
								textCell.setChecked(toAddMeValue);
							} else if (position == myPositionOnMapRow) {
								myPositionOnMapValue = !myPositionOnMapValue;
								textCell.setChecked(myPositionOnMapValue);
							}
						}
					}else if(position == realNameVisibleRow){
						// Each authority row uses its own request code so onActivityResult can
						// tell which setting came back. Tags picked earlier in this session take
						// precedence over the tags loaded at start.
						startSettingsAuthority(nameVisibleValue,201,new_name_tags.size() > 0? new_name_tags:name_tags);
					}else if(position == phoneVisibleRow){
						startSettingsAuthority(telVisibleValue,202,new_tel_tags.size() > 0? new_tel_tags:tel_tags);
					}else if(position == addressVisibleRow){
						startSettingsAuthority(addrVisibleValue,203,new_addr_tags.size() > 0? new_addr_tags:addr_tags);
					}else if(position == followingVisibleRow){
						startSettingsAuthority(folVisibleValue,204,new_fol_tags.size() > 0? new_fol_tags:fol_tags);
					}else if(position == viewAuthRow){
						startSettingsAuthority(viewValue,205,new_view_tags.size() > 0? new_view_tags:view_tags);
					}else if(position == commentAuthRow){
						startSettingsAuthority(commValue,206,new_comm_tags.size() > 0? new_comm_tags:comm_tags);					
					}else if(position == shareAuthRow){
						startSettingsAuthority(shareValue,207,new_share_tags.size() > 0? new_share_tags:share_tags);
					}
				}
			});
		}
		
	}
	
	/**
	 * Sends the fixed marker 101, the current level and the tag list. The for_result code comes
	 * back as requestCode in onActivityResult.
	 */
	private void startSettingsAuthority(int visible,int for_result,ArrayList<Integer> tags){
		Intent intent = new Intent(this,SettingsAuthorityActivity.class);
		intent.putExtra("activity_setting_auth", 101);
		intent.putExtra("auth_visible", visible);
		intent.putIntegerArrayListExtra("tags", tags);
		startActivityForResult(intent, for_result);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 11 with data is applied; any other result leaves every value as it was.
		if(resultCode == 11 && data != null){
			// A missing extra yields -1, which fails the check below and is ignored.
			int visibleValue = data.getIntExtra("auth_setting", -1);
			if(visibleValue >= 0){
				// The list stays empty unless the level is groups, so picking any other level
				// clears tags chosen earlier for that row.
				ArrayList<Integer> ids = new ArrayList<Integer>();
				if(visibleValue == GROUP_SELECTED){
					ids = data.getIntegerArrayListExtra("tags");
				}
				// request codes match the ones passed to startSettingsAuthority
				switch(requestCode){
				case 201:
					nameVisibleValue = visibleValue;
					new_name_tags = ids;
					break;
				case 202:
					telVisibleValue = visibleValue;
					new_tel_tags = ids;
					break;
				case 203:
					addrVisibleValue = visibleValue;
					new_addr_tags = ids;
					break;
				case 204:
					folVisibleValue = visibleValue;
					new_fol_tags = ids;
					break;
				case 205:
					viewValue = visibleValue;
					new_view_tags = ids;
					break;
				case 206:
					commValue = visibleValue;
					new_comm_tags = ids;
					break;
				case 207:
					shareValue = visibleValue;
					new_share_tags = ids;
					break;
				}
				// Redraws so the value text in each authority row reflects the new level.
				refreshListView();
			}
		}

	}
	
	private void refreshListView(){
		if(null != listAdapter){
			// Makes the list call getView again, which rereads the level fields through
			// getValueOfAuth.
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onClick(View v) {

	}
	
	/**
	 * Adapter with no item objects: getItem returns null, ids are positions, and each row is drawn
	 * from the activity's fields by position.
	 */
	private class ListAdapter extends BaseAdapter{
		private Context mContext;
		public ListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Header rows return false so they cannot be tapped; only the switch and authority rows
		 * react.
		 */
		@Override
		public boolean isEnabled(int i) {
			return i == canSearchMeRow || i == realNameVisibleRow || i == phoneVisibleRow
					||i == addressVisibleRow || i== followingVisibleRow || i == toAddMeRow
					|| i == viewAuthRow || i == commentAuthRow || i == shareAuthRow
					|| i == myPositionOnMapRow;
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

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Type 0 is a header, 1 a switch and 2 an authority row. With three view types
			// declared, ListView hands back only a recycled view of the same type, so the casts
			// below match the cell class.
			int type = getItemViewType(i);
			if(type == 0){
				if(view == null){
					view = new HeaderCell(mContext);
				}
				HeaderCell textCell = (HeaderCell)view;
				// Text style is reapplied on every bind because a recycled header may arrive from
				// any header position.
				textCell.setTextColorAndSize(R.color.request_set_title, 12);
				if(i == myVisibleSection){
					textCell.setText(R.string.str_my_visible_section);
				}else if(i ==contactSection){
					textCell.setText(R.string.str_contacts);
				}else if(i == marketSection){
					textCell.setText(R.string.str_market);
				}
			}else if(type == 1){
				if(view == null){
					view = new TextCheckCell(mContext, 0);
				}
				TextCheckCell textCell = (TextCheckCell)view;
				if(i == canSearchMeRow){
					textCell.setTextAndCheck(R.string.str_can_search_me, canSearchMeValue);
				}else if(i == toAddMeRow){
					textCell.setTextAndCheck(R.string.str_authority_to_add_me, toAddMeValue);
				}else if(i == myPositionOnMapRow){
					textCell.setTextAndCheck(R.string.str_my_position_on_map, myPositionOnMapValue);
				}
				// Color and size are set after the text for switch rows.
				textCell.setTextColorAndSize(R.color.request_set_title_useful, 13);
			}else if(type == 2){
				if(view == null){
					view = new TextCell(mContext, 0);
				}
				TextCell textCell = (TextCell)view;
				textCell.setRightIcon(R.drawable.me_arrow_light);
				if(i == realNameVisibleRow){
					textCell.setTextAndValue(R.string.str_real_name_visible, getValueOfAuth(nameVisibleValue));
				}else if(i == phoneVisibleRow){
					textCell.setTextAndValue(R.string.str_phone_visible, getValueOfAuth(telVisibleValue));
				}else if(i == addressVisibleRow){
					textCell.setTextAndValue(R.string.str_address_visible, getValueOfAuth(addrVisibleValue));
				}else if(i == viewAuthRow){
					textCell.setTextAndValue(R.string.str_authority_view, getValueOfAuth(viewValue));
				}else if(i == commentAuthRow){
					textCell.setTextAndValue(R.string.str_authority_comment, getValueOfAuth(commValue));
				}else if(i == shareAuthRow){
					textCell.setTextAndValue(R.string.str_authority_share, getValueOfAuth(shareValue));
					// shareAuthRow is the last row in the list, and followingVisibleRow sits just
					// before the contacts header; both get a divider margin of -1.
					textCell.setDividerLeftMargin(-1);
				}else if(i == followingVisibleRow){
					textCell.setTextAndValue(R.string.str_following_visible, getValueOfAuth(folVisibleValue));
					textCell.setDividerLeftMargin(-1);
				}
				textCell.setTextColorAndSize(R.color.request_set_title_useful, 13);
				textCell.setRightTextColorAndSize(R.color.request_set_title_useless, 13);
			}else{
				if(view == null){
					view = new TextCell(mContext,R.drawable.me_contactbook);
				}
			}
			if(type == 0){
				// The header background is applied on each bind, after the type branches.
				view.setBackgroundResource(R.drawable.setting_header_bg);
			}
			return view;
		}

		@Override
		public int getItemViewType(int i) {
			// Defaults to 2, so any index not matched below is drawn as an authority row.
			int itemType = 2;
			if(i == canSearchMeRow || i == toAddMeRow || i == myPositionOnMapRow){
				itemType = 1;
			}else if(i == realNameVisibleRow || i == phoneVisibleRow || i == addressVisibleRow
					|| i == viewAuthRow || i == commentAuthRow || i == shareAuthRow
					|| i == followingVisibleRow){
				itemType = 2;
			}else if(i== myVisibleSection || i== contactSection || i == marketSection){
				itemType = 0;
			}
			return itemType;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public boolean isEmpty() {
			// The list always has 13 rows, so it never reports itself empty.
			return false;
		}
	}

}
