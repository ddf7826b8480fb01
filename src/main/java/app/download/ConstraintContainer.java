package app.download;

/** The top container of a layout; it owns the measurer its widgets are measured with. */
public class ConstraintContainer extends WidgetContainer {
    public WidgetMeasure.Measurer measurer;

    public WidgetMeasure.Measurer getMeasurer() {
        return measurer;
    }

    public void setMeasurer(WidgetMeasure.Measurer measurer) {
        this.measurer = measurer;
    }
}
