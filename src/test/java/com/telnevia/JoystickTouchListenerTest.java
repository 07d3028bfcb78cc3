/*
 * Moves a 40-pixel ImageView ball, laid out at 100..140, through a JoystickTouchListener with a
 * move range of 50, using hand-made touch events. Each callback is recorded as a string. The
 * checks cover clamping to the range, the ball's position during a drag, the angle, radius and
 * direction reported, and the return to centre on lift and on cancel.
 */
package com.telnevia;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.ImageView;

import com.telnevia.joystick.JoystickCallback;
import com.telnevia.joystick.JoystickTouchListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(GimbalTestRunner.class)
public class JoystickTouchListenerTest {
	private final List<String> calls = new ArrayList<String>();

	private void touch(JoystickTouchListener listener, ImageView ball, int action, float x, float y) {
		// The down and event times are 0 because only the action and position matter here; each
		// event is recycled after use since obtain takes it from a pool.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		listener.onTouch(ball, event);
		event.recycle();
	}

	@Test
	public void dragMovesBallAndGivesDirection() {
		ImageView ball = new ImageView(RuntimeEnvironment.getApplication());
		ball.layout(100, 100, 140, 140);
		JoystickTouchListener listener = new JoystickTouchListener(ball);
		listener.setMoveRange(50);
		listener.setJoystickCallback(new JoystickCallback() {
			public void onJoystickBackToCenter() {
				calls.add("center");
			}

			public void onJoystickStartMove() {
				calls.add("start");
			}

			public void onJoystickDirectionChange(int degrees, int radius) {
				calls.add(degrees + "/" + radius + "/" + listener.calcDirectionByDegrees(degrees, 30));
			}
		});

		// A touch down at the ball's centre, 120,120, sets the joystick's origin.
		touch(listener, ball, MotionEvent.ACTION_DOWN, 120, 120);
		// 80 px up: held at the range, straight up
		touch(listener, ball, MotionEvent.ACTION_MOVE, 120, 40);
		// The 80 px pull is clamped to 50, so the top moves from 100 to 50 while the left is
		// unchanged; this is reported as 90 degrees with radius 50.
		assertEquals(50, ball.getTop());
		assertEquals(100, ball.getLeft());
		// 30 px right and 30 px down
		touch(listener, ball, MotionEvent.ACTION_MOVE, 150, 150);
		// 30,30 lies inside the range, so the ball moves by exactly that amount; the radius is
		// √(30²+30²) ≈ 42.4, reported as 42, and the angle is 315 because y is measured upwards.
		assertEquals(130, ball.getLeft());
		assertEquals(130, ball.getTop());
		touch(listener, ball, MotionEvent.ACTION_UP, 150, 150);
		// On lift the ball returns to 100,100 (bottom 140) and center is reported.
		assertEquals(100, ball.getLeft());
		assertEquals(140, ball.getBottom());
		assertEquals(List.of("start", "90/50/" + JoystickTouchListener.DIRECTION_TOP,
				"315/42/" + JoystickTouchListener.DIRECTION_BOTTOM_RIGHT, "center"), calls);

		// a cancelled drag (a parent took the gesture) puts the ball back like a lift
		touch(listener, ball, MotionEvent.ACTION_DOWN, 120, 120);
		touch(listener, ball, MotionEvent.ACTION_MOVE, 150, 120);
		touch(listener, ball, MotionEvent.ACTION_CANCEL, 150, 120);
		assertEquals(100, ball.getLeft());
		assertEquals("center", calls.get(calls.size() - 1));
	}
}
