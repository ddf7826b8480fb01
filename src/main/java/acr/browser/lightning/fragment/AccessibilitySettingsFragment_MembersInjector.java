/*
 * Dagger members injector for AccessibilitySettingsFragment: it keeps a BookmarkManager provider,
 * and each injection takes one instance from it and writes that instance into the fragment's
 * mBookmarkManager field.
 */
package acr.browser.lightning.fragment;

import acr.browser.lightning.database.BookmarkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AccessibilitySettingsFragment_MembersInjector implements MembersInjector<AccessibilitySettingsFragment> {
  private final Provider<BookmarkManager> mBookmarkManagerProvider;

  public AccessibilitySettingsFragment_MembersInjector(
      Provider<BookmarkManager> mBookmarkManagerProvider) {
    this.mBookmarkManagerProvider = mBookmarkManagerProvider;
  }

  public static MembersInjector<AccessibilitySettingsFragment> create(
      Provider<BookmarkManager> mBookmarkManagerProvider) {
    return new AccessibilitySettingsFragment_MembersInjector(mBookmarkManagerProvider);
  }

  @Override
  public void injectMembers(AccessibilitySettingsFragment instance) {
    // A fresh get() is made on every injectMembers call, so how often the provider hands back the
    // same manager depends on how it was scoped.
    injectMBookmarkManager(instance, mBookmarkManagerProvider.get());
  }

  public static void injectMBookmarkManager(AccessibilitySettingsFragment instance,
      BookmarkManager mBookmarkManager) {
    instance.mBookmarkManager = mBookmarkManager;
  }
}
