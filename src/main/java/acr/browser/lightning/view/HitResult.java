/*
 * A holder for a url, a src and a title. The constructor and each setter store null in place of a
 * null or empty string, so every getter returns either null or a non-empty string.
 */
package acr.browser.lightning.view;

import android.text.TextUtils;

public class HitResult {

    private String url;

    private String src;

    private String title;

    /**
     * All three fields start out null.
     */
    public HitResult() {
    }

    public HitResult(String url, String src, String title) {
        this.url = TextUtils.isEmpty(url) ? null : url;
        this.src = TextUtils.isEmpty(src) ? null : src;
        this.title = TextUtils.isEmpty(title) ? null : title;
    }

    public String getSrc() {
        return src;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setSrc(String src) {
        this.src = TextUtils.isEmpty(src) ? null : src;
    }

    public void setTitle(String title) {
        this.title = TextUtils.isEmpty(title) ? null : title;
    }

    public void setUrl(String url) {
        this.url = TextUtils.isEmpty(url) ? null : url;
    }
}
