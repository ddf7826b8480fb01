package app.download;

import android.view.View;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Animates view properties by batching every animate call made before the posted start runnable
 * runs into one ValueAnimator2. Each batch stores start values and deltas and is keyed by its
 * animator in propertyMap.
 */
public class ViewPropertyAnimatorImpl extends ViewPropertyAnimatorCompat {

    public Interpolator interpolator;
    public long duration;

    //booleans for knowing which properties have been explicitly set. We use this to determine which ones to use on
    //the animator
    public boolean durationSet = false;
    public long startDelay = 0;
    public boolean startDelaySet = false;
    public boolean interpolatorSet = false;
    public Animator2.AnimatorListener  listener = null;
    public AnimatorListenerProxy listenerProxy = new AnimatorListenerProxy();
    //collection of properties that have been set for animation, but are waiting for
    //the start of the animation. We need the batch because we also have to cancel possible
    //running animators in case of overlapping animations
    public ArrayList<PendingProperty> pendingProperties = new ArrayList<>();
    //used to run the start of animations on a runnable, so we have a chance to get
    //all animation configuration set up, before we start the corresponding animator.
    public Runnable startRunnable = new Runnable() {

        @Override
        public void run() {
            startAnimation();
        }

    };

    public HashMap<Animator2, PropertyBatch> propertyMap = new HashMap<>();

    /*
     * The target view is held weakly to avoid leaks
     */
    public final WeakReference<View> viewRef;

