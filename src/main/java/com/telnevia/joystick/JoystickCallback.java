package com.telnevia.joystick;

/**
 * 摇杆的操纵回调接口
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
