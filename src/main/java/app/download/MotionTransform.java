/*
 * Holds the scale, translation and rotation values for one animation frame and applies them to a
 * point. The set methods sample curves at a progress value and store the results, and transform
 * then offsets a two-value point in place using those fields. A null curve leaves its field at the
 * previous value.
 */
package app.download;

public class MotionTransform {

    public float scaleX;
    public float scaleY;
    public float translationX;
    public float translationY;
    public float rotation;
    public float rotationAmount;

    public void setScale(ValueCurve scaleX, ValueCurve scaleY, float progress) {
        if (scaleX != null) {
            this.scaleX = scaleX.getValue(progress);
        }
        if (scaleY != null) {
            this.scaleY = scaleY.getValue(progress);
        }
    }

    public void setScale(DualValueCurve scaleX, DualValueCurve scaleY, float progress) {
        if (scaleX != null) {
            this.scaleX = scaleX.getValue(progress);
        }
        if (scaleY != null) {
            this.scaleY = scaleY.getValue(progress);
        }
    }

    public void setRotation(DualValueCurve drawableRotate, float progress) {
        if (drawableRotate != null) {
            // The secondary value of the curve is the angle in degrees, the primary value how
            // strongly the rotation offset is applied.
            rotation = drawableRotate.getSecondaryValue(progress);
            rotationAmount = drawableRotate.getValue(progress);
        }
    }

    public void setTranslation(ValueCurve translationX, ValueCurve translationY, float progress) {
        if (translationX != null) {
            this.translationX = translationX.getValue(progress);
        }
        if (translationY != null) {
            this.translationY = translationY.getValue(progress);
        }
    }

    public void setTranslation(DualValueCurve translationX, DualValueCurve translationY, float progress) {
        if (translationX != null) {
            this.translationX = translationX.getValue(progress);
        }
        if (translationY != null) {
            this.translationY = translationY.getValue(progress);
        }
    }

    /**
     * Leaves rotation unchanged; with rotationAmount at zero, the rotation term in transform adds
     * nothing anyway.
     */
    public void reset() {
        scaleX = 0.0f;
        scaleY = 0.0f;
        translationX = 0.0f;
        translationY = 0.0f;
        rotationAmount = 0.0f;
    }

    public void transform(float viewWidth, float viewHeight, int width, int height, float[] points) {
        float x = points[0];
        float y = points[1];

        // Maps viewWidth from 0..1 to -1..1 around the center: 0.5 gives 0, 1 gives 1, 0 gives -1.
        float positionX = (viewWidth - 0.5f) * 2.0f;
        float positionY = (viewHeight - 0.5f) * 2.0f;

        x += translationX;
        y += translationY;

        x += scaleX * positionX;
        y += scaleY * positionY;

        float radianRotation = (float) Math.toRadians(rotation);
        float radianAmount = (float) Math.toRadians(rotationAmount);

        // At a rotation of 0 degrees this reduces to (-height * positionY, width * positionX),
        // which is then scaled by rotationAmount converted to radians.
        float rotatedX =
                (float)
                        (-width * positionX * Math.sin(radianRotation)
                                - height * positionY * Math.cos(radianRotation));
        float rotatedY =
                (float)
                        (width * positionX * Math.cos(radianRotation)
                                - height * positionY * Math.sin(radianRotation));

        x += rotatedX * radianAmount;
        y += rotatedY * radianAmount;

        // The result overwrites the first two entries of points, which must hold at least two
        // values.
        points[0] = x;
        points[1] = y;
    }

    public void setRotationAmount(ValueCurve rotateAmount, float progress) {
        if (rotateAmount != null) {
            rotationAmount = rotateAmount.getValue(progress);
        }
    }
}
