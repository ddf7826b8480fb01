package acr.browser.lightning.app;

import app.download.EventBus;

import javax.inject.Provider;

/**
 * The app component, written by hand: feeds the @Inject fields of the screens through their
 * *_MembersInjector classes.
 */
public final class AppComponent {
    private final Provider<EventBus> busProvider;

    AppComponent(AppModule module) {
        busProvider = AppModule_ProvideBusFactory.create(module);
    }

    public EventBus getBus() {
        return busProvider.get();
    }
}
