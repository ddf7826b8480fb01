package app.download;

import java.util.ArrayList;
import java.util.List;

/**
 * A value of a layout (a position or a size) that is resolved once; the observers are told when it
 * is. It observes the constraints it is computed from.
 */
public class Constraint implements DownloadObserver {
    public enum DownloadType {
        UNKNOWN, HORIZONTAL_DIMENSION, VERTICAL_DIMENSION, LEFT, RIGHT, TOP, BOTTOM, BASELINE
    }

    public final ConstraintHost host;
    public DownloadType orientation = DownloadType.UNKNOWN;
    public boolean resolved;
    public int resolvedValue;
    public int margin;
    public final List<DownloadObserver> observers = new ArrayList<>();
    public final List<Constraint> targets = new ArrayList<>();

    public Constraint(ConstraintHost host) {
        this.host = host;
    }

    public void resolve(int value) {
        if (resolved) {
            return;
        }
        resolved = true;
        resolvedValue = value;
        for (DownloadObserver observer : observers) {
            observer.notify(observer);
        }
    }

    /** Once every target is resolved this one resolves to the first target plus the margin. */
    @Override
    public void notify(DownloadObserver node) {
        for (Constraint target : targets) {
            if (!target.resolved) {
                return;
            }
        }
        if (!targets.isEmpty()) {
            resolve(targets.get(0).resolvedValue + margin);
        }
    }
}
