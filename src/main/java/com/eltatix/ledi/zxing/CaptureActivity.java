/*
 * Reads a barcode or QR code and routes its text by the caller's type extra. When a camera exists,
 * the surface callback opens it, and each one-shot preview frame is decoded on a background
 * handler thread. The result comes back to the UI thread, which either handles the code or asks
 * for the next frame. No camera, a failed open or a refused permission switch to typed entry. A
 * gallery picture is decoded separately with a harder hint set, and all paths meet in handleCode,
 * which collects codes for a batch or starts the next screen and finishes.
 */
package com.eltatix.ledi.zxing;

import static com.eltatix.util.CommonUtil.debug;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatix.ledi.BatchScanningResultActivity;
import com.eltatix.ledi.ExpressReceiveActivity;
import com.eltatix.ledi.R;
import com.eltatix.ledi.UserDetailActivity;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.view.CustomToast;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Scans a waybill or a person's QR code with the camera (or from a gallery picture, or typed in
 * when there is no camera) and hands it on as the caller's "type" asks.
 */
public class CaptureActivity extends BaseTitleActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	/**
	 * Values of the type extra; TYPE_EXPRESS_NEW is also passed on to the receive screen.
	 */
	private static final int TYPE_RECEIVE = 3001;
	private static final int TYPE_BATCH = 3002;
	private static final int TYPE_EXPRESS_NEW = 3003;
	private static final int TYPE_PERSON = 3004;
	private static final int REQUEST_ALBUM = 1;
	private static final int REQUEST_CAMERA = 2;

	/**
	 * Filled once in initContent, used by the camera reader and copied by decodePicture.
	 */
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	/**
	 * Reused for every camera frame, and decode resets it after each try.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Batch codes in scan order, without duplicates.
	 */
	private final ArrayList<String> codes = new ArrayList<String>();
	private int type;
	private SurfaceView preview;
	private TextView status;
	private EditText edtCode;
	private Camera camera;
	/**
	 * True between surfaceCreated and surfaceDestroyed, so onResume opens the camera only once a
	 * surface exists.
	 */
	private boolean hasSurface;
	/**
	 * Set on the first prompt and never cleared.
	 */
	private boolean permissionAsked;
	/**
	 * Created only when a camera exists; onPreviewFrame posts to its handler.
	 */
	private HandlerThread decodeThread;
	private Handler decodeHandler;

	private final Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			// The null check makes a post that runs after closeCamera do nothing.
			if (camera != null)
				camera.setOneShotPreviewCallback(CaptureActivity.this);
		}
	};

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_capture;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		// Only batch mode gets a title resource here; other types get 0, and initContent sets
		// their title.
		return getIntent().getIntExtra("type", -1) == TYPE_BATCH ? R.string.express_title_batch_scanning : 0;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	protected void initContent() {
		// -1 when the extra is missing, which makes handleCode just finish.
		type = getIntent().getIntExtra("type", -1);
		if (type == TYPE_BATCH) {
			TextView done = (TextView) findViewById(R.id.titlebar_com_btn);
			done.setVisibility(View.VISIBLE);
			done.setOnClickListener(this);
		} else {
			setTitle("扫一扫");
		}
		preview = (SurfaceView) findViewById(R.id.preview_view);
		status = (TextView) findViewById(R.id.capture_status);
		edtCode = (EditText) findViewById(R.id.capture_code);
		findViewById(R.id.capture_confirm).setOnClickListener(this);
		findViewById(R.id.capture_album).setOnClickListener(this);

		// Limits decoding to QR and the listed 1D formats.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE,
				BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
				BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
				BarcodeFormat.UPC_E, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		reader.setHints(hints);

		// With no camera, no decode thread or surface callback is set up, so no preview frame ever
		// arrives.
		if (Camera.getNumberOfCameras() == 0) {
			showManualEntry();
		} else {
			decodeThread = new HandlerThread("decode");
			decodeThread.start();
			decodeHandler = new Handler(decodeThread.getLooper());
			preview.getHolder().addCallback(this);
		}
	}

	private void showManualEntry() {
		debug(TAG, "showManualEntry()");
		preview.setVisibility(View.GONE);
		findViewById(R.id.manual_layout).setVisibility(View.VISIBLE);
		status.setText("未找到可用的相机，请输入单号或二维码内容");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the camera that onPause closed if the surface survived; otherwise surfaceCreated
		// opens it.
		if (hasSurface)
			openCamera(preview.getHolder());
	}

	@Override
	protected void onPause() {
		// Released on every pause, so no frame callback arrives while paused and other apps can
		// take the camera.
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (decodeThread != null)
			decodeThread.quit();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag keeps a repeated callback from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared here; onPause releases the camera.
		hasSurface = false;
	}

	private void openCamera(SurfaceHolder holder) {
		// Already open: nothing to do, which also covers surfaceCreated and onResume both calling.
		if (camera != null)
			return;
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Asked once: a refusal leaves the manual entry, not a new prompt on every resume.
			if (!permissionAsked) {
				permissionAsked = true;
				requestPermissions(new String[] { android.Manifest.permission.CAMERA }, REQUEST_CAMERA);
			}
			return;
		}
		try {
			// Any exception from here on, including one on a device without a usable back camera,
			// lands in the catch below.
			camera = Camera.open();
			// The screen is portrait and the sensor landscape; decodeFrame turns frames the same way.
			camera.setDisplayOrientation(90);
			Camera.Parameters params = camera.getParameters();
			// Continuous focus is set only where it is supported; otherwise the defaults stay.
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(params);
			}
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// One-shot, so each further frame must be requested again and only one frame is
			// decoding at a time.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			debug(TAG, "openCamera failed: " + e);
			// Releases whatever was opened before the failure and falls back to typed entry.
			closeCamera();
			showManualEntry();
		}
	}

	private void closeCamera() {
		// Drops a pending delayed nextFrame from batch mode.
		preview.removeCallbacks(nextFrame);
		if (camera != null) {
			// The callback is cleared before release so no frame is delivered for a released
			// camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_CAMERA)
			return;
		// When granted, the camera opens only if the surface is ready, and otherwise
		// surfaceCreated opens it; a refusal or empty results show typed entry.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (hasSurface)
				openCamera(preview.getHolder());
		} else {
			showManualEntry();
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// The size is read while the camera is open and carried into the decode task.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		// Decoding runs on the decode thread, and its answer is handled on the UI thread, where a
		// miss requests the next frame.
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				final Result result = decodeFrame(data, size.width, size.height);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result != null)
							handleDecode(result);
						else
							nextFrame.run();
					}
				});
			}
		});
	}

	/**
	 * Decodes one NV21 preview frame; its luminance plane is turned a quarter clockwise first, so a
	 * barcode lying across the portrait screen lies across the frame too. Null when none is found.
	 */
	Result decodeFrame(byte[] data, int width, int height) {
		// Pixel (x, y) of a width×height frame goes to row x and column height-1-y of a frame that
		// is height wide. For example, in a 640×480 frame pixel (0,0) lands at index 479, the end
		// of the new 480-wide first row. Only the first width×height luminance bytes are read.
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				rotated[x * height + height - y - 1] = data[x + y * width];
		// The crop is the whole rotated plane, with the width and height swapped, no offset and no
		// mirroring.
		return decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
	}

	private Result decode(LuminanceSource source) {
		try {
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// A frame without a code is normal and gives null.
			return null;
		} finally {
			// Resetting clears the reader's state before the next frame.
			reader.reset();
		}
	}

	/** A code read from the camera or from a picture. */
	public void handleDecode(Result result) {
		debug(TAG, "handleDecode format = " + result.getBarcodeFormat() + ", text = " + result.getText());
		handleCode(result.getText());
	}

	private void handleCode(String code) {
		// Whitespace is trimmed; a null or blank code only shows a prompt.
		code = code == null ? "" : code.trim();
		if (TextUtils.isEmpty(code)) {
			CustomToast.makeText(this, "请输入单号或二维码内容", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent;
		switch (type) {
		case TYPE_BATCH:
			// Keeps scanning: each new code joins the batch, the title button hands the batch on.
			if (!codes.contains(code))
				codes.add(code);
			status.setText("已扫描" + codes.size() + "件：" + code);
			edtCode.setText("");
			// The next frame is requested a second later; a repeat read is still skipped by the
			// contains check.
			preview.postDelayed(nextFrame, 1000);
			return;
		case TYPE_RECEIVE:
			// The receive screen looks the code up: its companies, then the logistics.
			intent = new Intent(this, ExpressReceiveActivity.class);
			intent.putExtra("data", code);
			break;
		case TYPE_EXPRESS_NEW:
			// The company is picked on the receive screen in its 3003 mode, whose result (11 with
			// Qrcode, company and express_company_id) goes straight back to the caller.
			intent = new Intent(this, ExpressReceiveActivity.class);
			intent.putExtra("type", TYPE_EXPRESS_NEW);
			intent.putExtra("data", code);
			// This activity finishes at once, so the receive screen's result goes to whoever
			// started this one for a result.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			break;
		case TYPE_PERSON:
			// A person's QR code holds the account's qrtoken.
			intent = new Intent(this, UserDetailActivity.class);
			intent.putExtra("qrtoken", code);
			break;
		default:
			// An unknown or missing type closes the screen with no action.
			finish();
			return;
		}
		// Every routed type starts its screen and then finishes this one.
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_com_btn:
			// The title button is only made visible in batch mode; an empty batch only shows a
			// prompt.
			if (codes.isEmpty()) {
				CustomToast.makeText(this, "请先扫描快件", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, BatchScanningResultActivity.class);
				intent.putStringArrayListExtra("data", codes);
				// The caller's express_code is passed through unchanged.
				intent.putExtra("express_code", getIntent().getStringExtra("express_code"));
				startActivity(intent);
				finish();
			}
			break;
		case R.id.capture_confirm:
			handleCode(edtCode.getText().toString());
			break;
		case R.id.capture_album:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					REQUEST_ALBUM);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled pick or a missing intent is ignored.
		if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK && data != null) {
			Result result = decodePicture(data.getData());
			if (result != null)
				handleDecode(result);
			else
				CustomToast.makeText(this, "未在图片中找到条码或二维码", Toast.LENGTH_SHORT).show();
		}
	}

	private Result decodePicture(Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Two passes: the first reads only the size, and the second decodes a sampled bitmap.
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// Scaled down to about 1000 px a side, plenty for a code and light on memory.
			opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / 1000);
			opts.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			if (bitmap == null)
				return null;
			int w = bitmap.getWidth(), h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			// The pixels are copied out first, so the bitmap is freed before decoding.
			bitmap.recycle();
			// Copies the camera hints and adds TRY_HARDER, and uses a fresh reader so the shared
			// one is left untouched.
			Map<DecodeHintType, Object> hard = new EnumMap<DecodeHintType, Object>(hints);
			hard.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hard);
		} catch (Exception e) {
			// Any failure, an unreadable picture or no code found gives null, and the caller then
			// shows a toast.
			debug(TAG, "decodePicture failed: " + e);
			return null;
		}
	}
}
