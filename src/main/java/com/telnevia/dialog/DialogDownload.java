/*
 * A download progress dialog with a progress bar and a close icon. Other code sends progress
 * updates as messages to the handler from getHandler. Each update carries an int under the key
 * "pg", and the bar is set on the handler's thread. A tap on the close icon is passed to the
 * registered OnDownloadClickListener. Both onCreate and init inflate the layout, centre the window
 * and set its width to 90% of the screen. Only init stores the display metrics that setFactHeight
 * reads.
 */
package com.telnevia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telnevia.gimbal.R;

public class DialogDownload extends Dialog {
	
	private Context context;
	/**
	 * Stays null until init runs, and setFactHeight reads heightPixels from it, so init must come
	 * first.
	 */
	private DisplayMetrics dm=null;
	/**
	 * Screen height in pixels minus the navigation bar height; only setFactHeight writes it.
	 */
	private int factHeight=0;
	private OnDownloadClickListener dailogClickListener;
	private ProgressBar progressbar_download=null;
	private ImageView iv_download_close=null;
	/**
	 * The Message.what value that the handler treats as a progress update; any other value is
	 * ignored.
	 */
	private final int CMD_DOWNLOAD_PROGRESS=1;
	public interface OnDownloadClickListener {
		public void doClose();
	}

	/**
	 * Built as a field, so it binds to the Looper of the thread that constructs the dialog. A
	 * message with what = 1 and "pg" = 40 sets the bar to 40. If "pg" is absent, getInt returns 0.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_DOWNLOAD_PROGRESS:
				Bundle bundle = msg.getData();
				int pg=bundle.getInt("pg");
				// progressbar_download is only assigned in onCreate or init, so a progress message
				// must not arrive before one of them has run.
				setProgress(pg);
				break;

			default:
				break;
			}
		}
	};
	
	public DialogDownload(Context context) {
		super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);
		setContentView(view);
		// The transparent background leaves only the inflated layout visible, not the theme's
		// dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
		getWindow().setGravity(Gravity.CENTER);
		progressbar_download=(ProgressBar) view.findViewById(R.id.progressbar_download);
		iv_download_close=(ImageView) view.findViewById(R.id.iv_download_close);
		iv_download_close.setOnClickListener(new clickListener());
		WindowManager.LayoutParams lp= getWindow().getAttributes();
		Display d = getWindow().getWindowManager().getDefaultDisplay();
		// The display width is scaled by 0.9 and truncated, so 1080 px gives 972. The height keeps
		// the theme's value.
		lp.width=(int)(d.getWidth()*0.9);
		getWindow().setAttributes(lp);
	}

	public void init() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);
		setContentView(view);
		progressbar_download=(ProgressBar) view.findViewById(R.id.progressbar_download);
		iv_download_close=(ImageView) view.findViewById(R.id.iv_download_close);
		iv_download_close.setOnClickListener(new clickListener());
		Window dialogWindow = getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Same setup as onCreate, but the width comes from the resource display metrics, which are
		// kept in dm for setFactHeight.
		dm=context.getResources().getDisplayMetrics();
		lp.width = (int) (dm.widthPixels * 0.9); 
		dialogWindow.setAttributes(lp);
	}
	
	/**
	 * getIdentifier returns 0 when the resource does not exist. If the flag or the dimension is
	 * missing, or the flag is false, usedHeight stays 0 and factHeight is the full screen height.
	 */
	private void setFactHeight() {
		int usedHeight=0;
		Resources resources = context.getResources();
		int rid = resources.getIdentifier("config_showNavigationBar", "bool","android");
		if (rid > 0) {
			boolean showNavigationBar = resources.getBoolean(rid);
			if (showNavigationBar) {
				int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
				if (resourceId > 0) {
					usedHeight =resources.getDimensionPixelSize(resourceId);
				} 
			}
		}
		factHeight=dm.heightPixels-usedHeight;
	}

	/**
	 * Only one listener is held: a later call replaces the earlier one, and null turns close
	 * handling off.
	 */
	public void addDailogClicklistener(OnDownloadClickListener listener){
		this.dailogClickListener = listener;
	}
	
	private class clickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.iv_download_close:
				// The dialog is not dismissed here. Closing is left entirely to the listener.
				if (dailogClickListener != null) {
					dailogClickListener.doClose();
				}
				break;
			}
		}
	}
	
	private void setProgress(int pg){
		progressbar_download.setProgress(pg);
	}
	
	/**
	 * Senders post progress messages here, and they are handled on the handler's own thread.
	 */
	public Handler getHandler(){
		return uiHandler;
	}
}
