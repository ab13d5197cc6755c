/*
 * Shows a switch list for notification reminders, keeping each switch as a working copy of a
 * stored preference and saving changed ones when the screen pauses. intiRowCount lays out a
 * section header followed by request, express and market rows. initPrefs then loads each reminder
 * preference into a pair of fields: one holds the stored value and one the value the user toggles.
 * The inner ListAdapter picks a cell type per position and draws each switch from its working
 * value, while the click listener flips that value and updates the clicked cell directly. onPause
 * writes back only the request, express and market switches, and only when they differ from what
 * was loaded.
 */
package com.eltatix.ledi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.PrefUtil;
import com.eltatix.view.settingcell.HeaderCell;
import com.eltatix.view.settingcell.TextCell;
import com.eltatix.view.settingcell.TextCheckCell;

public class SettingsMessageActivity extends BaseTitleActivity {
    private ListAdapter listAdapter;
    private int rowCount;
    /**
     * Switch row positions; any row field not assigned in intiRowCount stays at 0, the int
     * default, so adding a row means assigning its position there.
     */
    private int requestRow, expressRow, messageRow, marketRow;
    /**
     * Header rows, drawn with HeaderCell and the header background.
     */
    private int remindSectionRow, remindTypeSectionRow;
    private int summaryRow, soundRow, soundSelectedRow, vibrateRow;
    /**
     * Preference values as loaded by initPrefs; onPause compares against these.
     */
    private boolean requestOpen, expressOpen, messageOpen, marketOpen;
    private boolean summaryOpen, soundOpen, vibrateOpen;
    /**
     * Working copies the user toggles; getView draws from them and onPause saves them.
     */
    private boolean requestValue, expressValue, messageValue;
    private boolean marketValue, summaryValue, soundValue, vibrateValue;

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
        return R.string.str_remind;
    }

    /**
     * Post-increment hands out positions 0 to 3 for the section header, request, express and
     * market, leaving rowCount at 4, which getCount returns.
     */
    private void intiRowCount() {
        rowCount = 0;

        remindSectionRow = rowCount++;
        requestRow = rowCount++;
        expressRow = rowCount++;
        marketRow = rowCount++;
    }

    @Override
    protected void initContent() {
        // Rows and preferences must be set before the adapter is attached, since getView reads
        // both.
        intiRowCount();
        initPrefs();
        LinearLayout rl_bg = (LinearLayout) findViewById(R.id.rl_bg);
        ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);
        listAdapter = new ListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.lst_setting);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDrawSelectorOnTop(true);
        listView.setCacheColorHint(0);
        // Zero alpha hides the default selector drawn over the cells.
        Drawable selector = listView.getSelector();
        selector.setAlpha(0);
        ImageUtil.setBackground(this, listView, R.drawable.me_setting_list_bg);

        if (listView != null) {
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    CommonUtil.debug(TAG, "onItemClick, position = " + position);
                    // Taps on cells that are not switch cells are ignored.
                    if (view instanceof TextCheckCell) {
                        TextCheckCell textCell = (TextCheckCell) view;
                        // Flipping the field and the cell together keeps the screen in step
                        // without notifying the adapter. For example, tapping position 2 with
                        // express loaded as false sets expressValue to true and checks that cell.
                        if (position == requestRow) {
                            requestValue = !requestValue;
                            textCell.setChecked(requestValue);
                        } else if (position == expressRow) {
                            expressValue = !expressValue;
                            textCell.setChecked(expressValue);
                        } else if (position == messageRow) {
                            messageValue = !messageValue;
                            textCell.setChecked(messageValue);
                        } else if (position == marketRow) {
                            marketValue = !marketValue;
                            textCell.setChecked(marketValue);
                        } else if (position == summaryRow) {
                            summaryValue = !summaryValue;
                            textCell.setChecked(summaryValue);
                        } else if (position == soundRow) {
                            soundValue = !soundValue;
                            textCell.setChecked(soundValue);
                        } else if (position == vibrateRow) {
                            vibrateValue = !vibrateValue;
                            textCell.setChecked(vibrateValue);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each preference is written only when its working copy differs from the loaded value.
        // With express loaded false and toggled once, expressValue is true, so setExpRemind(this,
        // true) runs; toggled twice, nothing is written.
        if (requestValue != requestOpen)
            PrefUtil.setReqRemind(this, requestValue);
        if (expressValue != expressOpen)
            PrefUtil.setExpRemind(this, expressValue);
        if (marketValue != marketOpen)
            PrefUtil.setMktRemind(this, marketValue);
    }

    /**
     * Each preference is read once into both its stored field and its working copy, so the two
     * start equal and no save happens unless the user toggles.
     */
    private void initPrefs() {
        CommonUtil.debug(TAG, "initPrefs");
        requestOpen = PrefUtil.isReqRemind(this);
        requestValue = requestOpen;

        expressOpen = PrefUtil.isExpRemind(this);
        expressValue = expressOpen;
        messageOpen = PrefUtil.isMsgRemind(this);
        messageValue = messageOpen;

        marketOpen = PrefUtil.isMktRemind(this);
        marketValue = marketOpen;
        summaryOpen = PrefUtil.isSummary(this);
        summaryValue = summaryOpen;
        soundOpen = PrefUtil.isSound(this);
        soundValue = soundOpen;
        vibrateOpen = PrefUtil.isVibrate(this);
        vibrateValue = vibrateOpen;
    }

    @Override
    protected boolean restoreState(Bundle savedInstanceState) {
        return true;
    }

    private class ListAdapter extends BaseAdapter {
        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            return (i == summaryRow)
                    || (i == requestRow)
                    || (i == expressRow)
                    || (i == messageRow)
                    || (i == marketRow)
                    || (i == soundRow)
                    || (i == soundSelectedRow)
                    || (i == vibrateRow);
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
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Dispatches by view type: 0 is a header, 1 a switch, 2 text with a value. ListView
            // hands back a convertView of the same type, which the 0 and 1 branches reuse.
            int type = getItemViewType(position);
            if (type == 0) {
                if(convertView == null){
                    convertView = new HeaderCell(mContext);
                }
                HeaderCell textCell = (HeaderCell) convertView;
                textCell.setTextColorAndSize(R.color.request_set_title, 12);
                // Header text is chosen by position among the two header fields.
                if (position == remindSectionRow) {
                    textCell.setText(R.string.str_remind_section);
                } else if (position == remindTypeSectionRow) {
                    textCell.setText(R.string.str_remind_section_type);
                }
            } else if (type == 1) {
                if(convertView == null){
                    convertView = new TextCheckCell(mContext, 0);
                }
                TextCheckCell textCell = (TextCheckCell) convertView;
                textCell.setTextColorAndSize(R.color.request_set_title_useful, 13);
                // Switch state comes from the working copy, so a recycled cell shows the current
                // toggle rather than the loaded preference.
                if (position == requestRow) {
                    textCell.setTextAndCheck(R.string.str_remind_request, requestValue);
                } else if (position == expressRow) {
                    textCell.setTextAndCheck(R.string.str_remind_express, expressValue);
                } else if (position == messageRow) {
                    textCell.setTextAndCheck(R.string.str_remind_message, messageValue);
                } else if (position == marketRow) {
                    textCell.setTextAndCheck(R.string.str_remind_market, marketValue);
                } else if (position == summaryRow) {
                    textCell.setTextAndCheck(R.string.str_remind_summary, summaryValue);
                } else if (position == soundRow) {
                    textCell.setTextAndCheck(R.string.str_remind_sound, soundValue);
                } else if (position == vibrateRow) {
                    textCell.setTextAndCheck(R.string.str_remind_vibrate, vibrateValue);
                }
            } else if( type == 2){
                // This branch builds a new TextCell on every call instead of reusing convertView,
                // and sets a fixed value label.
                convertView = new TextCell(mContext, R.drawable.message_icon_request);
                TextCell textCell = (TextCell) convertView;
                if (position == soundSelectedRow) {
                    textCell.setTextAndValue(R.string.str_remind_sound_selected, "跟随系统");
                }
            }else {
                if (convertView == null)
                    convertView = new TextCell(mContext, R.drawable.me_contactbook);

            }
            // The header background is applied after the branch so it covers both new and recycled
            // header cells.
            if (type == 0) {
                convertView.setBackgroundResource(R.drawable.setting_header_bg);
            }
            return convertView;
        }

        /**
         * Starts at 1 and tests the header fields first, so a position equal to both a header
         * field and a switch field is drawn as a header. With intiRowCount's layout, position 0
         * gives type 0 and positions 1 to 3 give type 1.
         */
        @Override
        public int getItemViewType(int i) {
            //0: title；1：TextCheck；2：text
            int type = 1;
            if(i == remindSectionRow || i == remindTypeSectionRow){
                type = 0;
            }else if(i == summaryRow || i == requestRow || i == expressRow || i == messageRow || i == marketRow || i == soundRow || i == vibrateRow){
                type = 1;
            }else if(i == soundSelectedRow){
                type = 2;
            }
            return type;
        }

        /**
         * The three types match the values 0, 1 and 2 from getItemViewType, which ListView uses to
         * keep separate recycle pools.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    /**
     * Overrides the base class click hook with no action; row taps go through the list listener.
     */
    @Override
    public void onClick(View view) {
    }

    FrameLayout fl_bottom;
}
