package app.download;

/**
 * A BackgroundTask run for a TaskHost (activity, fragment or dialog): back presses may be kept off
 * while it runs, and nothing is delivered once the host is gone.
 */
public abstract class BackgroundTask3<T> extends BackgroundTask<T> {

    protected final TaskHost host;
    private final boolean blockBackPress;

    public BackgroundTask3(TaskHost host) {
        this(host, true);
    }

    public BackgroundTask3(TaskHost host, boolean blockBackPress) {
        this.host = host;
        this.blockBackPress = blockBackPress;
    }

    public TaskHost getHost() {
        return host;
    }

    @Override
    public BackgroundTask<T> execute(java.util.concurrent.Executor executor) {
        if (blockBackPress && host != null) host.setDisableBackPress(true);
        return super.execute(executor);
    }

    @Override
    protected boolean canDeliver() {
        return host == null || !host.isActivityDestroyed();
    }

    @Override
    public void onError(Throwable error) {
        super.onError(error);
        if (canDeliver() && host != null && host.getActivity() != null) {
            android.widget.Toast.makeText(host.getActivity(), String.valueOf(error.getMessage()), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCleanup() {
        if (blockBackPress && host != null) host.setDisableBackPress(false);
    }
}
