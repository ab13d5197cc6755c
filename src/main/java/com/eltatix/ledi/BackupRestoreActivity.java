/*
 * Screen with two buttons that back up or restore the local message database. Each action
 * disconnects the Easemob chat session first if it is connected, runs the MessageDbUtil operation,
 * logs back in via login2EMChat and shows a success toast.
 */
package com.eltatix.ledi;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.util.MessageDbUtil;
import com.eltatix.view.CustomToast;

public class BackupRestoreActivity extends
		BaseTitleActivity {
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_backup_restore;
	}

	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.str_backup_restore;
	}

	/**
	 * Both buttons are looked up in the layout and wired to this activity's onClick; a button
	 * missing from the layout is skipped rather than failing.
	 */
	@Override
	protected void setCmdButtons() {
		super.setCmdButtons();
		ImageButton button = (ImageButton) findViewById(R.id.btn_backup);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.btn_restore);
		if (button != null)
			button.setOnClickListener(this);
	}

	private void logoutIM(){
		if (EMChatManager.getInstance().isConnected()) {
			EMChatManager.getInstance().logout();
		}
	}
	/**
	 * The chat session is closed before the database call and reopened after it, the same sequence
	 * startRestore uses.
	 */
	private void startBackup() {
		CommonUtil.debug(TAG, "startBackup");
		logoutIM();
		MessageDbUtil.backupDatabase();
		login2EMChat();
		CustomToast.makeText(this, "备份成功。", Toast.LENGTH_SHORT).show();
	}
	private void startRestore() {
		CommonUtil.debug(TAG, "startRestore");
		logoutIM();
		MessageDbUtil.restoreDatabase();
		login2EMChat();
		CustomToast.makeText(this, "恢复成功。", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void initContent() {
		RelativeLayout rl_basic = (RelativeLayout) findViewById(R.id.rl_basic);
		ImageUtil.setBackground(this, rl_basic, R.drawable.me_setting_bg);
		
		RelativeLayout rlBg = (RelativeLayout) findViewById(R.id.rl_bg);
		ImageUtil.setBackground(this, rlBg, R.drawable.me_setting_list_bg);
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	/**
	 * Dispatches by view id; clicks from any other view fall through to default and do nothing.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.btn_backup:
			startBackup();
			break;
		case R.id.btn_restore:
			startRestore();
			break;
		default:
			break;
		}
	}
}
