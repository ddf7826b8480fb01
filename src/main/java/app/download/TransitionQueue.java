package app.download;

import android.app.Activity;
import android.app.Dialog;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Shows queued {@link TapTarget}s one after another.
 */
public class TransitionQueue {
	/**
	 * Activity that the targets are shown in. If null, dialog must not be null.
	 */
	public final Activity activity;
	/**
	 * Dialog that the targets are shown in. If null, activity must not be null.
	 */
	public final Dialog dialog;
	/**
	 * Queue of {@link TapTarget}s that will be displayed
	 */
	public final Queue<TapTarget> queue;
	/**
	 * Indicates whether this queue is currently executing
	 */
	public boolean running;
	/**
	 * Indicates whether a click outside the current target is handled as a cancel
	 */
	public boolean autoAdvance;
	/**
	 * Indicates whether the queue moves on to the next {@link TapTarget} after the current one is cancelled
	 */
	public boolean dismissing;
	/**
	 * Callback that gets invoked on queue events
	 */
	public Callback callback;
	/**
	 * The currently displayed {@link TargetOverlay}
	 */
	public TargetOverlay current;
	/**
	 * Listener used to detect when the current {@link TapTarget} is complete and advance to the next one
	 */
	public final TargetOverlay.EventListener listener = new TargetOverlay.EventListener() {
		// With dismissing set, a cancel reports onStep(target, false) and shows the next target.
		// Otherwise it reports onCanceled and nothing further is shown.
		@Override
		public void onTargetCancel(final TargetOverlay overlay) {
			super.onTargetCancel(overlay);
			if (dismissing) {
				// The callback is optional, and every call site checks it for null.
				if (callback != null) {
					callback.onStep(overlay.target, false);
				}
				showNext();
			} else if (callback != null) {
				callback.onCanceled(overlay.target);
			}
		}
		// Outside clicks are ignored unless autoAdvance is set, in which case they follow the
		// cancel path above.
		@Override
		public void onOutsideClick(final TargetOverlay overlay) {
			if (autoAdvance) {
				onTargetCancel(overlay);
			}
		}
		// A click on the target always reports onStep(target, true) and moves on.
		@Override
		public void onTargetClick(final TargetOverlay overlay) {
			super.onTargetClick(overlay);
			if (callback != null) {
				callback.onStep(overlay.target, true);
			}
			showNext();
		}
	};
	/**
	 * Constructor used for queuing {@link TapTarget}s shown in an activity
	 *
	 * @param activity activity to attach the targets to
	 *
	 */
	public TransitionQueue(final Activity activity) {
		// showNext falls back to dialog when activity is null, and this constructor leaves dialog
		// null.
		if (activity == null) {
			throw new IllegalArgumentException("Activity is null");
		}
		this.activity = activity;
		this.dialog = null;
		this.queue = new LinkedList<>();
	}
	/**
	 * Starts the queue. Does nothing if it is empty
	 * or if the queue has already been started.
	 */
	public void start() {
		// An empty queue is not started, so onFinished is not called for it.
		if (queue.isEmpty() || running) {
			return;
		}
		running = true;
		showNext();
	}
	/**
	 * Adds {@link TapTarget}s to the end of the queue. {@link TapTarget}s
	 * will be displayed after current targets have completed
	 *
	 * @param targets collection of targets to add
	 * @return this queue
	 */
	public TransitionQueue addAll(final List<TapTarget> targets) {
		// Targets are appended behind any still waiting. Ones added while a target is showing
		// appear after it completes.
		queue.addAll(targets);
		return this;
	}
	/**
	 * Displays the next {@link TapTarget} in the queue. If there are no more items in the queue,
	 * calls {@link Callback#onFinished()}.
	 */
	public void showNext() {
		try {
			// remove() throws on an empty queue, and that exception is the end-of-queue signal
			// handled below.
			final TapTarget target = queue.remove();
			final Activity act = activity;
			if (act != null) {
				current = TargetOverlay.showForActivity(act, target, listener);
			} else {
				current = TargetOverlay.showForDialog(dialog, target, listener);
			}
		} catch (final NoSuchElementException e) {
			// Cleared so current never refers to an overlay once the queue is exhausted.
			current = null;
			if (callback != null) {
				callback.onFinished();
			}
		}
	}
	/**
	 * Sets whether the queue moves on to the next {@link TapTarget} after the current one is cancelled.
	 *
	 * @param dismissing true to move on after a cancel
	 *
	 * @return this queue
	 */
	public TransitionQueue setDismissing(final boolean dismissing) {
		this.dismissing = dismissing;
		return this;
	}
	/**
	 * Sets whether a click outside the current {@link TapTarget} is handled as a cancel.
	 *
	 * @param autoAdvance true to handle an outside click as a cancel, false otherwise
	 *
	 * @return this queue
	 */
	public TransitionQueue setAutoAdvance(final boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
		return this;
	}
	/**
	 * Sets the callback that will be called during queue events
	 *
	 * @param callback callback
	 *
	 * @return this queue
	 */
	public TransitionQueue setCallback(final Callback callback) {
		this.callback = callback;
		return this;
	}
	/**
	 * Interface definition for a callback to be executed at certain queue events.
	 */
	public interface Callback {
		/**
		 * Invoked when a {@link TapTarget} is cancelled and the queue does not move on
		 *
		 * @param target target
		 */
		void onCanceled(final TapTarget target);
		/**
		 * Invoked when a {@link TapTarget} is done and the queue moves on
		 *
		 * @param target target
		 * @param targetClicked true if the target was clicked, false if it was cancelled
		 */
		void onStep(final TapTarget target, final boolean targetClicked);
		/**
		 * Invoked when there are no more {@link TapTarget}s in the queue
		 */
		void onFinished();
	}
}
