/*
 * Drags an ImageView with the finger like a joystick knob, re-laying it out relative to where it
 * stood at touch-down. ACTION_DOWN records the view's corners and the raw screen touch point, then
 * notifies the callback. Each move offsets the view by the finger's travel, clamped to the range
 * set through setMoveRange, and reports an angle and length. Up or cancel puts the view back at
 * the recorded corners and reports a return to centre.
 */
package com.telnevia.joystick;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 摇杆控制View的触屏监听器
 * 
 */
public class JoystickTouchListener implements View.OnTouchListener {
	public static final int DIRECTION_LEFT = 8;
	public static final int DIRECTION_TOP = 1;
	public static final int DIRECTION_RIGHT = 2;
	public static final int DIRECTION_BOTTOM = 4;
	public static final int DIRECTION_TOP_LEFT = 9;
	public static final int DIRECTION_TOP_RIGHT = 3;
	public static final int DIRECTION_BOTTOM_LEFT = 12;
	public static final int DIRECTION_BOTTOM_RIGHT = 6;

	private static final int MODE_DRAG = 1;

	private PointF startPoint;// 触摸屏幕时x，y坐标点
	private Point initLeftTopPoint;// 摇杆控制球的左上角初始位置
	private Point initRightBottomPoint;// 摇杆控制球的右下角初始位置
	/**
	 * Starts at -1, which any distance exceeds, so every move is clamped until setMoveRange sets a
	 * positive radius.
	 */
	private float range = -1;// 摇杆控制球可移动的x,y像素范围因子
	private int mode = 0;// 用于标记模式
	private ImageView joystick;//全局摇杆键
	
	//摇杆控制回调接口
	private JoystickCallback mCallback = null;

	public JoystickTouchListener(ImageView joystick) {
		this.joystick = joystick;
	}
	
	/**
	 * 初始化摇杆控制球的各个角点坐标
	 */
	private void initJoystickCornerPoint() {
		// Captured at each touch-down, so the rest position is wherever layout last placed the
		// view.
		initLeftTopPoint = new Point(joystick.getLeft(), joystick.getTop());
		initRightBottomPoint = new Point(joystick.getRight(), joystick.getBottom());
		
	}
	
	/**
	 * 设置摇杆控制的接口回调响应
	 * @param cb
	 */
	public void setJoystickCallback(JoystickCallback cb){
		this.mCallback = cb;
	}
	
	/**
	 * 设置摇杆控制球可移动的x,y像素范围因子(用户设置)
	 * @param range 像素范围因子
	 */
	public void setMoveRange(float range){
		this.range = range;
	}
	
	/**
	 * 获得摇杆控制球可移动的最大半径
	 * @return 被设置的半径
	 */
	public float getMoveRange() {
		return range;
	}
	
	/**
	 * 重写的触摸的监听方法
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			//手指压下屏幕时，mode标记为可触摸，记录当前触点的坐标
			mode = MODE_DRAG;
			initJoystickCornerPoint();
			if(mCallback != null) {
				mCallback.onJoystickStartMove();
			}
			//记录触摸起始点坐标
			startPoint = new PointF(event.getRawX(), event.getRawY());
			break;
			
		/**
		 * 手指在屏幕上移动，改变摇杆中心点的位置，以及方向箭头状态
		 */
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_DRAG) {
				// 此时为可拖动状态
				float distX = event.getRawX() - startPoint.x;
				float distY = event.getRawY() - startPoint.y;
				double offsetLength = Math.sqrt((Math.pow(distX, 2) + Math
						.pow(distY, 2)));
				// Past range, the offset is projected onto the range circle along the same angle,
				// and the reported length becomes range.
				if (offsetLength > range) {
					offsetLength = range;
					double[] newDxDy = calcNewDxDy(distX, distY);
					distX = (float) newDxDy[0];
					distY = (float) newDxDy[1];
				}
				// Moves all four edges by the same offset, so the view keeps its size.
				joystick.layout(initLeftTopPoint.x+(int)distX, initLeftTopPoint.y+(int)distY, initRightBottomPoint.x+(int)distX,
						initRightBottomPoint.y+(int)distY);
				if(mCallback!=null) {
					double degree = calcDegreeByDxDy(distX, distY);
					mCallback.onJoystickDirectionChange((int)degree, (int)offsetLength);
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			//手指离开屏幕时将临时值还原
			mode = 0;
			// Restores the corners captured at touch-down.
			joystick.layout(initLeftTopPoint.x, initLeftTopPoint.y, initRightBottomPoint.x,
					initRightBottomPoint.y);
			
			//手指抬起时，摇杆回到原来的位置
			if(mCallback!=null) {
				mCallback.onJoystickBackToCenter();
			}
			break;
		}
		return true;
	}

	/**
	 * 当超出移动范围时，得到中心按钮的移动范围dx和dy坐标
	 * 
	 * @param dx 手指触点x轴距离上一次静止中心的位移
	 * @param dy 手指触点y轴距离上一次静止中心的位移
	 * @return
	 */
	private double[] calcNewDxDy(float dx, float dy) {
		double theta = Math.atan2(dy, dx);
		double[] result = { range * Math.cos(theta), range * Math.sin(theta) };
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
		// The angle comes from screen-space atan2, where y grows downward.
		int degrees = getAngleCouvert((float) Math.atan2(dy, dx));
		return degrees;
	}
	
	/**
	 * 将弧度转换为角度
	 * 以右水平线为起点，屏幕上逆时针方向角度增大
	 * @param radian 求得的弧度
	 * @return 角度，范围为[0, 360]
	 */
	private int getAngleCouvert(float radian) {
		// Rounds radians to whole degrees in -180..180, then flips orientation: upward pushes
		// (negative values) become 1..180 and the rest become 360 - tmp; e.g. straight up (-90)
		// gives 90, straight down (90) gives 270, and pure right (0) gives 360, not 0.
		int tmp = (int) Math.round((radian / Math.PI) * 180d);
		return (tmp < 0 ? (-tmp) : ((180 - tmp) + 180));
	}
	
	/**
	 * 根据圆心的dx和dy坐标，获取摇杆推动的方向（目前始终返回0）
	 * 
	 * @param dx
	 * @param dy
	 * @return
	 */
	private int calcDirectionByDxDy(float dx, float dy) {
		int direction = 0;

		return direction;
	}
	

	/**
	 * Same sector mapping as in JoystickSurfaceView; a value of 360 from getAngleCouvert lies
	 * above 360 - threshold but not above 360, so it stays right.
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

}
