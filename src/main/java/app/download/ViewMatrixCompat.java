/*
 * Forwards matrix calls to View and, when a method is missing at runtime, clears a static flag so
 * that operation becomes a silent no-op afterwards.
 */
package app.download;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.view.View;

public class ViewMatrixCompat extends ViewTransformBase {

    /**
     * The flags start true and this class only ever sets them false, and being static they are
     * shared by every instance.
     */
    public static boolean hasTransformMatrixToGlobal = true;
    public static boolean hasTransformMatrixToLocal = true;
    public static boolean hasSetAnimationMatrix = true;

    @Override
    @SuppressLint("NewApi")
    public void setAnimationMatrix(View view, Matrix matrix) {
        if (hasSetAnimationMatrix) {
            try {
                view.setAnimationMatrix(matrix);
            } catch (NoSuchMethodError e) {
                hasSetAnimationMatrix = false;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void transformMatrixToLocal(View view, Matrix matrix) {
        if (hasTransformMatrixToLocal) {
            try {
                view.transformMatrixToLocal(matrix);
            } catch (NoSuchMethodError e) {
                hasTransformMatrixToLocal = false;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void transformMatrixToGlobal(View view, Matrix matrix) {
        if (hasTransformMatrixToGlobal) {
            try {
                view.transformMatrixToGlobal(matrix);
            } catch (NoSuchMethodError e) {
                hasTransformMatrixToGlobal = false;
            }
        }
    }
}
