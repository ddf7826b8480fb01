/*
 * Forwards matrix and edge updates to a view, with the view passed in as an argument rather than
 * being the receiver.
 */
package app.download;

import android.graphics.Matrix;
import android.view.View;

/** Matrix and bounds operations on a view, done through the view's own methods. */
public class ViewTransformBase {
    public void setAnimationMatrix(View view, Matrix matrix) {
        view.setAnimationMatrix(matrix);
    }

    public void transformMatrixToLocal(View view, Matrix matrix) {
        view.transformMatrixToLocal(matrix);
    }

    public void transformMatrixToGlobal(View view, Matrix matrix) {
        view.transformMatrixToGlobal(matrix);
    }

    /**
     * Width and height follow from the four edges, so 10, 20, 110, 70 makes a 100 by 50 view.
     */
    public void setBounds(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }
}
