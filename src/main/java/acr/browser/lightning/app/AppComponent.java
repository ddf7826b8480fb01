package acr.browser.lightning.app;

import acr.browser.lightning.database.HistoryDatabase;

import app.download.EventBus;

import javax.inject.Provider;

/**
 * The app component, written by hand: feeds the @Inject fields of the screens through their
 * *_MembersInjector classes. The history database is one for the application.
 */
public final class AppComponent {
    private final Provider<EventBus> busProvider;
    private final Provider<HistoryDatabase> historyDatabaseProvider;
    private HistoryDatabase historyDatabase;

    AppComponent(AppModule module) {
        busProvider = AppModule_ProvideBusFactory.create(module);
        historyDatabaseProvider = () -> {
            synchronized (this) {
                if (historyDatabase == null) {
                    historyDatabase = new HistoryDatabase(module.provideApplication());
                }
                return historyDatabase;
            }
        };
    }

    public EventBus getBus() {
        return busProvider.get();
    }
}
