/*
 * Interface for an interpolation curve, with its factor and reversed flag.
 */
package app.download;

public interface Interpolator2 {

    float getInterpolation(float input);

    float getFactor();
    boolean isReversed();

}
