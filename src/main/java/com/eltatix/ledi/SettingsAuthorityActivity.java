/*
 * Lets the user pick one option from a single-choice list: visibility (type 101) or request
 * acceptance (types 102 and 103). For visibility it also lets the user tick contact groups.
 * initContent reads the type, the cached group names and the prior selection, then
 * intiRowCountAndString assigns the row positions that both the inner ListAdapter and the
 * item-click handler consult. Taps update currentSelectedValue and team_id and redraw the list,
 * and the finish button returns them with result code 11. The last group row opens
 * ContactsTeamEditActivity, whose reply replaces both group lists and triggers a fresh row count.
 */
package com.eltatix.ledi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.eltatix.db.LocalCacheDB;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;
import com.eltatix.view.settingcell.TextCell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint check is suppressed because setTextColor below receives R.color resource ids rather
 * than resolved color values.
 */
@SuppressLint("ResourceAsColor")
public class SettingsAuthorityActivity extends BaseTitleActivity {

    /**
     * Created in initContent and null until then, which is why refreshListView checks it.
     */
    private ListAdapter listAdapter;

    /**
     * The adapter's item count, recomputed by intiRowCountAndString whenever the group list
     * changes.
     */
    private int rowCount;
    /**
     * List positions of the fixed option rows, numbered from 0 in order; strRes1 to strRes5 hold
     * their string resource ids.
     */
    private int row1, row2, row3, row4, row5;
    private int strRes1, strRes2, strRes3, strRes4, strRes5;
    /**
     * Chosen groups: indices into team_name when ticked in this list, but parsed JSON keys after
     * onActivityResult; replaced wholesale by the intent's "tags" list, which may be null.
     */
    private ArrayList<Integer> team_id = new ArrayList<>();
    /**
     * One name per group row, in display order; group row j shows team_name.get(j).
     */
    private ArrayList<String> team_name = new ArrayList<>();
    /**
     * Position of the selected option row, seeded from the "auth_visible" extra.
     */
    private int currentSelectedValue;
    private int currentSelectedOpen;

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
        // The visible title is set per auth type by intiRowCountAndString through setTitle.
        return 0;
    }

    /**
     * 根据不同权限类型，指定RowCount，为每一项字符串资源赋值
     */
    private void intiRowCountAndString(int auth_type) {
        // Resetting to 0 lets the method run again after the groups change; post-increment hands
        // out positions, so row1 is 0 and row5 is 4.
        rowCount = 0;
        if (auth_type == 101) {
            row1 = rowCount++;
            row2 = rowCount++;
            row3 = rowCount++;
            row4 = rowCount++;
            row5 = rowCount++;
            strRes1 = R.string.str_authority_all;
            strRes2 = R.string.str_authority_follower;
            strRes3 = R.string.str_authority_friend;
            strRes4 = R.string.str_authority_self;
            strRes5 = R.string.str_authority_group;

            // Example: with three group names rowCount becomes 5 + 3 + 1 = 9, with groups at
            // positions 5 to 7 and the new-group row at 8; with no names neither kind of row
            // appears, so the group editor can't be opened from the list.
            int size = team_name.size();
            if (size > 0) {
                rowCount += size;
                rowCount++;//for the new-group row
            }
            setTitle(R.string.str_authority);
        } else if (auth_type == 102) {
            // Only three option rows here; row4, row5, strRes4 and strRes5 are not assigned in
            // this branch.
            row1 = rowCount++;
            row2 = rowCount++;
            row3 = rowCount++;
            strRes1 = R.string.str_accept_request_type_all;
            strRes2 = R.string.str_accept_request_type_standard;
            strRes3 = R.string.str_accept_request_type_custom;
            setTitle(R.string.str_accept_request_type);
        } else if (auth_type == 103) {
            row1 = rowCount++;
            row2 = rowCount++;
            row3 = rowCount++;
            strRes1 = R.string.str_accept_request_person_all;
            strRes2 = R.string.str_accept_request_person_friend;
            strRes3 = R.string.str_accept_request_person_group;
            setTitle(R.string.str_accept_request_person);
        }
    }

    @Override
    protected void initContent() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing or zero type returns before any view is set up, so the list and the finish
            // button stay unwired.
            final int auth_type = intent.getIntExtra("activity_setting_auth", 0);
            if (auth_type == 0) {
                return;
            }
            // Each cached tag is a JSON string; entries that fail to parse or lack a "name" field
            // are skipped, so team_name can be shorter than the cache.
            ArrayList<String> contacts_tag = LocalCacheDB.getInstance(this).getContent(LocalCacheDB.TYPE_CONTACTS_TAG);
            if (null != contacts_tag) {
                for (String tag : contacts_tag) {
                    JsonNode node = null;
                    try {
                        node = CommonUtil.jsonToNode(tag);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (null != node) {
                        String name = CommonUtil.getStringFieldValue(node, "name", null);
                        if (name != null) {
                            team_name.add(name);
                        }
                    }
                }
            }
            team_id = intent.getIntegerArrayListExtra("tags");
            // Both fields start at the same prior selection; only currentSelectedValue changes
            // afterwards.
            currentSelectedOpen = currentSelectedValue = intent.getIntExtra("auth_visible", 0);
            intiRowCountAndString(auth_type);

            LinearLayout rl_bg = (LinearLayout) findViewById(R.id.rl_bg);
            ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);
            findViewById(R.id.setting_op).setVisibility(View.VISIBLE);
            setBottomButton(R.string.btn_finish);

            // Acts only for type 101; for types 102 and 103 a click returns nothing and leaves the
            // activity open.
            findViewById(R.id.btn_11).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (auth_type == 101) {
                        // res stays empty if currentSelectedValue matches none of the five rows.
                        String res = "";
                        if (currentSelectedValue == row1) {
                            res = getResources().getString(strRes1);
                        } else if (currentSelectedValue == row2) {
                            res = getResources().getString(strRes2);
                        } else if (currentSelectedValue == row3) {
                            res = getResources().getString(strRes3);
                        } else if (currentSelectedValue == row4) {
                            res = getResources().getString(strRes4);
                        } else if (currentSelectedValue == row5) {
                            res = getResources().getString(strRes5);
                        }

                        Intent intent = new Intent();
                        intent.putExtra("type", res);
                        // The row index goes back as well, e.g. 4 for the group option.
                        intent.putExtra("auth_setting", currentSelectedValue);

                        // 选择分组时一并返回分组信息
                        if (currentSelectedValue == row5) {
                            // Group visibility needs at least one ticked group; the toast and
                            // return keep the activity open.
                            if (team_id == null || team_id.size() <= 0) {
                                CustomToast.makeText(SettingsAuthorityActivity.this, "请选择群组", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The whole team_name list is sent, not just the names of the ticked
                            // groups.
                            intent.putIntegerArrayListExtra("tags", team_id);
                            intent.putStringArrayListExtra("name", team_name);
                        }
                        setResult(11, intent);
                        finish();
                    }
                }
            });

            listAdapter = new ListAdapter(this);

            ListView listView = (ListView) findViewById(R.id.lst_setting);
            CommonUtil.debug(TAG, "initContent listView = " + listView);
            listView.setVerticalScrollBarEnabled(false);
            listView.setDrawSelectorOnTop(true);
            listView.setCacheColorHint(0);
            listView.getSelector().setAlpha(0); // 0是完全透明
            ImageUtil.setBackground(this, listView, R.drawable.me_setting_list_bg);
            if (listView != null) {
                listView.setAdapter(listAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        CommonUtil.debug(TAG, "onItemClick, position = " + position);
                        // Tapping any fixed option clears the group selection first, even when
                        // that row is already selected; the list is redrawn only when the
                        // selection actually changes.
                        if (position == row1 || position == row2 || position == row3 || position == row4 || position == row5) {
                            int newSelectedRow = position;
                            if (team_id != null) {
                                team_id.clear();
                            } else {
                                team_id = new ArrayList<>();
                            }
                            CommonUtil.debug(TAG, "onItemClick, position = " + position + ", newSelectedRow = " + newSelectedRow +
                                    ", currentSelectedRow = " + currentSelectedValue);
                            if (newSelectedRow != currentSelectedValue) {
                                currentSelectedValue = newSelectedRow;
                                refreshListView();
                            }
                        } else if (rowCount > row5 && position > row5 && position < rowCount - 1 && currentSelectedValue == row5) {
                            // 群组行在row5之后，换算成群组下标
                            int newSelectedRow = position - 5;
                            // Example: position 6 gives group index 1, which assumes row5 is 4.
                            // Groups toggle only while the group option is selected, and the
                            // rowCount - 1 bound keeps the new-group row out. Boxing makes remove
                            // take the Object overload, so it drops the value and not the element
                            // at that index.
                            Integer value = Integer.valueOf(newSelectedRow);
                            if (team_id == null) {
                                team_id = new ArrayList<>();
                            }
                            if (team_id.contains(value)) {
                                team_id.remove(value);
                            } else {
                                team_id.add(value);
                            }
                            refreshListView();
                        } else if (rowCount > row5 && position == rowCount - 1) {
                            Intent team = new Intent(SettingsAuthorityActivity.this, ContactsTeamEditActivity.class);
                            startActivityForResult(team, 101);
                        }
                    }
                });
            }
        }
    }


    @Override
    protected void closeThis() {
        super.closeThis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:// 组名返回
                // "tags" is a JSON object of id keys to group names. For example, {"3":"Family"}
                // adds 3 to team_id and "Family" to team_name, so every returned group ends up
                // ticked.
                if (resultCode == 11 && data != null) {
                    String teams = data.getStringExtra("tags");
                    if (teams != null) {
                        try {
                            team_id.clear();
                            team_name.clear();
                            JSONObject team = new JSONObject(teams);
                            Iterator<?> keys = team.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                team_id.add(Integer.parseInt(key));
                                team_name.add(team.getString(key));
                            }
                            // Groups exist only for type 101; the rows are counted again for them.
                            intiRowCountAndString(101);
                            // Notifying after the recount lets getCount report the new rowCount.
                            listAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the rows so their check icons follow currentSelectedValue and team_id.
     */
    private void refreshListView() {
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean restoreState(Bundle savedInstanceState) {
        // Ignores the bundle and reports true.
        return true;
    }

    private class ListAdapter extends BaseAdapter {
        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Enables the fixed options and every row after row5, including the new-group row.
            return (position == row1 || position == row2 || position == row3 || position == row4 || position == row5
                    || ((rowCount > row5) && position > row5 && position < rowCount));
        }

        @Override
        public int getCount() {
            return rowCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; hasStableIds is false because the rows shift when groups
            // change.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            int selectedIcon = R.drawable.icon_choose_pressed;
            // The type selects the styling branch; for type -1 an unstyled TextCell is returned.
            int type = getItemViewType(position);
            if (type == 0) {
                if (view == null) {
                    view = new TextCell(mContext, R.drawable.me_contactbook);
                }
                TextCell textCell = (TextCell) view;
                textCell.setDividerLeftMargin(26);
                textCell.setLeftIconShow(false);
                textCell.setTextColor(R.color.setting_auth);
                textCell.setTextSize(13);
                textCell.setTextBlod(false);
                textCell.setTextMargin(0, 31, 0, 0);
                if (position == row1) {
                    // The check compares against the literals 0 to 4, which equal row1 to row5
                    // only because intiRowCountAndString numbers them from 0.
                    textCell.setTextAndRightIcon(strRes1, currentSelectedValue == 0 ? selectedIcon : R.drawable.icon_choose_normal);
                } else if (position == row2) {
                    textCell.setTextAndRightIcon(strRes2, currentSelectedValue == 1 ? selectedIcon : R.drawable.icon_choose_normal);
                } else if (position == row3) {
                    textCell.setTextAndRightIcon(strRes3, currentSelectedValue == 2 ? selectedIcon : R.drawable.icon_choose_normal);
                } else if (position == row4) {
                    textCell.setTextAndRightIcon(strRes4, currentSelectedValue == 3 ? selectedIcon : R.drawable.icon_choose_normal);
                } else if (position == row5) {
                    textCell.setTextAndRightIcon(strRes5, currentSelectedValue == 4 ? selectedIcon : R.drawable.icon_choose_normal);
                }
            } else if (type == 1) {
                if (view == null) {
                    view = new TextCell(mContext, R.drawable.me_contactbook);
                }
                TextCell textCell = (TextCell) view;
                textCell.setLeftIconShow(false);
                textCell.setTextMargin(0, 48, 0, 0);
                textCell.setTextColor(R.color.setting_auth_group);
                textCell.setTextSize(13);
                int size = team_name.size();
                // The scan finds the group index j whose row is at row5 + j + 1; for example,
                // position 5 shows team_name.get(0) when row5 is 4.
                for (int j = 0; j < size; j++) {
                    if (position == row5 + j + 1) {
                        // contains autoboxes j, so the icon shows as ticked when the index j is in
                        // team_id.
                        textCell.setTextAndRightIcon(team_name.get(j), team_id == null ? R.drawable.setting_check_off : team_id.contains(j) ? R.drawable.setting_check_on : R.drawable.setting_check_off);
                        textCell.setDividerLeftMargin(43);
                    }
                }
                // The loop never reaches rowCount - 1, so the new-group row is labelled only here.
                if (position == rowCount - 1) {
                    textCell.setTextAndRightIcon("新建群组", R.drawable.me_arrow_light);
                    textCell.setDividerLeftMargin(43);
                }
            } else {
                if (view == null) {
                    view = new TextCell(mContext, R.drawable.me_contactbook);
                }
            }
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the ListView does not recycle these
            // views.
            int type = -1;
            if (position == row1 || position == row2 || position == row3 || position == row4 || position == row5) {
                type = 0;
            } else if (rowCount > row5 && position > row5 && position < rowCount) {
                type = 1;
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            // Counts the two recyclable types: option rows (0) and group plus new-group rows (1).
            return 2;
        }

        @Override
        public boolean isEmpty() {
            // Reports a non-empty list even when rowCount is 0.
            return false;
        }
    }

    /**
     * Shows an OK/Cancel dialog in which OK only logs and Cancel dismisses, so confirming changes
     * no state.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.str_dialog_title).setMessage(R.string.prompt_change_confirm)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtil.debug(TAG, "ok");

                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.create().show();
    }

    @Override
    public void onClick(View v) {
    }

}
