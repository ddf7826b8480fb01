package app.download;

import android.annotation.SuppressLint;

/**
 * Style attributes for the core transitions
 */

@SuppressLint("InlinedApi")
public class TransitionAttrs {
	/**
	 * Target
	 */
	public static final int[] TRANSITION_TARGET = {
			android.R.attr.targetClass,
			android.R.attr.targetId,
			android.R.attr.excludeId,
			android.R.attr.excludeClass,
			android.R.attr.targetName,
			android.R.attr.excludeName,
	};
	/**
	 * TransitionArgs
	 */
	public static final int[] TRANSITION_ARGS = {
			android.R.attr.fromScene,
			android.R.attr.toScene,
			android.R.attr.transition,
	};
	/**
	 * Base transition attrs
	 */
	public static final int[] TRANSITION_BASE = {
			android.R.attr.interpolator,
			android.R.attr.duration,
			android.R.attr.startDelay,
			android.R.attr.matchOrder,
	};
	/**
	 * ChangeBounds
	 */
	public static final int[] CHANGE_BOUNDS = {
			android.R.attr.resizeClip
	};
	/**
	 * TransitionVisibility
	 */
	public static final int[] TRANSITION_VISIBILITY = {
			android.R.attr.transitionVisibilityMode
	};
	/**
	 * Fade
	 */
	public static final int[] FADE = {
			android.R.attr.fadingMode
	};
	/**
	 * ChangeTransform
	 */
	public static final int[] CHANGE_TRANSFORM = {
			android.R.attr.reparent,
			android.R.attr.reparentWithOverlay,
	};
	/**
	 * Slide
	 */
	public static final int[] SLIDE = {
			android.R.attr.slideEdge
	};
	/**
	 * TransitionSet
	 */
	public static final int[] TRANSITION_SET = {
			android.R.attr.transitionOrdering
	};
	/**
	 * ArcMotion
	 */
	public static final int[] ARC_MOTION = {
			android.R.attr.minimumHorizontalAngle,
			android.R.attr.minimumVerticalAngle,
			android.R.attr.maximumAngle
	};
	/**
	 * PatternPathMotion
	 */
	public static final int[] PATTERN_PATH_DATA = {
			android.R.attr.patternPathData
	};

}
