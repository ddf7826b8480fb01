/*
 * A constraint holding a dimension, typed horizontal or vertical by its host's kind, that resolves
 * to a value just once and then notifies its observers.
 */
package app.download;

public class DimensionConstraint extends Constraint {
    public int dimension;

    public DimensionConstraint(ConstraintHost constraintHost) {
        super(constraintHost);
        this.orientation = constraintHost instanceof HorizontalHost ? Constraint.DownloadType.HORIZONTAL_DIMENSION : Constraint.DownloadType.VERTICAL_DIMENSION;
    }

    @Override
    public void resolve(int i) {
        // Later calls are ignored, so the first resolved value stays.
        if (this.resolved) {
            return;
        }
        this.resolved = true;
        this.resolvedValue = i;
        for (DownloadObserver downloadObserver : this.observers) {
            downloadObserver.notify(downloadObserver);
        }
    }
}
