/*
 * Collects (time, x, y, err) points in parallel arrays, sorts them by time, drops repeated times
 * and hands the scaled samples to CurveInterpolator. Separately evaluates a periodic wave chosen
 * by waveShape. addPoint calls must come before build, since build with no points only logs an
 * error and leaves interpolator unset.
 */
package app.download;

import java.text.DecimalFormat;

public abstract class CycleCurve {
    public int waveShape = 0;
    public int []  times = new int[10];
    public float [][] values = new float [10][3];

    public CurveInterpolator interpolator;
    public static float TWO_PI = (float)(Math.PI * 2);
    public int numPoints;
    public String description;
    public long time;

    public float [] scratch = new float[3];
    public boolean valid = false;
    public float lastValue = Float.NaN;

    @Override
    public String toString() {
        String str = description;
        DecimalFormat df2 = new DecimalFormat("##.##");

        for (int i = 0; i < numPoints; i++) {
            str += "[" + times[i] + " , " + df2.format(values[i][0]) + ", " + df2.format(values[i][1]) + ", " + df2.format(values[i][2]) + "] ";
        }
        return str;
    }


    /**
     * Sorts times ascending in place and moves each values row along with its time, so a point's
     * data stays paired.
     */
    public static class Sorter {
        public static void swap(int[] arr, float[][] x, int i, int j) {
            int temp = arr[i];
            arr[i] = arr[j];
            arr[j] = temp;

            float[] n = x[i];
            x[i] = x[j];
            x[j] = n;
        }

        /**
         * Lomuto partition around the last element: every time not above the pivot ends up left of
         * the returned index.
         */
        public static int partition(int times[], float[][] values, int start, int end) {
            int pivot = times[end];
            int i = start;

            for (int j = start; j < end; j++) {
                if (times[j] <= pivot) {
                    swap(times, values, i, j);
                    i++;
                }
            }
            swap(times, values, i, end);

            return i;
        }

        /**
         * Iterative quicksort over the inclusive range start..end, using an int array as a stack
         * of (end, start) pairs popped start first.
         */
        public static void sort(int[] arr, float values[][], int start, int end) {
            int []stack = new int[arr.length + 10];
            int top = 0;

            stack[top++] = end;
            stack[top++] = start;

            while (top > 0) {
                start = stack[--top];
                end = stack[--top];

                if (start < end) {
                    int p = partition(arr, values, start, end);
                    stack[top++] = p-1;
                    stack[top++] = start;
                    stack[top++] = end;
                    stack[top++] = p+1;
                }
            }
        }
    }

    public void build(int deviceOrientation) {
        if (numPoints == 0) {
            System.err.println("Error no points added to " + description);
            return;
        }
        // Sorting first puts equal times next to each other, which the counting and copy loops
        // below depend on.
        Sorter.sort(times, values, 0, numPoints - 1);
        int count = 1;

        // count is the number of distinct times; e.g. times 10, 10, 30 give count 2.
        for (int i = 1; i < numPoints; i++) {
            if (times[i] != times[i-1] ) {
                count++;
            }
        }
        if (count == 0) count = 1;
        double [] sorted_x = new double[count];
        double [][] sorted_y = new double[count][3];

        int k = 0;
        for (int i = 0; i < numPoints; i++) {
            // Only the first of a run of equal times is kept; its later duplicates are dropped.
            if (i > 0 && times[i] == times[i-1])
                continue;
            // Times are scaled by 0.01, so t = 50 becomes 0.5.
            sorted_x[k] = times[i] * .01;

            sorted_y[k][0] = values[i][0];
            sorted_y[k][1] = values[i][1];
            sorted_y[k][2] = values[i][2];

            k++;
        }

        interpolator = CurveInterpolator.create(deviceOrientation, sorted_x, sorted_y);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addPoint(int t, float x, float y, int shape, float err) {
        times[numPoints] = t;
        values[numPoints][0] = x;
        values[numPoints][1] = y;
        values[numPoints][2] = err;
        // addPoint never lowers waveShape, so the largest shape added wins.
        waveShape = Math.max(waveShape, shape);
        numPoints++;
    }


    /**
     * Evaluates the selected wave at phase x; shape 0 and any unknown shape give a sine with
     * period 1. For example x = 0.25 gives 1 for the sine, 0.5 for shape 3 ((1.5 % 2) - 1) and 1
     * for shape 6 (u = -1, y = 0).
     */
    public float getValue(float x) {
        switch (waveShape) {
            case 0:
            default:
                return (float) Math.sin(x * TWO_PI);
            case 1:
                return (float) Math.signum(Math.sin(x * TWO_PI));
            case 2:
                return 1.0f - Math.abs(x);
            case 3:
                return ((2.0f * x + 1.0f) % 2.0f) - 1.0f;

            case 4:
                return 1.0f - ((2.0f * x + 1.0f) % 2.0f);
            case 5:
                return (float) (Math.cos(x * TWO_PI));
            case 6: {
                float u = (4.0f * x) % 4.0f - 2.0f;
                float y = (1.0f - Math.abs(u));
                return  1.0f - y * y;
            }
        }

    }

    public void setTime(long time) {
        this.time = time;
    }
}
