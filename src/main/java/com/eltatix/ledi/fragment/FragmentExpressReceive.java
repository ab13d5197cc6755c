/*
 * Parcel-receiving screen with three ways in: photograph a waybill, scan a code, or type a search
 * term. The photo and search requests are launched from the host activity's parent, so their
 * results come back through onTabActivityResult rather than this fragment's own result callback.
 * The photo's URI is kept in a field from the launch until that callback, which passes the file
 * path on to ExpressNewActivity. A search result code of 11 clears the search box.
 */
package com.eltatix.ledi.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.ExpressActivity;
import com.eltatix.ledi.ExpressNewActivity;
import com.eltatix.ledi.ExpressReceiveActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.base.BaseFragment;
import com.eltatix.ledi.zxing.CaptureActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.CustomToast;

import java.io.File;

public class FragmentExpressReceive extends BaseFragment implements View.OnClickListener{
	private static FragmentExpressReceive mInstance;
	private View v;
	/**
	 * Request code for the camera capture; onTabActivityResult matches on it to recognise the
	 * photo result.
	 */
	private static final int CONSULT_DOC_CAMERA = 1000;
	private Uri outputFileUri; //拍照地址
	private ImageView take_express_paper;
	private ImageView take_express_code;
	private RelativeLayout edt_exp_bg;
	private EditText search_edit;
	private ImageView search_go;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		v = inflater.inflate(R.layout.express_receive, container,false);
		initView(v);
		return v;
	}
	
	private void initView(View v) {
		take_express_paper = (ImageView) v.findViewById(R.id.take_express_paper);
		take_express_paper.setOnClickListener(this);
		take_express_code = (ImageView) v.findViewById(R.id.take_express_code);
		take_express_code.setOnClickListener(this);
		
		edt_exp_bg = (RelativeLayout) v.findViewById(R.id.edt_exp_bg);
		search_edit = (EditText) v.findViewById(R.id.search_value);
		// Mirrors the edit box's focus onto the surrounding background, so the background's
		// selected state tracks whether the box is being edited.
		search_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					edt_exp_bg.setSelected(true);
				}else{
					edt_exp_bg.setSelected(false);
				}
			}
		});
		search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				//IME_ACTION_SEARCH
				if(actionId == EditorInfo.IME_ACTION_SEARCH 
						|| (event!=null&&event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)){
					String search  = search_edit.getText().toString();
					// Empty text returns false, leaving the editor to handle the action as usual;
					// non-empty text opens the receive screen and consumes the event.
					if(!TextUtils.isEmpty(search)){
						Intent intent = new Intent(getActivity(), ExpressReceiveActivity.class);
						intent.putExtra("data", search);
						// Request code 1017 is the one onTabActivityResult checks before clearing
						// the search box.
						getActivity().getParent().startActivityForResult(intent, 1017);
						return true;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Builds a new fragment on each call, so two calls never return the same instance.
	 */
	public synchronized static FragmentExpressReceive getInstance(){
		mInstance = new FragmentExpressReceive();
		return mInstance;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.take_express_code://扫码
			startScanbarcode();
			break;
		case R.id.take_express_paper://拍照
			take_camera();
			break;
		default:
			break;	
		}
	}
	
	//拍照
		@SuppressLint("ShowCustomToast")
		private void take_camera(){
			if(CommonUtil.isSDExists()){
				// The file is named after the current time in milliseconds and placed at the
				// external storage root, so a clock value of 1234 gives 1234.jpg and successive
				// photos get different files.
				String filename = System.currentTimeMillis() + ".jpg";
				File file = new File(Environment.getExternalStorageDirectory(),filename);
		        outputFileUri = Uri.fromFile(file);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				// The result is delivered to the main screen, which passes it on to the tab's
				// onTabActivityResult. outputFileUri has to survive until then.
				getActivity().getParent().startActivityForResult(intent, CONSULT_DOC_CAMERA);	
			}else{
				CustomToast.makeText(getActivity(), "sd卡不可用", Toast.LENGTH_SHORT).show();
			}
		}
		
		/**扫一扫**/
		private void startScanbarcode() {
			// Casts the host to ExpressActivity only to reuse its log tag, so this fragment must
			// be hosted by that activity.
			CommonUtil.debug(((ExpressActivity)getActivity()).TAG, "startScanbarcode()");
			Intent intent = new Intent(getActivity(), CaptureActivity.class);
			intent.putExtra("type", 3001);
			// Started with startActivity from the host, so no result returns to this fragment.
			getActivity().startActivity(intent);
		}

	/**
	 * Handles results forwarded from the parent activity; request codes other than the two below
	 * are ignored.
	 */
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CONSULT_DOC_CAMERA://快递单拍照
			// Any result other than 0 (RESULT_CANCELED) counts as a taken photo. The path is read
			// from the URI stored at launch, not from data.
			if(resultCode!=0){
				String path = outputFileUri.getPath();
				Intent newexp = new Intent(getActivity(), ExpressNewActivity.class);
				newexp.putExtra("paper_img", path);
				startActivity(newexp);
			}
			break;
		case 1017:
			// Result code 11 from the receive screen clears the search text; any other code leaves
			// it as typed.
			if(resultCode == 11){
				search_edit.setText("");
			}
			break;
		}
	}
}
