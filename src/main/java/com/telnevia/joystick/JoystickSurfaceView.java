/*
 * Draws an on-screen joystick onto a transparent SurfaceView that sits above the window, and
 * reports drags to a listener. Once the surface exists, initJoysitck sizes a square background to
 * the canvas height and a smaller centred button, derives the drag radius from their gap, and only
 * then installs itself as the touch listener; initDraw then paints the resting state. onTouch
 * starts a drag only when the press lands on the button, clamps each move to that radius, redraws
 * the button offset over a background picked from eight direction sectors, and sends an angle and
 * distance to the callback. Release or cancel repaints the resting state and reports a return to
 * centre.
 */
package com.telnevia.joystick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.telnevia.gimbal.R;

/**
 * 全局摇杆界面
 * 
 */
public class JoystickSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, View.OnTouchListener {

	private static final String TAG = "JoystickSurfaceView";

	/**
	 * Direction codes are bit flags: top 1, right 2, bottom 4, left 8, and each diagonal is the
	 * sum of its two sides, e.g. top-left 9 = 1 + 8.
	 */
	public static final int DIRECTION_LEFT = 8;
	public static final int DIRECTION_TOP = 1;
	public static final int DIRECTION_RIGHT = 2;
	public static final int DIRECTION_BOTTOM = 4;
	public static final int DIRECTION_TOP_LEFT = 9;
	public static final int DIRECTION_TOP_RIGHT = 3;
	public static final int DIRECTION_BOTTOM_LEFT = 12;
	public static final int DIRECTION_BOTTOM_RIGHT = 6;

	private Context mContext = null;
	private SurfaceHolder mSurfaceHolder = null;

	/**
	 * Typed as the interface nested at the end of this class, not the package-level
	 * JoystickCallback of the same name; while null, touches are still handled but nobody is
	 * notified.
	 */
	private JoystickSurfaceView.JoystickCallback mCallback = null;

	private static final int JOYSTICK_MODE_NONE = 0;
	private static final int JOYSTICK_MODE_DRAG = 1;

	/**
	 * Set to JOYSTICK_MODE_DRAG only while the current gesture began on the button; ACTION_MOVE
	 * ignores every other gesture.
	 */
	private int mode;// 用于标记模式
	/**
	 * Touch-down point in view coordinates; move offsets are measured from here, not from the
	 * button centre.
	 */
	private PointF startPoint;// 触摸屏幕时x，y坐标点

	private int canvasWidth = 0;
	private int canvasHeight = 0;
	private Bitmap joystickBgBitmap = null;// 摇杆背景Bitmap

	/**
	 * Directional backgrounds are decoded and scaled on first use in reDrawJoystickBtn, then
	 * reused for every later frame.
	 */
	private Bitmap joystickBgBitmapTop = null;
	private Bitmap joystickBgBitmapRight = null;
	private Bitmap joystickBgBitmapBottom = null;
	private Bitmap joystickBgBitmapLeft = null;
	private Bitmap joystickBgBitmapTopLeft = null;
	private Bitmap joystickBgBitmapTopRight = null;
	private Bitmap joystickBgBitmapBottomRight = null;
	private Bitmap joystickBgBitmapBottomLeft = null;

	private Bitmap joystickBtnBitmap = null;// 摇杆中心按钮Bitmap
	/**
	 * Stays -1 until initJoysitck runs; afterwards it is the gap between the left edges of the
	 * background and the button.
	 */
	private int radius = -1;// 摇杆背景的半径，决定移动中心按钮的位移范围
	private Rect joystickBtnRect = null;// 摇杆中心按钮的矩形布局
	private Rect joystickBgRect = null;// 摇杆背景的矩形布局
	/**
	 * Read only when the button bitmap is first built; a value outside 0 to 1 makes the button as
	 * wide as the background.
	 */
	private float joystickBtnScaleFactor = 0.4f;// 摇杆中心按钮的缩放率（相对摇杆背景）

	public JoystickSurfaceView(Context context) {
		super(context);
		mContext = context;
		mSurfaceHolder = this.getHolder();
		// Every constructor registers for surface callbacks and makes the surface translucent and
		// on top, so cleared pixels show what lies beneath.
		mSurfaceHolder.addCallback(this);
		setZOrderOnTop(true);
		mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
	}

