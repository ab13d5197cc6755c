/*
 * Shows a three-row settings list whose rows open the emoticon manager, open backup and restore,
 * or ask before deleting chat conversations. intiRowCount numbers the rows before the adapter is
 * built. Both the inner ListAdapter and the click listener compare positions against those
 * numbers, so the rows must be assigned before initContent attaches the adapter. A market
 * preference is read into a pair of flags at start and written back in onPause only when the two
 * differ.
 */
package com.eltatix.ledi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.PrefUtil;
import com.eltatix.view.CustomDialogDelete;
import com.eltatix.view.CustomToast;
import com.eltatix.view.IDialogCallback;
import com.eltatix.view.settingcell.TextCell;

public class SettingsGeneralActivity extends BaseTitleActivity {

    private ListAdapter listAdapter;
    /**
     * Number of list rows, filled by intiRowCount and returned by the adapter's getCount.
     */
    private int rowCount;
    /**
     * List positions of each row; clicks and views are matched against these numbers instead of
     * against row objects.
     */
    private int emojManageRow, backupRestoreRow,clearMessageRow;
    /**
     * toMarketOpen keeps the preference as read at start and toMarketValue is the working copy;
     * onPause compares the two to decide whether to save.
     */
    private boolean toMarketOpen,toMarketValue;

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
        return R.string.str_general;
    }

    /**
     * Post-increment hands out consecutive positions: emoticon 0, backup 1, clear 2, leaving
     * rowCount at 3. Reordering these lines reorders the list without touching the adapter.
     */
    private void intiRowCount() {
        rowCount = 0;

        emojManageRow = rowCount++;
        backupRestoreRow = rowCount++;
        clearMessageRow = rowCount++;
    }

    /**
     * Both flags start equal, so onPause writes nothing unless toMarketValue changes in between.
     */
    private void initOpenValue(){
        toMarketOpen = PrefUtil.isToMarket(this);
        toMarketValue = toMarketOpen;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Skipping the write when nothing changed avoids rewriting the preference on every pause.
        if (toMarketValue != toMarketOpen)
            PrefUtil.setToMarket(this, toMarketValue);
    }

    @Override
    protected void initContent() {
        // Rows are numbered first because the adapter and the click listener read the row fields.
        intiRowCount();
        initOpenValue();
        LinearLayout rl_bg = (LinearLayout) findViewById(R.id.rl_bg);
        ImageUtil.setBackground(this, rl_bg, R.drawable.me_setting_bg);

        listAdapter = new ListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.lst_setting);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDrawSelectorOnTop(true);
        listView.setCacheColorHint(0);
        // Zero alpha on the default selector hides the pressed highlight drawn on top of the
        // cells.
        Drawable selector = listView.getSelector();
        selector.setAlpha(0);
        ImageUtil.setBackground(this, listView, R.drawable.me_setting_list_bg);

        if (listView != null) {
            listView.setAdapter(listAdapter);
            // Dispatches by comparing the clicked position with each row field; a position
            // matching none of them does nothing.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    CommonUtil.debug(TAG, "onItemClick, position = " + position);
                    if (position == clearMessageRow) {
                        showClearMessageConfirmDialog();
                    }else if(position == emojManageRow){
                        startEmotionManage();
                    }else if(position == backupRestoreRow){
                        startBackupRestore();
                    }
                }
            });
        }
    }

    private void startEmotionManage() {
        CommonUtil.debug(TAG, "startEmotionManage");
        Intent intent = new Intent(this, EmotionManageActivity.class);
        startActivity(intent);
    }

    private void startBackupRestore() {
        CommonUtil.debug(TAG, "startBackupRestore");
        Intent intent = new Intent(this, BackupRestoreActivity.class);
        startActivity(intent);
    }

    @Override
    protected boolean restoreState(Bundle savedInstanceState) {
        return true;
    }

    /**
     * Builds every row from the row-position fields rather than from a data list, so getItem has
     * no object to return and positions double as ids.
     */
    private class ListAdapter extends BaseAdapter {
        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Only positions equal to one of the numbered rows accept clicks.
         */
        @Override
        public boolean isEnabled(int i) {
            return (i == clearMessageRow)
                    || (i == emojManageRow) || (i == backupRestoreRow)
                    || (i == clearMessageRow);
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
            // Each row numbered by intiRowCount gets type 1 from getItemViewType, so all three are
            // drawn as text cells with a right arrow; any other position falls to the plain cell
            // branch.
            int type = getItemViewType(position);
            if (type == 1 || type == 2) {
                // A recycled cell is reused as is; its label and styles are set again below for
                // each known row, so text left over from another row is overwritten.
                if(convertView == null){
                    convertView = new TextCell(mContext,0);
                }
                TextCell textCell = (TextCell) convertView;
                textCell.setRightIcon(R.drawable.me_arrow_light);
                if (position == emojManageRow){
                    textCell.setText(R.string.str_emoj_manage);
                }else if (position == backupRestoreRow){
                    textCell.setText(R.string.str_backup_restore);
                }else if (position == clearMessageRow) {
                    textCell.setText(R.string.str_clear_message_history);
                }
                // Main and right text both use size 13 with the named color resources.
                textCell.setTextColorAndSize(R.color.request_set_title_useful, 13);
                textCell.setRightTextColorAndSize(R.color.request_set_title_useless, 13);
            }else {
                if (convertView == null)
                    convertView = new TextCell(mContext, R.drawable.me_contactbook);

            }
            return convertView;
        }

        /**
         * Returns 1 for the three known rows and -1 for anything else.
         */
        @Override
        public int getItemViewType(int i) {
            if ((i == clearMessageRow)
                    || (i == backupRestoreRow) || (i == emojManageRow))
                return 1;
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    /**
     * The first dialog button runs the deletion; the second button's callback is empty.
     */
    private void showClearMessageConfirmDialog() {
        CustomDialogDelete dialog = new CustomDialogDelete(this,
                R.string.str_clear_message_history, R.string.str_clear_message_tips, new IDialogCallback() {
            @Override
            public void onBtn1Click() {
                clearMessageHostory();
            }

            @Override
            public void onBtn2Click() {

            }
        });
        dialog.show();
    }

    /**
     * Asks the chat SDK's manager singleton to delete all conversations, then shows a short toast.
     */
    private void clearMessageHostory() {
        // clear message
        EMChatManager.getInstance().deleteAllConversation();

        CustomToast.makeText(this, "清除聊天记录", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a standard confirm dialog whose OK button only logs and whose Cancel button dismisses
     * it.
     */
    private void showClearCacheConfirmDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.str_dialog_title)
                .setMessage(R.string.prompt_clear_message_confirm)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        CommonUtil.debug(TAG, "ok");
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();

    }

    /**
     * Overrides the base class click hook with no action; row clicks go through the list listener.
     */
    @Override
    public void onClick(View view) {
    }
}
