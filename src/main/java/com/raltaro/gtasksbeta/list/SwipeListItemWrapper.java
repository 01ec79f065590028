package com.raltaro.gtasksbeta.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Layout wrapper that listens for left or right swipes for items in ListView or
 * GridView. Notifies a {@link SwipeListItemListener} when a successful swipe
 * occurs. Can be used in your ListView.getView(int, View, ViewGroup) inflated
 * view.
 * 
 */
public class SwipeListItemWrapper extends FrameLayout {
	private static final String tag = "SwipeListItemWrapper";
	private static final boolean debug = false;

	private SwipeListItemListener mListener;
	/**
	 * Holds only the sign of the horizontal movement: -1, 0 or 1. It is never a pixel distance.
	 */
	private int mSwipe;
	private int mStartX;
	private int mStartY;
	/**
	 * Set once a move passes the swipe checks. notifyListener requires it, and cancel or
	 * unhandled actions clear it.
	 */
	private boolean mValidSwipe;

	/**
	 * Limits the listener to one callback per gesture. It is reset on down, up and cancel.
	 */
	private boolean notified;
	
	/**
	 * Simple constructor to use when creating a view from code.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public SwipeListItemWrapper(Context context) {
		super(context);
	}

	/**
	 * Constructor that is called when inflating a view from XML. This is called
	 * when a view is being constructed from an XML file, supplying attributes
	 * that were specified in the XML file. This version uses a default style of
	 * 0, so the only attribute values applied are those in the Context's Theme
	 * and the given AttributeSet.
	 * 
	 * <p>
	 * The method onFinishInflate() will be called after all children have been
	 * added.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public SwipeListItemWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Perform inflation from XML and apply a class-specific base style. This
	 * constructor of View allows subclasses to use their own base style when
	 * they are inflating. For example, a Button class's constructor would call
	 * this version of the super class constructor and supply
	 * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
	 * theme's button style to modify all of the base view attributes (in
	 * particular its background) as well as the Button class's attributes.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            The default style to apply to this view. If 0, no style will
	 *            be applied (beyond what is included in the theme). This may
	 *            either be an attribute resource, whose value will be retrieved
	 *            from the current theme, or an explicit style resource.
	 */
	public SwipeListItemWrapper(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Implement this method to intercept all touch screen motion events. This
	 * allows you to watch events as they are dispatched to your children, and
	 * take ownership of the current gesture at any point.
	 * 
	 * @param ev
	 *            The motion event being dispatched down the hierarchy.
	 * @return Return true to steal motion events from the children and have
	 *         them dispatched to this ViewGroup through onTouchEvent(). The
	 *         current target will receive an ACTION_CANCEL event, and no
	 *         further messages will be delivered here.
	 */
	@SuppressWarnings("deprecation")
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean intercept = false;
		int x = (int) ev.getX();
		int y = (int) ev.getY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mStartX = x;
			mStartY = y;
			notified = false;
			if (debug)
				Log.d(tag, "SwipeItemWrapper on ACTION_DOWN\t"+this);
			break;
		}
		case MotionEvent.ACTION_CANCEL:
			mValidSwipe = false;
			notified = false;
			// Returning false on cancel and up leaves these events with the children.
			return false;
		case MotionEvent.ACTION_UP:
			notified = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (isValidSwipe(x, y)) {
				if (debug)
					Log.d(tag, "Swipe Success with action " + ev.getAction());
				intercept = true;
			} else if (debug)
				Log.d(tag, "Swipe Fail with action " + ev.getAction());
			break;
		}

		return intercept;
	}

	/**
	 * Implement this method to handle touch screen motion events.
	 * 
	 * @param event
	 *            The motion event.
	 * @return True if the event was handled, false otherwise.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE: {
			if (debug)
				Log.d(tag, "ACTION_MOVE Action is " + event.getAction());
			int x = (int) event.getX();
			int y = (int) event.getY();

			// The result is ignored. The call is made for its side effect of notifying the
			// listener.
			isValidSwipe(x, y);
			break;
		}
		case MotionEvent.ACTION_UP:{
			notified = false;
			break;
		}
		default:
			mValidSwipe = false;
			notified = false;
			break;
		}
		return true;
	}

	/**
	 * Notifies the listener once of a successful swipe, if a listener has been
	 * set. The direction passed is positive for a swipe right and negative for
	 * a swipe left.
	 */
	void notifyListener() {
		if(mValidSwipe && mListener != null && !notified){
			notified = true;
			mListener.onSwiped(mSwipe);
		}

	}

	/**
	 * Set the callback used to notify of a swipe gesture.
	 * 
	 * @param s
	 *            The SwipeListItemListener instance implemented to listen for
	 *            item swipes.
	 */
	public void setSwipeListItemListener(SwipeListItemListener s) {
		this.mListener = s;
	}

	/**
	 * Validate that the x and y coordinates abide by the rules to be a valid
	 * swipe.
	 * 
	 * @param x
	 *            The x coordinate currently being touched.
	 * @param y
	 *            The y coordinate currently touched.
	 * @return Whether the swipe abides by the rules and was valid or not.
	 */
	private boolean isValidSwipe(int x, int y) {
		boolean success = false;
		final int scrollWidth = getWidth();
		int direction = (int) Math.signum(x - mStartX);
		// The move must cover at least a fifth of the view width, using integer division. For
		// example, a 500 px wide item needs 100 px.
		boolean chunkSize = Math.abs(x - mStartX) >= scrollWidth / 5;
		// The horizontal distance must strictly exceed the vertical one. A move at exactly 45
		// degrees does not count.
		boolean aspectRatio = Math.abs(x - mStartX) > Math.abs(y - mStartY);

		if (chunkSize && aspectRatio) {
			mValidSwipe = true;
			mSwipe = direction;
		}

		// A later valid move overwrites mSwipe with the newest direction. The notified flag still
		// holds the listener to one call.
		success = chunkSize && aspectRatio;

		if (success) {
			notifyListener();
		}

		return success;
	}
}
