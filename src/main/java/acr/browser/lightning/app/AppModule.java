package acr.browser.lightning.app;

import android.app.Application;

import app.download.EventBus;

/**
 * What the app component hands out: one event bus for the whole application.
 */
public class AppModule {
    private final Application application;
    private final EventBus bus = new EventBus();

    public AppModule(Application application) {
        this.application = application;
    }

    public Application provideApplication() {
        return application;
    }

    public EventBus provideBus() {
        return bus;
    }
}
