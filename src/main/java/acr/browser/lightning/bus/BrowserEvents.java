package acr.browser.lightning.bus;

import com.aspsine.multithreaddownload.StringPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Events the browser's list screens post on the bus for the browser screen.
 */
public final class BrowserEvents {

    private BrowserEvents() {
    }

    /**
     * Open links (url and title pairs) in new tabs of the normal browser or of the incognito one.
     */
    public static final class OpenUrlInNewTab {

        public enum Location {
            NEW_TAB, INCOGNITO
        }

        public final List<StringPair> urls;
        public final Location location;
        private boolean fromHistory;
        private boolean openInBackgroundTab;

        public OpenUrlInNewTab(String url, Location location) {
            this(new ArrayList<>(Collections.singletonList(new StringPair(url, null))), location);
        }

        public OpenUrlInNewTab(List<StringPair> urls, Location location) {
            this.urls = urls;
            this.location = location;
        }

        public OpenUrlInNewTab setFromHistory(boolean fromHistory) {
            this.fromHistory = fromHistory;
            return this;
        }

        public OpenUrlInNewTab setOpenInBackgroundTab(boolean openInBackgroundTab) {
            this.openInBackgroundTab = openInBackgroundTab;
            return this;
        }

        public boolean isFromHistory() {
            return fromHistory;
        }

        public boolean isOpenInBackgroundTab() {
            return openInBackgroundTab;
        }
    }
}
