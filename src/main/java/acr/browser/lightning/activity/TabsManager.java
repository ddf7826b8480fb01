package acr.browser.lightning.activity;

import acr.browser.lightning.view.LightningView;

import java.util.ArrayList;
import java.util.List;

/**
 * The open tabs of one browser screen, in order, and which of them is shown.
 */
public class TabsManager {

    private final List<LightningView> tabs = new ArrayList<>();
    private LightningView currentTab;

    public synchronized LightningView getCurrentTab() {
        return currentTab;
    }

    public synchronized int size() {
        return tabs.size();
    }

    public synchronized int indexOfTab(LightningView tab) {
        return tabs.indexOf(tab);
    }

    public synchronized int indexOfCurrentTab() {
        return tabs.indexOf(currentTab);
    }

    public synchronized int last() {
        return tabs.size() - 1;
    }

    public synchronized List<LightningView> getAllTabs() {
        return new ArrayList<>(tabs);
    }

    public synchronized LightningView getTabAtPosition(int position) {
        return position < 0 || position >= tabs.size() ? null : tabs.get(position);
    }

    public synchronized LightningView getTabById(int id) {
        for (LightningView tab : tabs) {
            if (tab.getId() == id) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Adds tab after position (at the end when position is out of range).
     */
    public synchronized void addTab(LightningView tab, int position) {
        if (position < 0 || position >= tabs.size()) {
            tabs.add(tab);
        } else {
            tabs.add(position + 1, tab);
        }
    }

    public synchronized LightningView switchToTab(int position) {
        LightningView tab = getTabAtPosition(position);
        if (tab != null) {
            currentTab = tab;
        }
        return tab;
    }

    /**
     * Removes and destroys the tab at position; true when it was the current tab, which is then
     * none until another is switched to.
     */
    public synchronized boolean deleteTab(int position) {
        LightningView tab = getTabAtPosition(position);
        if (tab == null) {
            return false;
        }
        tabs.remove(position);
        boolean current = tab == currentTab;
        if (current) {
            currentTab = null;
        }
        tab.onDestroy();
        return current;
    }

    public synchronized void shutdown() {
        for (LightningView tab : tabs) {
            tab.onDestroy();
        }
        tabs.clear();
        currentTab = null;
    }
}
