/*
 * Dagger members injector for BrowserHistoryActivity. create builds it from an EventBus provider
 * and a HistoryDatabase provider, and injectMembers writes one value from each into the activity's
 * fields. The static inject methods each set a single field and can also be called directly.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.database.HistoryDatabase;

import app.download.EventBus;
import dagger.MembersInjector;

import javax.inject.Provider;

public final class BrowserHistoryActivity_MembersInjector implements MembersInjector<BrowserHistoryActivity>{
	private final Provider<EventBus> mEventBusProvider;
	private final Provider<HistoryDatabase> mHistoryDatabaseProvider;

	public BrowserHistoryActivity_MembersInjector( Provider<EventBus> mEventBusProvider, Provider<HistoryDatabase> mHistoryDatabaseProvider) {
		this.mEventBusProvider = mEventBusProvider;
		this.mHistoryDatabaseProvider = mHistoryDatabaseProvider;
	}

	public static MembersInjector<BrowserHistoryActivity> create( Provider<EventBus> mEventBusProvider, Provider<HistoryDatabase> mHistoryDatabaseProvider) {
		return new BrowserHistoryActivity_MembersInjector(mEventBusProvider, mHistoryDatabaseProvider);
	}

	/**
	 * Calls get() on each provider once per injection, EventBus first; whether the same instance
	 * comes back each time depends on the provider's scope.
	 */
	public void injectMembers(BrowserHistoryActivity instance) {
		injectMEventBus(instance, (EventBus) this.mEventBusProvider.get());
		injectMHistoryDatabase(instance, (HistoryDatabase) this.mHistoryDatabaseProvider.get());
	}

	public static void injectMEventBus( BrowserHistoryActivity instance,  EventBus mEventBus) {
		instance.mEventBus = mEventBus;
	}

	public static void injectMHistoryDatabase( BrowserHistoryActivity instance,  HistoryDatabase mHistoryDatabase) {
		instance.mHistoryDatabase = mHistoryDatabase;
	}
}
