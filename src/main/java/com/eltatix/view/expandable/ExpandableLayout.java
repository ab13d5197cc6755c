package com.eltatix.view.expandable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A section with a header and a content part below it that opens and closes with a height
 * animation. The header and content layouts come from the XML attributes el_headerLayout and
 * el_contentLayout (el_duration sets the animation length in ms), or else the first and second
 * XML child become header and content. The content starts closed; a tap on the header toggles it
 * unless a caller replaces the header's click listener.
 */
public class ExpandableLayout extends LinearLayout {

	/**
	 * Child 0 of this layout; the header part, filled from el_headerLayout or the first XML child.
	 */
	public final FrameLayout headerRelativeLayout;
	/**
	 * Child 1; its visibility is the open/closed state that the header click, setArrow and
	 * setImageView read.
	 */
	public final FrameLayout contentRelativeLayout;
	/** Set while the header's own toggle animates; callers that toggle themselves use it too. */
	public boolean isAnimationRunning = false;

	private int mDuration = 200;
	private ImageView mArrow;
	private ImageView[] mHeaderImages;

	public ExpandableLayout(Context context) {
		this(context, null);
	}

	public ExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerRelativeLayout = new FrameLayout(context);
		contentRelativeLayout = new FrameLayout(context);
		// Closed at start; the header click treats anything but VISIBLE as closed.
		contentRelativeLayout.setVisibility(GONE);
		addView(headerRelativeLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(contentRelativeLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if (attrs != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				String name = attrs.getAttributeName(i);
				if ("el_headerLayout".equals(name)) {
					inflater.inflate(attrs.getAttributeResourceValue(i, 0), headerRelativeLayout, true);
				} else if ("el_contentLayout".equals(name)) {
					inflater.inflate(attrs.getAttributeResourceValue(i, 0), contentRelativeLayout, true);
				} else if ("el_duration".equals(name)) {
					mDuration = attrs.getAttributeIntValue(i, mDuration);
				}
			}
		}
		headerRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during the lock are dropped, so an expand and a collapse never run on the
				// content at once.
				if (isAnimationRunning) {
					return;
				}
				if (contentRelativeLayout.getVisibility() == VISIBLE) {
					collapse(contentRelativeLayout);
					headerRelativeLayout.setSelected(false);
				} else {
					expand(contentRelativeLayout);
					headerRelativeLayout.setSelected(true);
				}
				isAnimationRunning = true;
				// The lock is released by a timer of the same length as the animation, not by the
				// animator's end.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						isAnimationRunning = false;
					}
				}, mDuration);
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// XML children beyond the two built-in parts: the first goes to the header, the second to
		// the content, when the attributes did not fill them.
		ViewGroup[] targets = { headerRelativeLayout, contentRelativeLayout };
		int target = 0;
		// The built-in parts are children 0 and 1, so XML children start at index 2. A part
		// already filled from an attribute is skipped. Children left over once both parts are
		// filled stay direct children.
		while (getChildCount() > 2 && target < targets.length) {
			if (targets[target].getChildCount() > 0) {
				target++;
				continue;
			}
			View child = getChildAt(2);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			removeViewAt(2);
			// Width is forced to MATCH_PARENT; only the child's own height is kept, and it is
			// WRAP_CONTENT when the child has no params.
			targets[target++].addView(child, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
		}
	}

	/** The arrow is shown selected while the content is open. */
	public void setArrow(ImageView arrow) {
		mArrow = arrow;
		updateHeaderViews(contentRelativeLayout.getVisibility() == VISIBLE);
	}

	/** These header images are shown only while the content is open. */
	public void setImageView(ImageView... images) {
		mHeaderImages = images;
		updateHeaderViews(contentRelativeLayout.getVisibility() == VISIBLE);
	}

	private void updateHeaderViews(boolean open) {
		if (mArrow != null) {
			mArrow.setSelected(open);
		}
		if (mHeaderImages != null) {
			for (ImageView image : mHeaderImages) {
				if (image != null) {
					image.setVisibility(open ? VISIBLE : GONE);
				}
			}
		}
	}

	/** Grows v from 0 to its full height. */
	public void expand(final View v) {
		// Measures at the inner width so wrapping text gives its real height, e.g. width 720 minus
		// padding 16 + 16 gives exactly 688. Before the first layout the width is 0, so the width
		// is left unspecified.
		int width = getWidth() > 0 ? getWidth() - getPaddingLeft() - getPaddingRight() : 0;
		v.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		final int target = v.getMeasuredHeight();
		// Height 0 before VISIBLE keeps the first frame from flashing at full height.
		v.getLayoutParams().height = 0;
		v.setVisibility(VISIBLE);
		updateHeaderViews(true);
		animateHeight(v, 0, target, false);
	}

	/** Shrinks v from its height to 0, then hides it. */
	public void collapse(final View v) {
		updateHeaderViews(false);
		// Starts from the height laid out now, so it also works on content that was resized after
		// opening.
		animateHeight(v, v.getHeight(), 0, true);
	}

	private void animateHeight(final View v, int from, int to, final boolean hideAtEnd) {
		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(mDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				v.requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (hideAtEnd) {
					v.setVisibility(GONE);
				}
				// Back to WRAP_CONTENT so later content changes resize normally; after a collapse,
				// GONE is set first so nothing shows.
				v.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				v.requestLayout();
			}
		});
		animator.start();
	}
}
