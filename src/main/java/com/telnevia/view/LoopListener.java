package com.telnevia.view;

/**
 * Told by a LoopView the index of the item it comes to rest on after a drag or fling.
 */
public interface LoopListener {
	void onItemSelect(int item);
}
