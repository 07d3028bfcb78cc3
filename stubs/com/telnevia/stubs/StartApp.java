/*
 * Starts MainActivity under Robolectric, has two FakeGimbal objects advertise, opens the first
 * one's panel, backs out and hands its result code to MainActivity, printing each screen; print
 * walks visible views recursively, naming app views by resource entry and expanding list rows
 * through the adapter.
 */
package com.telnevia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevia.GimbalTestRunner;
import com.telnevia.TestSupport;
import com.telnevia.activitys.MainActivity;
import com.telnevia.activitys.RemoteControlPanelActivity;
import com.telnevia.gimbal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the host's part of running the app. Robolectric launches MainActivity with two
 * stand-in gimbals in range, opens the panel of the first, goes back, and prints what each screen
 * shows. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(GimbalTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity main = TestSupport.startMain();
		FakeGimbal g5 = new FakeGimbal("G5", "00:11:22:33:44:55");
		FakeGimbal mg = new FakeGimbal("MG_V2", "00:11:22:33:44:66");
		g5.advertise(-52);
		mg.advertise(-71);
		show(main);

		ActivityController<RemoteControlPanelActivity> panel = TestSupport.openPanel(main, g5);
		g5.voltage = 38;
		TestSupport.pass(2500);
		show(panel.get());

		panel.get().onBackPressed();
		panel.pause().stop().destroy();
		shadowOf(main).receiveResult(panel.get().getIntent(), shadowOf(panel.get()).getResultCode(), null);
		g5.inRange = true;
		g5.advertise(-50);
		mg.advertise(-70);
		show(main);
		TestSupport.finishAll();
	}

	private static void show(Activity activity) {
		System.out.println("==== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), activity);
	}

	private static void print(View view, Activity activity) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? activity.getResources().getResourceEntryName(view.getId()) : null;
		if (view instanceof TextView) {
			System.out.println(id + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView && id != null) {
			Drawable d = ((ImageView) view).getDrawable();
			int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
			System.out.println(id + ": " + (res > 0 ? activity.getResources().getResourceEntryName(res) : "-"));
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			System.out.println(id + ": " + list.getCount() + " item(s)");
			for (int i = 0; i < list.getCount(); i++) {
				print(list.getAdapter().getView(i, null, list), activity);
			}
			return;
		} else if (id != null && !(view instanceof ViewGroup)) {
			System.out.println(id + " (" + view.getClass().getSimpleName() + ")");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), activity);
			}
		}
	}
}
