/*
 * Shows the photo at the "data" path with delete and retake buttons. Delete returns code 1101.
 * Retake starts the camera writing to a newly generated file, and any result other than cancel
 * returns that new path under "paper_img" with code 11.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;
import com.eltatix.view.CustomToast;

import java.io.File;

public class ExpressPhotoPreview extends BaseTitleActivity implements OnClickListener {

	private ImageView photo;
	private String path;
	private Uri outputFileUri;
	private int TAKE_CAMARE;
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_express_photo_preview;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.express_title_photo;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected void initContent() {
		photo = (ImageView) findViewById(R.id.phote_preview);
		this.setBottomButton(R.string.str_delete,
				R.string.str_retake_pic);
		path = this.getIntent().getStringExtra("data");
		// path also becomes the camera's output file on retake, so it always names the file
		// returned.
		ImageUtil.setImageView(photo, path);
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_1:
			// Code 1101 tells the caller to drop the photo.
			setResult(1101);
			finish();
			break;
		case R.id.btn_2:
			if (CommonUtil.isSDExists()) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);

				File file = CommonUtil
						.generatePicturePath();
				// If no picture path could be generated, nothing happens.
				if (file != null) {
					outputFileUri = Uri.fromFile(file);

					intent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							outputFileUri);
					// Updated before the camera starts so the result handler returns the new
					// file's path.
					path = file.getAbsolutePath();
					this.startActivityForResult(intent,
							TAKE_CAMARE);
				}
			} else {
				// Without external storage, the camera is not started.
				CustomToast.makeText(this, "sd卡不可用", Toast.LENGTH_SHORT).show();				
			}
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_CANCELED sends the new path back with code 11.
		if (resultCode != RESULT_CANCELED) {
			Intent intent = new Intent();
			intent.putExtra("paper_img", path);
			setResult(11,intent);
			finish();
		}
	}
}
