/*
 * Supplies the EventBus by calling AppModule.provideBus on every get(). The result is wrapped in a
 * not-null check, so a null bus fails with the given message instead of being handed to callers.
 */
package acr.browser.lightning.app;

import app.download.EventBus;
import app.download.Preconditions2;

import javax.inject.Provider;

public final class AppModule_ProvideBusFactory implements Provider<EventBus> {
    private final AppModule module;

    public AppModule_ProvideBusFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public EventBus get() {
        return provideBus(module);
    }

    public static AppModule_ProvideBusFactory create(AppModule module) {
        return new AppModule_ProvideBusFactory(module);
    }

    public static EventBus provideBus(AppModule instance) {
        return Preconditions2.checkNotNull(instance.provideBus(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
