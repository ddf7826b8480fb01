/*
 * Dagger members injector for PageResourceListActivity. create builds it from an EventBus provider
 * and an AdBlock provider, and injectMembers sets the activity's mEventBus and then its mAdBlock
 * from them. Each static inject method sets one field.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.utils.AdBlock;

import app.download.EventBus;
import dagger.MembersInjector;

import javax.inject.Provider;

public final class PageResourceListActivity_MembersInjector implements MembersInjector<PageResourceListActivity> {
	private final Provider<AdBlock> mAdBlockProvider;
	 private final Provider<EventBus> mEventBusProvider;

	/**
	 * Parameters come in the order EventBus then AdBlock, which is the reverse of the field
	 * declarations; create passes them in the same order.
	 */
	public PageResourceListActivity_MembersInjector( Provider<EventBus> eventBusProvider,  Provider<AdBlock> adBlockProvider) {
		this.mEventBusProvider = eventBusProvider;
		this.mAdBlockProvider = adBlockProvider;
	}

	public static MembersInjector<PageResourceListActivity> create( Provider<EventBus> eventBusProvider, Provider<AdBlock> adBlockProvider) {
		return new PageResourceListActivity_MembersInjector(eventBusProvider, adBlockProvider);
	}

	/**
	 * Pulls a value from each provider on every call, so each injection gets whatever the
	 * provider's scope hands out.
	 */
	public void injectMembers(PageResourceListActivity instance) {
		injectMEventBus(instance, (EventBus) this.mEventBusProvider.get());
		injectMAdBlock(instance, (AdBlock) this.mAdBlockProvider.get());
	}

	public static void injectMEventBus( PageResourceListActivity instance,  EventBus eventBus) {
		instance.mEventBus = eventBus;
	}

	public static void injectMAdBlock( PageResourceListActivity instance,  AdBlock adBlock) {
		instance.mAdBlock = adBlock;
	}
}
