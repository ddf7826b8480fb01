package app.download;

/**
 * An activity that hands its next activity result to one listener.
 */
public interface ActivityResultHost {

    void setActivityResultListener(ActivityResultListener listener);
}
