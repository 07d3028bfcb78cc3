/*
 * Drives LoopView with drags from TestSupport and with hand-made touch events. After each gesture
 * the main looper runs for two seconds so the settling animation ends and the listener reports.
 * The item height is taken from the measured height divided by the seven visible items, so drags
 * can be given in items.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telnevia.view.LoopView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(GimbalTestRunner.class)
public class LoopViewTest {
	private final List<Integer> reported = new ArrayList<Integer>();
	private float itemHeight;

	/** A wheel of "0".."9" on item position, as the setting screens make it. */
	private LoopView wheel(int position, boolean loop) {
		LoopView wheel = new LoopView(RuntimeEnvironment.getApplication());
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			list.add("" + i);
		}
		if (!loop) {
			wheel.setNotLoop();
		}
		wheel.setListener(reported::add);
		wheel.setArrayList(list);
		wheel.setPosition(position);
		wheel.setTextSize(24);
		wheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// onMeasure makes the height the item height times 7, cut to a whole pixel, so a seventh
		// of it is about one item.
		itemHeight = wheel.getMeasuredHeight() / 7f;
		return wheel;
	}

	/** Drags by items (positive: upwards, bringing later items to the centre), then lets it settle. */
	private void turn(LoopView wheel, float items) {
		// A positive item count moves the finger up, which is a negative change in y, hence the
		// minus sign.
		TestSupport.drag(wheel, -items * itemHeight);
		// Two seconds outlasts the longest settle, which is capped at 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void aDragSettlesOnTheItemUnderTheCentreAndReportsIt() {
		LoopView wheel = wheel(2, true);
		// From 2, a drag of 3.4 items lands near 5.4 and settles on 5; from there, -1.6 lands near
		// 3.4 and settles on 3.
		turn(wheel, 3.4f);
		assertEquals(List.of(5), reported);
		turn(wheel, -1.6f);
		assertEquals(List.of(5, 3), reported);
	}

	@Test
	public void theWheelWrapsRoundUnlessItIsNotLoopingThenItStopsAtTheEnds() {
		// From item 1, three items back is -2, which floorMod wraps to 8.
		turn(wheel(1, true), -3);
		assertEquals(List.of(8), reported);

		LoopView wheel = wheel(1, false);
		// Without looping, the same drag stops at item 0.
		turn(wheel, -3);
		// a fling upwards far past the last item
		long t = SystemClock.uptimeMillis();
		// One item per 10 ms gives a velocity of 0.1; the lift comes only 10 ms later, so the
		// velocity is kept and the target is 2 + 0.1 × 300 = 32, clamped to 9.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 20, 300 - itemHeight, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 20, 300 - 2 * itemHeight, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 20, 300 - 2 * itemHeight, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of(8, 0, 9), reported);
	}
}
