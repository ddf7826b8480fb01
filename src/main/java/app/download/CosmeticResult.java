package app.download;

/**
 * What the cosmetic rules give for a page: the CSS selectors to hide (null when none) and the
 * script text to inject.
 */
public class CosmeticResult {
    public final boolean ready;
    public final String[] selectors;
    public final String script;

    public CosmeticResult(boolean ready, String[] selectors, String script) {
        this.ready = ready;
        this.selectors = selectors;
        this.script = script;
    }

    public boolean isReady() {
        return ready;
    }

    public String[] getSelectors() {
        return selectors;
    }

    public String getScript() {
        return script;
    }
}
