/*
 * Fills ActivityLifecycleListener's protected mHistoryDatabase field from a Provider.
 * injectMembers asks the provider for a value on every call and passes it to the static setter,
 * which assigns the field directly. That direct assignment depends on this class sharing the
 * listener's package.
 */
package acr.browser.lightning.app;

import acr.browser.lightning.database.HistoryDatabase;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActivityLifecycleListener_MembersInjector
        implements MembersInjector<ActivityLifecycleListener> {
    private final Provider<HistoryDatabase> mHistoryDatabaseProvider;

    public ActivityLifecycleListener_MembersInjector(
            Provider<HistoryDatabase> mHistoryDatabaseProvider) {
        this.mHistoryDatabaseProvider = mHistoryDatabaseProvider;
    }

    public static MembersInjector<ActivityLifecycleListener> create(
            Provider<HistoryDatabase> mHistoryDatabaseProvider) {
        return new ActivityLifecycleListener_MembersInjector(mHistoryDatabaseProvider);
    }

    @Override
    public void injectMembers(ActivityLifecycleListener instance) {
        injectMHistoryDatabase(instance, mHistoryDatabaseProvider.get());
    }

    public static void injectMHistoryDatabase(
            ActivityLifecycleListener instance, HistoryDatabase mHistoryDatabase) {
        instance.mHistoryDatabase = mHistoryDatabase;
    }
}
