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

    private static DownloadScheduler scheduler;

    /** The download scheduler's store (the main screen's list: add to / remove from the scheduler). */
    public static synchronized DownloadScheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new DownloadScheduler(DownloadDatabase.getInstance(DbUtils2.getAppContext()));
        }
        return scheduler;
    }

    /** The app's download database (model-and-database). */
    public DownloadDatabase getDownloadDatabase() {
        return DownloadDatabase.getInstance(DbUtils2.getAppContext());
    }

    public DownloadDatabase getDatabase() {
        return getDownloadDatabase();
    }

    /** The download engine's store (download-engine-and-services): the download database. */
    public DownloadDatabase getService() {
        return getDownloadDatabase();
    }

    public DownloadDatabase getLimitStore() {
        return getDownloadDatabase();
    }

    /** Drops the stored downloads of this link; the download then saved or started takes their place. */
    public void removeUrl(String url) {
        java.util.List<String> tags = new java.util.ArrayList<>();
        try (android.database.Cursor c = getDownloadDatabase().getReadableDatabase().rawQuery("select tag from downloads where uri = ?", new String[]{url})) {
            while (c.moveToNext()) {
                tags.add(c.getString(0));
            }
        }
        getDownloadDatabase().deleteAll(tags);
    }

    /** Deletes the stored download with this tag and its part rows. */
    public void deleteTask(String tag) {
        getDownloadDatabase().delete(tag);
    }

    /** The settings store (download folder, its path map of chosen folder URIs, defaults). */
    public PreferenceStore2<Object, Object> getDownloadSettings() {
        return DbUtils2.getSettings(DbUtils2.getAppContext());
    }

    private final ProxyRepository proxyRepository = new ProxyRepository();

    /** The named proxies. */
    public ProxyRepository getProxyRepository() {
        return proxyRepository;
    }
}
