/*
 * Maps animation progress through a table of values sampled evenly over 0 to 1, interpolating
 * linearly between neighbours; inputs at or past either end clamp to 0 or 1.
 */
package app.download;

import android.view.animation.Interpolator;

public abstract class SampledInterpolator implements Interpolator {
    public SampledInterpolator(float[] values) {
        this.values = values;
        this.step = 1.0f / (values.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        } else if (input <= 0.0f) {
            return 0.0f;
        } else {
            // With 5 values, step is 0.25; input 0.6 gives position 2, diff 0.1, result values[2]
            // + 0.4*(values[3]-values[2]).
            int position = Math.min((int) (input * (values.length - 1)), values.length - 2);
            float quantized = position * step;
            float diff = input - quantized;
            return values[position] + (diff / step) * (values[position + 1] - values[position]);
        }
    }

    public final float[] values;
    public final float step;
}
