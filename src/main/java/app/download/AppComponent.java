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

    private FilterDatabase filterStore;

    /**
     * The ad-block filter database (manual filters, hosts added by hand, bad filters).
     */
    public synchronized FilterDatabase getFilterStore() {
        if (filterStore == null) {
            filterStore = new FilterDatabase(DbUtils2.getAppContext());
        }
        return filterStore;
    }

    /** The app's download database (model-and-database). */
    public DownloadDatabase getDownloadDatabase() {
        return DownloadDatabase.getInstance(DbUtils2.getAppContext());
    }

    public DownloadDatabase getDatabase() {
        return getDownloadDatabase();
    }
}
