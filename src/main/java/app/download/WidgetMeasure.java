package app.download;

/** What a widget is measured with and what the measurer gives back. */
public final class WidgetMeasure {
    public static class Measure {
        public ConstraintWidget.DimensionBehaviour horizontalBehavior;
        public ConstraintWidget.DimensionBehaviour verticalBehavior;
        public int horizontalDimension;
        public int verticalDimension;
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public interface Measurer {
        void measure(ConstraintWidget widget, Measure measure);
    }
}
