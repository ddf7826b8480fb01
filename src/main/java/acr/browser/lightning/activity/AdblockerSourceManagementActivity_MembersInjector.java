/*
 * Fills an AdblockerSourceManagementActivity's mAdBlock field with an AdBlock taken from the
 * provider given at construction.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.utils.AdBlock;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AdblockerSourceManagementActivity_MembersInjector implements MembersInjector<AdblockerSourceManagementActivity> {
  private final Provider<AdBlock> mAdBlockProvider;

  public AdblockerSourceManagementActivity_MembersInjector(Provider<AdBlock> mAdBlockProvider) {
    this.mAdBlockProvider = mAdBlockProvider;
  }

  public static MembersInjector<AdblockerSourceManagementActivity> create(Provider<AdBlock> mAdBlockProvider) {
    return new AdblockerSourceManagementActivity_MembersInjector(mAdBlockProvider);
  }

  /**
   * Static, so a caller already holding an AdBlock can assign it without any provider.
   */
  public static void injectMAdBlock(AdblockerSourceManagementActivity instance, AdBlock mAdBlock) {
    instance.mAdBlock = mAdBlock;
  }

  public void injectMembers(AdblockerSourceManagementActivity instance) {
    // Calls get() on each injection, so whether activities share one AdBlock depends on the
    // provider's scope.
    injectMAdBlock(instance, mAdBlockProvider.get());
  }
}