	public JoystickSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mSurfaceHolder = this.getHolder();
		mSurfaceHolder.addCallback(this);
		setZOrderOnTop(true);
		mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
	}

	public JoystickSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mSurfaceHolder = this.getHolder();
		mSurfaceHolder.addCallback(this);
		setZOrderOnTop(true);
		mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");
		// Sizing must come before the first draw, since initDraw reads the rects and bitmaps built
		// here.
		initJoysitck();
		initDraw();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, "surfaceChanged");
		// Only repaints; the rects and bitmaps keep the sizes from the first creation even if
		// width and height change.
		initDraw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
	}

	/**
	 * 设置摇杆的操纵回调接口
	 * 
	 * @param cb
	 */
	public void setCallback(JoystickSurfaceView.JoystickCallback cb) {
		this.mCallback = cb;
	}

	/**
	 * 返回摇杆的操纵回调接口
	 * 
	 * @return
	 */
	public JoystickSurfaceView.JoystickCallback getCallback() {
		return this.mCallback;
	}

	/**
	 * 获取摇杆中心点背景移动的最大半径范围
	 * 
	 * @return
	 */
	public int getTotalRadius() {
		// Maximum button offset in pixels; -1 before the surface has been created.
		return this.radius;
	}

	/**
	 * 设置摇杆中心点缩放比例
	 * 
	 * @param scale
	 */
	public void setJoystickBtnScale(float scale) {
		// Takes effect only if called before the surface is first created, because the button
		// bitmap is built once.
		joystickBtnScaleFactor = scale;
	}

	/**
	 * 获取摇杆中心点缩放比例
	 * 
	 * @return
	 */
	public float getJoystickBtnScale() {
		return joystickBtnScaleFactor;
	}

	/**
	 * 初始化绘制摇杆背景圆，摇杆中心按钮（在正方形中布局居中）
	 */
	private void initJoysitck() {
		// The canvas is locked here only to read the surface size; nothing is drawn before it is
		// posted.
		Canvas canvas = mSurfaceHolder.lockCanvas();

		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();

		int w;
		int h;
		int left;
		int top;

		if (joystickBgBitmap == null) {
			Bitmap tmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.joystick_bg_null);
			// The background is a square as tall as the canvas, centred horizontally; e.g. on an
			// 800x400 canvas it is 400x400 at left 200.
			w = h = canvasHeight;
			left = (canvasWidth - w) / 2;
			top = (canvasHeight - h) / 2;
			joystickBgRect = new Rect(left, top, left + w, top + h);
			joystickBgBitmap = Bitmap.createScaledBitmap(tmp, w, h, false);
			tmp.recycle();
		}

		if (joystickBtnBitmap == null) {
			Bitmap tmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.joystick_touch);
			// The button is centred on the canvas and sized to scale times the background width;
			// with scale 0.4 in the example it is 160 px at left 320.
			if (!(joystickBtnScaleFactor >= 0f && joystickBtnScaleFactor <= 1f)) {
				w = h = joystickBgRect.width();
			} else {
				w = h = (int) (joystickBgRect.width() * joystickBtnScaleFactor);
			}
			left = (canvasWidth - w) / 2;
			top = (canvasHeight - h) / 2;
			joystickBtnRect = new Rect(left, top, left + w, top + h);
			joystickBtnBitmap = Bitmap.createScaledBitmap(tmp, w, h, false);
			tmp.recycle();
		}

		mSurfaceHolder.unlockCanvasAndPost(canvas);

		// Half the size difference, here 320 - 200 = 120, so a button offset by up to radius stays
		// inside the background.
		radius = Math.abs(joystickBgRect.left - joystickBtnRect.left);

		// Touches are handled only from here on, once the rects that onTouch reads exist.
		setOnTouchListener(this);

	}

	/**
	 * 绘制摇杆
	 */
	private void initDraw() {
		Canvas canvas = mSurfaceHolder.lockCanvas();
		Paint paint = new Paint();
		Paint paint1 = new Paint();
		paint1.setAntiAlias(true);
		// 清屏
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// CLEAR sets every pixel to transparent, so the previous frame leaves no trace on the
		// translucent surface.
		canvas.drawPaint(paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		paint.setAntiAlias(true);// 设置是否启用抗锯齿
		// Both bitmaps are drawn with the anti-aliased paint1 at their resting rects.
		canvas.drawBitmap(joystickBgBitmap, joystickBgRect.left,
				joystickBgRect.top, paint1);
		canvas.drawBitmap(joystickBtnBitmap, joystickBtnRect.left,
				joystickBtnRect.top, paint1);
		mSurfaceHolder.unlockCanvasAndPost(canvas);
	}

	/**
	 * 改变摇杆中心点的位置
	 * 
	 * @param dx
	 *            x轴位移
	 * @param dy
	 *            y轴位移
	 */
	private void reDrawJoystickBtn(float dx, float dy) {
		Canvas canvas = mSurfaceHolder.lockCanvas();
		Paint paint = new Paint();
		Paint paint1 = new Paint();
		paint1.setAntiAlias(true);
		// 清屏
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		paint.setAntiAlias(true);// 设置是否启用抗锯齿

		Bitmap tmp = null;
		int degrees = calcDegreeByDxDy(dx, dy);
		// Sectors use a 30 degree threshold, so e.g. a push at 45 degrees selects the top-right
		// background.
		int direction = calcDirectionByDegrees(degrees, 30);
		// Each case decodes its drawable once, scales it to the background rect, recycles the
		// unscaled copy and caches the result in its field.
		switch (direction) {
		case DIRECTION_TOP:
			if (joystickBgBitmapTop == null) {
				Bitmap tmp1 = BitmapFactory.decodeResource(getResources(),
						R.drawable.joystick_bg_top);
				tmp = Bitmap.createScaledBitmap(tmp1, joystickBgRect.width(),
						joystickBgRect.height(), false);
				tmp1.recycle();
				joystickBgBitmapTop = tmp;
			} else {
				tmp = joystickBgBitmapTop;
			}
			break;
		case DIRECTION_BOTTOM:
			if (joystickBgBitmapBottom == null) {
				Bitmap tmp1 = BitmapFactory.decodeResource(getResources(),
						R.drawable.joystick_bg_bottom);
				tmp = Bitmap.createScaledBitmap(tmp1, joystickBgRect.width(),
						joystickBgRect.height(), false);
				tmp1.recycle();
				joystickBgBitmapBottom = tmp;
			} else {
				tmp = joystickBgBitmapBottom;
			}
			break;
		case DIRECTION_LEFT:
			if (joystickBgBitmapLeft == null) {
				Bitmap tmp1 = BitmapFactory.decodeResource(getResources(),
						R.drawable.joystick_bg_left);
				tmp = Bitmap.createScaledBitmap(tmp1, joystickBgRect.width(),
						joystickBgRect.height(), false);
				tmp1.recycle();
				joystickBgBitmapLeft = tmp;
			} else {
				tmp = joystickBgBitmapLeft;
			}
			break;
		case DIRECTION_RIGHT:
			if (joystickBgBitmapRight == null) {
				Bitmap tmp1 = BitmapFactory.decodeResource(getResources(),
						R.drawable.joystick_bg_right);
				tmp = Bitmap.createScaledBitmap(tmp1, joystickBgRect.width(),
						joystickBgRect.height(), false);
				tmp1.recycle();
				joystickBgBitmapRight = tmp;
			} else {
				tmp = joystickBgBitmapRight;
			}
			break;
		case DIRECTION_TOP_LEFT:
			if (joystickBgBitmapTopLeft == null) {
				Bitmap tmp1 = BitmapFactory.decodeResource(getResources(),
						R.drawable.joystick_bg_tl);
				tmp = Bitmap.createScaledBitmap(tmp1, joystickBgRect.width(),
						joystickBgRect.height(), false);
				tmp1.recycle();
				joystickBgBitmapTopLeft = tmp;
			} else {
				tmp = joystickBgBitmapTopLeft;
			}
			break;
		case DIRECTION_TOP_RIGHT:
			if (joystickBgBitmapTopRight == null) {
				Bitmap tmp1 = BitmapFactory.decodeResource(getResources(),
						R.drawable.joystick_bg_tr);
				tmp = Bitmap.createScaledBitmap(tmp1, joystickBgRect.width(),
						joystickBgRect.height(), false);
				tmp1.recycle();
				joystickBgBitmapTopRight = tmp;
			} else {
				tmp = joystickBgBitmapTopRight;
			}
			break;
		case DIRECTION_BOTTOM_LEFT:
			if (joystickBgBitmapBottomLeft == null) {
				Bitmap tmp1 = BitmapFactory.decodeResource(getResources(),
						R.drawable.joystick_bg_bl);
				tmp = Bitmap.createScaledBitmap(tmp1, joystickBgRect.width(),
						joystickBgRect.height(), false);
				tmp1.recycle();
				joystickBgBitmapBottomLeft = tmp;
			} else {
				tmp = joystickBgBitmapBottomLeft;
			}
			break;
		case DIRECTION_BOTTOM_RIGHT:
			if (joystickBgBitmapBottomRight == null) {
				Bitmap tmp1 = BitmapFactory.decodeResource(getResources(),
						R.drawable.joystick_bg_br);
				tmp = Bitmap.createScaledBitmap(tmp1, joystickBgRect.width(),
						joystickBgRect.height(), false);
				tmp1.recycle();
				joystickBgBitmapBottomRight = tmp;
			} else {
				tmp = joystickBgBitmapBottomRight;
			}
			break;
		}
		int left = joystickBgRect.left;
		int top = joystickBgRect.top;
		canvas.drawBitmap(tmp, left, top, paint1);

		// The button is drawn at its resting rect, shifted by the offset that onTouch has already
		// clamped.
		left = (int) (joystickBtnRect.left + dx);
		top = (int) (joystickBtnRect.top + dy);
		canvas.drawBitmap(joystickBtnBitmap, left, top, paint1);
		mSurfaceHolder.unlockCanvasAndPost(canvas);
	}

	/**
	 * 重写的触摸的监听方法
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking keeps pointer-index bits in the action value from breaking the match.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// 手指压下屏幕时，mode标记为可触摸，记录当前触点的坐标
			startPoint = new PointF(event.getX(), event.getY());
			Log.i(TAG, "joystickBtnRect: " + joystickBtnRect.flattenToString());
			Log.i(TAG, "event action down position: " + startPoint.x + ", "
					+ startPoint.y);
			// A press off the button leaves mode NONE but still consumes the event, so later moves
			// in this gesture arrive and are ignored.
			if (joystickBtnRect == null
					|| !joystickBtnRect.contains((int) startPoint.x,
							(int) startPoint.y)) {
				// 此次Action非触摸到了摇杆的中心按钮
				mode = JOYSTICK_MODE_NONE;
				return true;
			}
			mode = JOYSTICK_MODE_DRAG;
			if (mCallback != null) {
				mCallback.onJoystickStartMove();
			}
			break;

		// 手指在屏幕上移动，改变摇杆中心点的位置，以及方向箭头状态
		case MotionEvent.ACTION_MOVE:
			// 根据手指移动的坐标，更新摇杆的圆形背景色
			if (mode == JOYSTICK_MODE_DRAG) {
				// 此时为可拖动状态
				float distX = event.getX() - startPoint.x;
				float distY = event.getY() - startPoint.y;
				double offsetLength = Math.sqrt((Math.pow(distX, 2) + Math
						.pow(distY, 2)));
				Log.i(TAG, "radius:" + radius + " offsetLength: "
						+ offsetLength + " joystickBg: "
						+ joystickBgRect.flattenToString());
				// Beyond radius, the offset is pulled back onto the circle in the same direction,
				// and the reported length becomes radius.
				if (offsetLength > radius) {
					offsetLength = radius;
					double[] newDxDy = calcNewDxDy(distX, distY);
					distX = (float) newDxDy[0];
					distY = (float) newDxDy[1];
				}
				// Degrees are computed from the clamped offset, so the redraw and the callback
				// agree.
				reDrawJoystickBtn(distX, distY);
				int degrees = calcDegreeByDxDy(distX, distY);
				Log.i(TAG, "joystick direcion change, degrees: " + degrees);
				if (mCallback != null) {
					mCallback.onJoystickDirectionChange(degrees,
							(int) offsetLength);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// 手指离开屏幕时将临时值还原
			mode = JOYSTICK_MODE_NONE;
			// Up or cancel repaints the resting layout and reports back-to-centre for every
			// gesture, including ones that never started a drag.
			initDraw();
			// 手指抬起时，摇杆回到原来的位置
			if (mCallback != null) {
				mCallback.onJoystickBackToCenter();
			}
			break;
		}

		return true;
	}

	/**
	 * 当超出摇杆背景圆的范围时，得到新的中心按钮圆心的dx和dy坐标
	 * 
	 * @param dx
	 *            手指触点x轴距离上一次静止中心的位移
	 * @param dy
	 *            手指触点y轴距离上一次静止中心的位移
	 * @return
	 */
	private double[] calcNewDxDy(float dx, float dy) {
		// Keeps the push angle and sets the length to radius; e.g. dx 300, dy 400 and radius 120
		// give (72, 96).
		double theta = Math.atan2(dy, dx);
		double[] result = { radius * Math.cos(theta), radius * Math.sin(theta) };
		return result;
	}

	/**
	 * 根据圆心的dx和dy坐标，获取摇杆推动的角度
	 * 
	 * @param dx
	 * @param dy
	 * @return
	 */
	private int calcDegreeByDxDy(float dx, float dy) {
		// Screen y grows downward, so dy is negated to make angles rise counterclockwise from the
		// right; adding 360 and taking the modulo maps the result to 0..359, e.g. dx 0, dy -10
		// gives 90.
		int degree = (int) (Math.toDegrees(Math.atan2(-dy, dx)) + 360)
				% 360;
		// Logs the raw screen-space angle, without the negation, for comparison.
		Log.i("Joystick calcDegreeByDxDy", "origin degrees: "
				+ (int) Math.toDegrees(Math.atan2(dy, dx)));
		return degree;
	}

	/**
	 * Maps an angle to one of eight sectors bounded by threshold on either side of each axis; with
	 * threshold 30, 0..30 and 331..360 give right, 31..60 top-right, 61..120 top, and so on. Only
	 * angles above 360 give 0.
	 */
	public int calcDirectionByDegrees(int degrees, int thresholdDegrees) {
		int direction = DIRECTION_RIGHT;
		// 右
		if (degrees > thresholdDegrees) {
			/**
			 * 右上
			 */
			if (degrees <= (90 - thresholdDegrees)) {
				direction = DIRECTION_TOP_RIGHT;
			}
			/**
			 * 上
			 */
			else if (degrees <= (90 + thresholdDegrees)) {
				direction = DIRECTION_TOP;
			}
			/**
			 * 左上
			 */
			else if (degrees <= (180 - thresholdDegrees)) {
				direction = DIRECTION_TOP_LEFT;
			}
			/**
			 * 左
			 */
			else if (degrees <= (180 + thresholdDegrees)) {
				direction = DIRECTION_LEFT;
			}
			/**
			 * 左下
			 */
			else if (degrees <= (270 - thresholdDegrees)) {
				direction = DIRECTION_BOTTOM_LEFT;
			}
			/**
			 * 下
			 */
			else if (degrees <= (270 + thresholdDegrees)) {
				direction = DIRECTION_BOTTOM;
			}
			/**
			 * 右下
			 */
			else if (degrees <= (360 - thresholdDegrees)) {
				direction = DIRECTION_BOTTOM_RIGHT;
			}
			/**
			 * 无方向
			 */
			else if (degrees > 360) {
				direction = 0;
			}
		}
		return direction;
	}

	/**
	 * 摇杆的监听回调接口
	 */
	public interface JoystickCallback {
		/**
		 * 摇杆回到中心位置的回调方法
		 * 
		 */
		public void onJoystickBackToCenter();

		/**
		 * 摇杆开始移动的回调方法
		 * 
		 */
		public void onJoystickStartMove();

		/**
		 * 摇杆方向改变的回调方法
		 * 
		 * @param degrees
		 *            角度值
		 * @param radius
		 *            摇杆关于圆心的距离
		 */
		public void onJoystickDirectionChange(int degrees, int radius);
	}
}
