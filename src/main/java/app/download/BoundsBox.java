/*
 * Rectangle with a scale; width is right minus left, height bottom minus top.
 */
package app.download;

public class BoundsBox {

    public int top;
    public int left;
    public int bottom;
    public int right;
    public float scale;

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }
}
