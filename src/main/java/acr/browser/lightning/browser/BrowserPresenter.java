package acr.browser.lightning.browser;

import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.activity.TabsManager;
import acr.browser.lightning.utils.ClosedTabInfo;
import acr.browser.lightning.view.LightningView;

import android.os.Bundle;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Opens, switches and closes the tabs of a browser screen, keeping the screen's view in step with
 * the tab list.
 */
public class BrowserPresenter {

    private final BrowserActivity mView;
    private final TabsManager mTabsModel;
    private final boolean mIsIncognito;
    private final Deque<ClosedTabInfo> mClosedTabs = new ArrayDeque<>();

    public BrowserPresenter(BrowserActivity view, boolean isIncognito) {
        this.mView = view;
        this.mTabsModel = view.getTabModel();
        this.mIsIncognito = isIncognito;
    }

    /**
     * Opens url in a new tab after the current one and shows it unless background.
     */
    public LightningView newTab(String url, boolean background, DownloadInfo downloadInfo, int openerTabId, Bundle state) {
        LightningView tab = mView.createTab(url, mIsIncognito, downloadInfo, openerTabId, state);
        mTabsModel.addTab(tab, mTabsModel.indexOfCurrentTab());
        if (!background || mTabsModel.getCurrentTab() == null) {
            tabChanged(mTabsModel.indexOfTab(tab));
        }
        mView.updateTabNumber(mTabsModel.size());
        return tab;
    }

    public void tabChanged(int position) {
        LightningView tab = mTabsModel.switchToTab(position);
        if (tab != null) {
            mView.setTabView(tab);
        }
    }

    public void deleteTab(LightningView tab) {
        int position = mTabsModel.indexOfTab(tab);
        if (position != -1) {
            deleteTab(position);
        }
    }

    /**
     * Closes the tab at position, kept as the last closed tab; closing the current one shows its
     * neighbour, and closing the last tab closes the screen.
     */
    public void deleteTab(int position) {
        LightningView tab = mTabsModel.getTabAtPosition(position);
        if (tab == null) {
            return;
        }
        mClosedTabs.push(new ClosedTabInfo(tab.getUrl(), tab.getTitle(), position, tab));
        mView.onTabClosed(tab, position);
        if (mTabsModel.size() == 1) {
            closeAllTabs();
            return;
        }
        boolean current = mTabsModel.deleteTab(position);
        if (current) {
            tabChanged(Math.min(position, mTabsModel.last()));
        }
        mView.updateTabNumber(mTabsModel.size());
    }

    /**
     * The tab closed last opens again at its place (the first tab after the others), with its
     * page, history and desktop mode.
     */
    public LightningView reopenLastClosedTab() {
        ClosedTabInfo info = mClosedTabs.poll();
        if (info == null) {
            return null;
        }
        LightningView tab = mView.createTab(info.getUrl(), mIsIncognito, info.getDownloadInfo(), info.getOpenerTabId(), info.getLazyLoadBundle());
        tab.setDesktopMode(info.isDesktopMode());
        mTabsModel.addTab(tab, info.getPosition() - 1);
        tabChanged(mTabsModel.indexOfTab(tab));
        mView.updateTabNumber(mTabsModel.size());
        return tab;
    }

    public void closeAllTabs() {
        mView.removeTabView();
        mTabsModel.shutdown();
        mView.updateTabNumber(0);
        mView.closeBrowser();
    }
}
