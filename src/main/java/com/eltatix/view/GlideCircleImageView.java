package com.eltatix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cropped to a circle. Whatever drawable is set (by Glide, a
 * resource or a bitmap) is first drawn as a normal ImageView would into an off-screen bitmap,
 * which is then painted through a circle. Without a scaleType in the layout it crops to fill.
 */
public class GlideCircleImageView extends ImageView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Bitmap mBuffer;
	private Canvas mBufferCanvas;

	public GlideCircleImageView(Context context) {
		this(context, null);
	}

	public GlideCircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GlideCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// This applies only when the layout sets no android:scaleType, so an explicit value in the
		// layout is kept.
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// With no picture or no size yet, the view draws normally. A bitmap cannot be created with
		// a zero size.
		if (getDrawable() == null || w <= 0 || h <= 0) {
			super.onDraw(canvas);
			return;
		}
		// The buffer and its shader are rebuilt only when the size changes. The shader reads the
		// buffer's live pixels, so later frames reuse it.
		if (mBuffer == null || mBuffer.getWidth() != w || mBuffer.getHeight() != h) {
			mBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mBufferCanvas = new Canvas(mBuffer);
			mPaint.setShader(new BitmapShader(mBuffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
		// Clears the last frame so transparent parts of the picture don't show old pixels.
		mBuffer.eraseColor(Color.TRANSPARENT);
		super.onDraw(mBufferCanvas);
		// The circle's diameter is the shorter side, centred. For example, 100x60 gives radius 30
		// at (50, 30). Buffer and view share coordinates.
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mPaint);
	}
}
