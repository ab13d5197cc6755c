package com.eltatix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures: loading them into views, tiled backgrounds, and screenshots of views.
 */
public class ImageUtil {

	private static final String TAG = "Wheel365--Ledi--" + ImageUtil.class.getSimpleName();

	/** The last view taken by screenShot, for saveBitmapToSDCard. */
	private static Bitmap mScreenShot;

	public static void setBackground(Context context, View view, int resId) {
		setBackground(context.getResources(), view, resId);
	}

	public static void setBackground(Resources res, View view, int resId) {
		view.setBackgroundDrawable(res.getDrawable(resId));
	}

	/** Loads the picture at url, showing defaultRes until then or when there is none, framed by borderRes (0 for none). */
	public static void setImageUrlAndBorder(ImageView view, String url, int defaultRes, int borderRes) {
		// A borderRes of 0 or below leaves the current background as it is.
		if (borderRes > 0) {
			view.setBackgroundResource(borderRes);
		}
		if (TextUtils.isEmpty(url)) {
			view.setImageResource(defaultRes);
		} else {
			Glide.with(view.getContext()).load(url).placeholder(defaultRes).error(defaultRes).into(view);
		}
	}

	public static void setImageView(ImageView view, String url) {
		// An empty url leaves whatever image the view already shows, unlike setImageUrlAndBorder.
		if (!TextUtils.isEmpty(url)) {
			Glide.with(view.getContext()).load(url).into(view);
		}
	}

	public static void setNetworkImageViewUrl(Context context, NetworkImageView view, String url) {
		view.setImageUrl(url, VolleyUtil.getImageLoader(context));
	}

	/** Lets go of the drawables of a view and its children. */
	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			// Clearing the callback drops the drawable's reference to the view. Only backgrounds
			// are cleared, not ImageView contents.
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
		}
	}

	/** The picture at path, scaled down to about width by height. */
	public static Bitmap getBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Keeps the largest power of two that leaves both sides at least width by height. For
		// 4000x3000 into 1000x1000: sample 2 gives 2000x1500; sample 4 would give a 750 height, so
		// 2 is kept.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		// Fresh options, so this decode loads pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The picture repeated over the whole view. */
	public static Drawable getTileDrawable(Context context, int resId) {
		BitmapDrawable d = new BitmapDrawable(context.getResources(),
				BitmapFactory.decodeResource(context.getResources(), resId));
		d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return d;
	}

	/** A horizontal strip: the left piece, the middle piece repeated over length pixels, the right piece. */
	public static Drawable getMixTileXDrawable(Context context, int middle, int left, int right, int length) {
		return mixTiles(context, middle, left, right, length, true);
	}

	/** A vertical strip: the top piece, the middle piece repeated over length pixels, the bottom piece. */
	public static Drawable getMixTileYDrawable(Context context, int middle, int top, int bottom, int length) {
		return mixTiles(context, middle, top, bottom, length, false);
	}

	private static Drawable mixTiles(Context context, int middleRes, int startRes, int endRes, int length,
			boolean horizontal) {
		Drawable start = context.getResources().getDrawable(startRes);
		Drawable middle = context.getResources().getDrawable(middleRes);
		Drawable end = context.getResources().getDrawable(endRes);
		int startLen = size(start, horizontal);
		int endLen = size(end, horizontal);
		// At least 1, so the tiling loop always advances.
		int middleLen = Math.max(1, size(middle, horizontal));
		int across = Math.max(1, Math.max(size(middle, !horizontal), Math.max(size(start, !horizontal),
				size(end, !horizontal))));
		// A negative length adds nothing, and the tiling loop below doesn't run.
		int total = startLen + Math.max(0, length) + endLen;
		Bitmap bitmap = Bitmap.createBitmap(horizontal ? total : across, horizontal ? across : total,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		place(canvas, start, 0, startLen, across, horizontal);
		for (int pos = startLen; pos < startLen + length; pos += middleLen) {
			// The last piece is fitted into what is left: length 10 with a 4-pixel piece draws 4,
			// 4 and 2.
			place(canvas, middle, pos, Math.min(middleLen, startLen + length - pos), across, horizontal);
		}
		place(canvas, end, startLen + length, endLen, across, horizontal);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	private static int size(Drawable d, boolean horizontal) {
		int size = horizontal ? d.getIntrinsicWidth() : d.getIntrinsicHeight();
		// Drawables with no intrinsic size, such as plain colors, count as 1 pixel.
		return size > 0 ? size : 1;
	}

	private static void place(Canvas canvas, Drawable d, int pos, int len, int across, boolean horizontal) {
		if (horizontal) {
			d.setBounds(pos, 0, pos + len, across);
		} else {
			d.setBounds(0, pos, across, pos + len);
		}
		d.draw(canvas);
	}

	/** Takes a picture of the view as it is drawn now. */
	public static void screenShot(View view) {
		// A view not yet laid out has size 0, which createBitmap rejects, so at least 1x1 is used.
		int width = Math.max(1, view.getWidth());
		int height = Math.max(1, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		mScreenShot = bitmap;
	}

	/** Writes the last screenshot to the file as PNG; false when there is none or it can't be written. */
	public static boolean saveBitmapToSDCard(String fileName) {
		if (mScreenShot == null) {
			return false;
		}
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			// PNG is lossless; the quality of 100 has no effect.
			mScreenShot.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return true;
		} catch (IOException e) {
			CommonUtil.debug(TAG, "saveBitmapToSDCard " + e);
			return false;
		}
	}
}
