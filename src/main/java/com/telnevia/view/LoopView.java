package com.telnevia.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

/**
 * A wheel of text items; the one at the centre is the chosen one and drawn highlighted. A drag
 * turns the wheel, a fling carries it on, and when it comes to rest on an item the listener is
 * told that item's index. By default the wheel wraps round; setNotLoop stops it at both ends.
 */
public class LoopView extends View {
	private static final int VISIBLE = 7;	// items in sight, the chosen one in the middle

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayList<String> items = new ArrayList<String>();
	private LoopListener listener;
	private boolean loop = true;
	private float textSize;
	/** How far the wheel is turned, in items: the item at the centre is Math.round(offset). */
	private float offset;
	private float lastY;
	private long lastTime;
	/** Items per millisecond of the last move, for the fling. */
	private float velocity;
	private ValueAnimator settling;

	public LoopView(Context context) {
		super(context);
		paint.setTextAlign(Paint.Align.CENTER);
		setTextSize(16);
	}

	public void setNotLoop() {
		loop = false;
	}

	public void setListener(LoopListener listener) {
		this.listener = listener;
	}

	public void setArrayList(ArrayList<String> list) {
		items = list;
		requestLayout();
		invalidate();
	}

	public void setPosition(int position) {
		offset = position;
		invalidate();
	}

	/** Size in sp. */
	public void setTextSize(float size) {
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
		requestLayout();
		invalidate();
	}

	private float itemHeight() {
		return textSize * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.setTextSize(textSize * 1.2f);
		float widest = 0;
		for (String s : items) {
			widest = Math.max(widest, paint.measureText(s));
		}
		setMeasuredDimension(resolveSize((int) (widest + 4 * textSize), widthMeasureSpec),
				resolveSize((int) (itemHeight() * VISIBLE), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = items.size();
		if (n == 0) {
			return;
		}
		float h = itemHeight(), mid = getHeight() / 2f;
		int centre = Math.round(offset);
		paint.setColor(0xFFB0B0B0);
		canvas.drawLine(0, mid - h / 2, getWidth(), mid - h / 2, paint);
		canvas.drawLine(0, mid + h / 2, getWidth(), mid + h / 2, paint);
		for (int i = centre - VISIBLE / 2 - 1; i <= centre + VISIBLE / 2 + 1; i++) {
			if (!loop && (i < 0 || i >= n)) {
				continue;
			}
			boolean chosen = i == centre;
			paint.setTextSize(chosen ? textSize * 1.2f : textSize);
			paint.setFakeBoldText(chosen);
			paint.setColor(chosen ? 0xFF1A5FB4 : 0xFF8A8A8A);
			float baseline = mid + (i - offset) * h - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(items.get(Math.floorMod(i, n)), getWidth() / 2f, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		long time = event.getEventTime();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (settling != null) {
					settling.cancel();
				}
				velocity = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				float moved = (lastY - y) / itemHeight();	// a drag upwards brings later items in
				velocity = moved / Math.max(1, time - lastTime);
				turnTo(offset + moved);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// a finger held still before it lifts leaves no fling
				if (time - lastTime > 100) {
					velocity = 0;
				}
				settle(Math.round(offset + velocity * 300));
				break;
			default:
				break;
		}
		lastY = y;
		lastTime = time;
		return true;
	}

	private void turnTo(float to) {
		offset = loop ? to : Math.max(0, Math.min(items.size() - 1, to));
		invalidate();
	}

	/** Turns on to item target (or the end it passes, when not looping), then reports it. */
	private void settle(int target) {
		final int to = loop ? target : Math.max(0, Math.min(items.size() - 1, target));
		settling = ValueAnimator.ofFloat(offset, to);
		settling.setDuration(Math.min(1000, 100 + (long) (Math.abs(to - offset) * 40)));
		settling.setInterpolator(new DecelerateInterpolator());
		settling.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				turnTo((Float) animation.getAnimatedValue());
				if (animation.getAnimatedFraction() == 1f) {
					offset = Math.floorMod(to, items.size());
					if (listener != null) {
						listener.onItemSelect((int) offset);
					}
				}
			}
		});
		settling.start();
	}
}