    public ViewPropertyAnimatorImpl(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    /**
     * starts the corresponding animator for the collection of properties being currently configured.
     */
    public final void startAnimation() {
        // onAnimationUpdate reads only the animated fraction, so this value has no effect on the
        // property values written to the view.
        float startValue = 1.0f;
        ValueAnimator2 animator = ValueAnimator2.ofFloat(startValue);
        // The batch is cloned because the pending list is cleared on the next line; sharing it
        // would leave the new animator with an empty batch.
        ArrayList<PendingProperty> propertiesBatch = (ArrayList<PendingProperty>) pendingProperties.clone();
        //cleaning the collection so new animations can be scheduled from a clean state
        pendingProperties.clear();
        int propertyFlags = 0;
        //consolidating all property flags on one value
        for (int i = 0, propertiesSize = propertiesBatch.size(); i < propertiesSize; i++) {
            PendingProperty propertyItem = propertiesBatch.get(i);
            propertyFlags |= propertyItem.propertyId;
        }

        //adding to the map for easier management when listening for updates
        this.propertyMap.put(animator, new PropertyBatch(propertyFlags, propertiesBatch));
        // The proxy is both update and lifecycle listener; its onAnimationEnd removes this map
        // entry again.
        animator.addUpdateListener(listenerProxy);
        animator.addListener(listenerProxy);

        // Values never set explicitly leave the animator's own defaults in place.
        if (this.startDelaySet) {
            animator.setStartDelay(this.startDelay);
        }
        if (this.durationSet) {
            animator.setDuration(this.duration);
        }
        if (this.interpolatorSet) {
            animator.setInterpolator(this.interpolator);
        }
        animator.start();
    }

    /**
     * The start value is read from the view at call time, so a property in mid-animation continues
     * from its current value. For example, scale 0.6 animated to 1.0 queues start 0.6 and delta
     * 0.4.
     */
    public final void animatePropertyTo(int propertyId, float value) {
        float fromValue = getValue(propertyId);
        float deltaValue = value - fromValue;
        addPendingProperty(propertyId, fromValue, deltaValue);
    }

    /**
     * Only an animator whose batch becomes empty is cancelled. One that still has other properties
     * keeps running them without this one.
     */
    public final void addPendingProperty(int propertyId, float startValue, float deltaValue) {
        Animator2 duplicatedPropertyAnimation = null;
        //a running animator is cancelled once all of its properties have been taken over by a new one
        if (this.propertyMap.size() > 0) {
            for (Animator2 animatorKey : this.propertyMap.keySet()) {
                PropertyBatch batchItem = this.propertyMap.get(animatorKey);
                boolean found = batchItem.removeProperty(propertyId);
                if (found && batchItem.propertyMask == 0) {
                    duplicatedPropertyAnimation = animatorKey;
                    break;
                }
            }
        }
        // Cancel runs only after the keySet loop ends, so callbacks that change propertyMap cannot
        // run during iteration.
        if (duplicatedPropertyAnimation != null) {
            duplicatedPropertyAnimation.cancel();
        }

        PendingProperty pendingProperty = new PendingProperty(propertyId, startValue, deltaValue);
        pendingProperties.add(pendingProperty);
        View v = viewRef.get();
        if (v != null) {
            // Removing before posting collapses repeated calls in one message-loop turn into a
            // single start, so they share one animator. If the view has been collected, the
            // property stays queued and nothing is posted.
            v.removeCallbacks(startRunnable);
            v.post(startRunnable);
        }
    }

    // property ids are single-bit flags so they can be combined into a batch mask
    public final void setValue(int propertyId, float value) {
        View v = viewRef.get();
        if (v != null) {
            // Unknown ids and a collected view are silently ignored.
            switch (propertyId) {
                case 1:
                    v.setTranslationX(value);
                    break;
                case 2:
                    v.setTranslationY(value);
                    break;
                case 4:
                    v.setScaleX(value);
                    break;
                case 8:
                    v.setScaleY(value);
                    break;
                case 16:
                    v.setRotation(value);
                    break;
                case 32:
                    v.setRotationX(value);
                    break;
                case 64:
                    v.setRotationY(value);
                    break;
                case 128:
                    v.setX(value);
                    break;
                case 256:
                    v.setY(value);
                    break;
                case 512:
                    v.setAlpha(value);
                    break;
            }
        }
    }

    /**
     * Returns 0 for an unknown id or a collected view, so a new animation then measures its delta
     * from 0.
     */
    public final float getValue(int propertyId) {
        View view = viewRef.get();
        if (view != null) {
            if (propertyId == 1) {
                return view.getTranslationX();
            } else if (propertyId == 2) {
                return view.getTranslationY();
            } else if (propertyId == 4) {
                return view.getScaleX();
            } else if (propertyId == 8) {
                return view.getScaleY();
            } else if (propertyId == 16) {
                return view.getRotation();
            } else if (propertyId == 32) {
                return view.getRotationX();
            } else if (propertyId == 64) {
                return view.getRotationY();
            } else if (propertyId == 128) {
                return view.getX();
            } else if (propertyId == 256) {
                return view.getY();
            } else if (propertyId == 512) {
                return view.getAlpha();
            }
        }
        return 0;
    }

    @Override
    public ViewPropertyAnimatorCompat setInterpolator(Interpolator value) {
        // A null interpolator still counts as set and is passed to the animator.
        interpolatorSet = true;
        interpolator = value;
        return this;
    }

    @Override
    public ViewPropertyAnimatorCompat setListener(Animator2.AnimatorListener listener) {
        // onAnimationEnd clears this once no animator remains, so the listener must be set again
        // for later animations.
        this.listener = listener;
        return this;
    }

    @Override
    public ViewPropertyAnimatorCompat setDuration(long value) {
        // Zero is accepted; only negative durations are rejected.
        if (value >= 0) {
            durationSet = true;
            duration = value;
        } else {
            throw new IllegalArgumentException("Animators cannot have negative duration: " + value);
        }
        return this;
    }

    @Override
    public ViewPropertyAnimatorCompat scaleX(float value) {
        // 4 is the scaleX id handled by setValue and getValue.
        animatePropertyTo(4, value);
        return this;
    }

    @Override
    public ViewPropertyAnimatorCompat scaleY(float value) {
        // 8 is the scaleY id handled by setValue and getValue.
        animatePropertyTo(8, value);
        return this;
    }

    /**
     * Static inner class to avoid potential strong references that might lead to memory leaks
     */
    public static class PendingProperty {
        public int propertyId;
        public float startValue;
        public float delta;

        public PendingProperty(int propertyId, float startValue, float delta) {
            this.propertyId = propertyId;
            this.startValue = startValue;
            this.delta = delta;
        }

    }

    /**
     * Since several calls to animate* methods might be piled before actually starting the corresponding
     * animator, we manage properties in batches that match a specific animator.
     * The idea is to have enough information that allows traversing and cancelling animations if
     * properties are being re-animated on the fly
     */
    public static class PropertyBatch {

        public ArrayList<PendingProperty> pendingProperties;

        public int propertyMask;

        public PropertyBatch(int propertyMask, ArrayList<PendingProperty> pendingProperties) {
            this.propertyMask = propertyMask;
            this.pendingProperties = pendingProperties;
        }

        /**
         * Returns true only if the mask has the bit and a matching entry exists. It removes the
         * first such entry and clears just that bit.
         */
        public boolean removeProperty(int propertyId) {
            boolean found = false;
            if ((this.propertyMask & propertyId) != 0 && this.pendingProperties != null) {
                int count = this.pendingProperties.size();
                for (int i = 0; i < count; i++) {
                    PendingProperty next = this.pendingProperties.get(i);
                    if (next.propertyId == propertyId) {
                        this.pendingProperties.remove(i);
                        this.propertyMask = this.propertyMask & ~propertyId;
                        found = true;
                        break;
                    }
                }
            }
            return found;
        }
    }

    /**
     * Forwards animator callbacks to the user listener and applies the animated values to the view.
     */
    public class AnimatorListenerProxy implements Animator2.AnimatorListener, ValueAnimator2.AnimatorUpdateListener {


        @Override
        public void onAnimationStart(Animator2 animation) {
            if (listener != null) {
                listener.onAnimationStart(animation);
            }
        }


        @Override
        public void onAnimationCancel(Animator2 animation) {
            if (listener != null) {
                listener.onAnimationCancel(animation);
            }

        }

        @Override
        public void onAnimationEnd(Animator2 animation) {
            if (listener != null) {
                listener.onAnimationEnd(animation);
            }
            // Once the last batch ends, the user listener is dropped.
            propertyMap.remove(animation);
            if (propertyMap.isEmpty()) {
                listener = null;
            }

        }

        @Override
        public void onAnimationRepeat(Animator2 animation) {
            if (listener != null) {
                listener.onAnimationRepeat(animation);
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator2 valueAnimator) {
            // Each value is startValue + delta * fraction; start 0.6, delta 0.4 and fraction 0.5
            // give 0.8.
            float animatedValue = valueAnimator.getAnimatedFraction();
            // The entry exists from startAnimation until onAnimationEnd removes it.
            PropertyBatch pendingPropertyUpdates = propertyMap.get(valueAnimator);
            // 0x1ff is 511, the OR of ids 1 to 256; alpha (512) is outside this mask.
            boolean mustInvalidate = (pendingPropertyUpdates.propertyMask & 0x1ff) != 0;
            View view = null;

            if (mustInvalidate) {
                view = viewRef.get();
                if (view != null) {
                    view.invalidate();
                }
            }

            ArrayList<PendingProperty> properties = pendingPropertyUpdates.pendingProperties;
            if (properties != null) {
                int count = properties.size();
                for (int index = 0; index < count; index++) {
                    PendingProperty property = properties.get(index);
                    float value = property.startValue + (property.delta * animatedValue);
                    setValue(property.propertyId, value);
                }
            }
            view = viewRef.get();
            if (view != null) {
                view.invalidate();
            }
        }
    }


}
