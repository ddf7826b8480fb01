/*
 * Dagger members injector for ShortcutMenuStripSettingsActivity. It holds a single BookmarkManager
 * provider, and injectMembers writes that provider's value into the activity's mBookmarkManager
 * field.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.database.BookmarkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ShortcutMenuStripSettingsActivity_MembersInjector implements MembersInjector<ShortcutMenuStripSettingsActivity> {
	 private final Provider<BookmarkManager> mBookmarkManagerProvider;

	public ShortcutMenuStripSettingsActivity_MembersInjector( Provider<BookmarkManager> mBookmarkManagerProvider) {
		this.mBookmarkManagerProvider = mBookmarkManagerProvider;
	}

	public static MembersInjector<ShortcutMenuStripSettingsActivity> create( Provider<BookmarkManager> mBookmarkManagerProvider) {
		return new ShortcutMenuStripSettingsActivity_MembersInjector(mBookmarkManagerProvider);
	}

	/**
	 * Calls get() once per injection; the static injectMBookmarkManager can also set the field
	 * directly without a provider.
	 */
	public void injectMembers(ShortcutMenuStripSettingsActivity instance) {
		injectMBookmarkManager(instance, (BookmarkManager) this.mBookmarkManagerProvider.get());
	}

	public static void injectMBookmarkManager( ShortcutMenuStripSettingsActivity instance,  BookmarkManager bookmarkManager) {
		instance.mBookmarkManager = bookmarkManager;
	}
}
