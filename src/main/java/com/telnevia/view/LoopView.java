package com.telnevia.view;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class LoopView extends View {
	public LoopView(Context context) { super(context); }
	public void setNotLoop() {}
	public void setListener(LoopListener listener) {}
	public void setArrayList(ArrayList<String> list) {}
	public void setPosition(int position) {}
	public void setTextSize(float size) {}
}
