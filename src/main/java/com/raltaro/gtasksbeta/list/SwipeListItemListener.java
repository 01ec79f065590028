package com.raltaro.gtasksbeta.list;

/**
 * Interface used in conjunction with {@link SwipeListItemWrapper} to notify
 * when an item in a ListView/GridView is swiped
 * 
 */
public interface SwipeListItemListener {

	/**
	 * When an item is swiped, it will return which direction it was swiped.
	 * Positive x is a swipe right, negative x is a swipe left.
	 * 
	 * @param xOffset
	 *            The direction the item was swiped from (right or left)
	 */
	public void onSwiped(int xOffset);
}
