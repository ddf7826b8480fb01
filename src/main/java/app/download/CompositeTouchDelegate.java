/*
 * Sends touch events on to a list of TouchDelegates. On ACTION_DOWN each delegate is tried in list
 * order, and the first that consumes the event becomes active. Move, up and cancel events go only
 * to that active delegate, and up or cancel also clears it. The base class gets an empty Rect, and
 * nothing is handled while enabled is false.
 */
package app.download;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;

public class CompositeTouchDelegate extends TouchDelegate {
	public static final Rect EMPTY_RECT = new Rect();
	public final ArrayList<TouchDelegate> delegates = new ArrayList<>();
	public TouchDelegate activeDelegate;
	public boolean enabled;
	public CompositeTouchDelegate(final View delegateView) {
		super(EMPTY_RECT, delegateView);
	}
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!enabled) {
			return false;
		}
		TouchDelegate delegate = null;
		// Actions other than these four, such as secondary pointer events, match no case and
		// return false.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				for (int i = 0; i < delegates.size(); i++) {
					delegate = delegates.get(i);
					if (delegate.onTouchEvent(event)) {
						activeDelegate = delegate;
						return true;
					}
				}
				// No delegate took the down event, so delegate is reset and the event is not sent
				// again to the last one tried.
				delegate = null;
				break;
			case MotionEvent.ACTION_CANCEL:
				delegate = activeDelegate;
				activeDelegate = null;
				break;
			case MotionEvent.ACTION_MOVE:
				delegate = activeDelegate;
				break;
			case MotionEvent.ACTION_UP:
				delegate = activeDelegate;
				activeDelegate = null;
				break;
		}
		if (delegate != null) {
			return delegate.onTouchEvent(event);
		} else {
			return false;
		}
	}
	/**
	 * Clearing the active delegate as well means a gesture in progress gets no further events.
	 */
	public void clear() {
		delegates.clear();
		activeDelegate = null;
	}
	public void addDelegate(final TouchDelegate delegate) {
		delegates.add(delegate);
	}
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
}
