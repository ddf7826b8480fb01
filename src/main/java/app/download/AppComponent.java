package app.download;

/**
 * The download side's component: one for the process, reached through get() or getInstance(),
 * handing out the stores and services that the tasks share.
 */
public final class AppComponent {
    private static final AppComponent INSTANCE = new AppComponent();

    private AppComponent() {
    }

    public static AppComponent get() {
        return INSTANCE;
    }

    public static AppComponent getInstance() {
        return INSTANCE;
    }
}
