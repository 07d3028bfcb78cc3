package com.telnevia.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's surface under a SurfaceView (Robolectric's own holder locks no
 * Canvas). Use it with @Config(shadows = SurfaceHost.class); create(view, w, h) does what the
 * system does when the surface appears: a Canvas over a w x h bitmap, then the holder callbacks.
 */
@Implements(SurfaceView.class)
public class SurfaceHost extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static void create(SurfaceView view, int width, int height) {
		Holder h = ((SurfaceHost) Shadow.extract(view)).holder;
		h.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(h.callbacks)) {
			cb.surfaceCreated(h);
			cb.surfaceChanged(h, h.format, width, height);
		}
	}

	private static class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new ArrayList<Callback>();
		Bitmap bitmap;
		int format;

		public void addCallback(Callback cb) {
			callbacks.add(cb);
		}

		public void removeCallback(Callback cb) {
			callbacks.remove(cb);
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int f) {
			format = f;
		}

		public void setKeepScreenOn(boolean on) {
		}

		public Canvas lockCanvas() {
			return bitmap == null ? null : new Canvas(bitmap);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas) {
		}

		public Rect getSurfaceFrame() {
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	}
}
