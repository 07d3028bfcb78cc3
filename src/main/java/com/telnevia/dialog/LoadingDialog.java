/*
 * Shows the loading_process_dialog_anim layout and runs the loading animation on its progress bar
 * each time the dialog starts.
 */
package com.telnevia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;

import com.telnevia.gimbal.R;

/**
 * A turning wheel shown while the gimbal carries out a command.
 */
public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.loading_process_dialog_anim);
	}

	/**
	 * The animation starts here, not in the constructor, so it restarts every time the dialog is
	 * shown again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		findViewById(R.id.loading_process_dialog_progressBar)
				.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading));
	}
}
