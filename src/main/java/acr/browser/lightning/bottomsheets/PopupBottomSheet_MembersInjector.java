/*
 * Fills PopupBottomSheet's package-private mAdBlock field from a Provider. injectMembers takes one
 * AdBlock from the provider per call and the static setter assigns the field directly. That direct
 * assignment only works while this class stays in the sheet's package.
 */
package acr.browser.lightning.bottomsheets;

import acr.browser.lightning.utils.AdBlock;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PopupBottomSheet_MembersInjector
        implements MembersInjector<PopupBottomSheet> {
    private final Provider<AdBlock> mAdBlockProvider;

    public PopupBottomSheet_MembersInjector(Provider<AdBlock> mAdBlockProvider) {
        this.mAdBlockProvider = mAdBlockProvider;
    }

    public static MembersInjector<PopupBottomSheet> create(Provider<AdBlock> mAdBlockProvider) {
        return new PopupBottomSheet_MembersInjector(mAdBlockProvider);
    }

    @Override
    public void injectMembers(PopupBottomSheet instance) {
        injectMAdBlock(instance, mAdBlockProvider.get());
    }

    public static void injectMAdBlock(PopupBottomSheet instance, AdBlock mAdBlock) {
        instance.mAdBlock = mAdBlock;
    }
}
