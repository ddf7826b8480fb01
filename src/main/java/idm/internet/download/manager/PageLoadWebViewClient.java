/*
 * Updates the page UI as a WebView loads. When a page finishes, the progress bar is hidden and the
 * pull-to-refresh spinner is stopped. When a page starts, it can inject a script that makes the
 * body transparent on pages with an img, audio or video element but no div. The PinchWebview is
 * then made visible after a short delay.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.PinchWebview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class PageLoadWebViewClient extends WebViewClient {

  private final MaterialProgressBar progressBar;
  private final SwipeRefreshLayout refreshLayout;
  private final boolean skipScript;
  private final PinchWebview pinchWebview;

  public PageLoadWebViewClient(boolean skipScript, PinchWebview pinchWebview, MaterialProgressBar progressBar, SwipeRefreshLayout refreshLayout) {
    this.skipScript = skipScript;
    this.pinchWebview = pinchWebview;
    this.progressBar = progressBar;
    this.refreshLayout = refreshLayout;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    // Each UI update sits in its own try block, so a failure in one does not skip the other.
    try {
      progressBar.setVisibility(View.GONE);
    } catch (Exception ignore) {
    }
    try {
      refreshLayout.setRefreshing(false);
    } catch (Throwable ignore) {
    }
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // inject JavaScript that makes the body background transparent on plain media pages
      if (!skipScript) {
          NotificationHelper.injectScript(view, "(function(){try {if(document) {if(document.querySelector('img, audio, video') !== null && document.querySelector('div') === null) {var body = document.querySelector('body');body.style.backgroundColor = '#00000000';}}} catch(err13){} })();");
      }
      // Visibility is set 50 ms later through the view's own post queue, not at once.
      pinchWebview.postDelayed(() -> PageLoadWebViewClient.showWebView(pinchWebview), 50);
  }

  public static void showWebView(PinchWebview pinchWebview) {
    pinchWebview.setVisibility(View.VISIBLE);
  }


}
