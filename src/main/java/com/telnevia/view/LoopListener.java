package com.telnevia.view;

public interface LoopListener {
	void onItemSelect(int item);
}
