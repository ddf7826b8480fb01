/*
 * Tracks WebView progress and injects up to two scripts taken from a StringPair that
 * NotificationHelper.buildPair builds with AdBlock for the current URL. The pair lives in the
 * shared reference, and the URL it was built for lives in builder. Both are updated and read while
 * holding builder's lock. When the cached pair belongs to another URL, the pair is rebuilt on the
 * executor, which then stores and injects it. At 100 percent, the progress bar is hidden and
 * refreshing stops.
 */
package idm.internet.download.manager;

import acr.browser.lightning.utils.AdBlock;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aspsine.multithreaddownload.StringPair;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProgressWebChromeClient extends WebChromeClient {
  /**
   * Injection happens only while this shared flag is true.
   */
  private final AtomicBoolean running;
  private final MaterialProgressBar progressBar;
  private final SwipeRefreshLayout refreshLayout;
  private final AtomicReference reference;
  /**
   * Holds the URL of the cached pair and also serves as the lock for the pair and URL together.
   */
  private final StringBuilder builder;
  private final ExecutorService executor;
  private final AdBlock adBlock;
  /**
   * Computed once per client and passed to every buildPair call.
   */
  private final String tag = NotificationHelper.getLabel(10);

  public ProgressWebChromeClient(AtomicBoolean running, AtomicReference reference, StringBuilder builder, ExecutorService executor, AdBlock adBlock, MaterialProgressBar progressBar, SwipeRefreshLayout refreshLayout) {
    this.running = running;
    this.reference = reference;
    this.builder = builder;
    this.executor = executor;
    this.adBlock = adBlock;
    this.progressBar = progressBar;
    this.refreshLayout = refreshLayout;
  }

  @Override
  public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);
      try {
          if (running.get()) {
              String url = view.getUrl();
              // A cached pair for this URL is injected at once on the calling thread.
              if (isPairFor(url)) {
                  if (null != reference.get()) {
                      if (!TextUtils.isEmpty(((StringPair) reference.get()).getFirst()))
                          NotificationHelper.injectScript(view, ((StringPair) reference.get()).getFirst());
                      if (!TextUtils.isEmpty(((StringPair) reference.get()).getSecond()))
                          NotificationHelper.injectScript(view, ((StringPair) reference.get()).getSecond());
                  }
              } else {
                  // Otherwise the pair is built off this thread. Several progress events may queue
                  // jobs before one finishes, so updateLinks checks again before rebuilding.
                  executor.execute(() -> {
                      updateLinks(reference, builder, url, adBlock, view);
                  });
              }
          }
      } catch (Throwable ignore) {
      }
      if (newProgress >= 100) {
          try {
              progressBar.setVisibility(View.GONE);
          } catch (Exception ignore) {
          }
          try {
              refreshLayout.setRefreshing(false);
          } catch (Throwable ignore) {
          }
      }
  }


  //////////////////////////////////////////////////
  // UTILITY METHODS //
  //////////////////////////////////////////////////

  private void updateLinks(AtomicReference reference, StringBuilder builder, String url, AdBlock adBlock, WebView view) {
    try {
      // The pair is built outside the lock. The reference and URL are then replaced together, so
      // isPairFor never sees a new pair next to an old URL.
      if (!isPairFor(url)) {
        Object pair = NotificationHelper.buildPair(adBlock, url, 0, tag);
        synchronized (builder) {
          reference.set(pair);
          builder.setLength(0);
          builder.append(url);
        }
      }
      // Injects whatever pair is current at this point, which another job may have set.
      if (null != reference.get()) {
        if (!TextUtils.isEmpty(((StringPair) reference.get()).getFirst()))
          NotificationHelper.injectScript(view, ((StringPair) reference.get()).getFirst());
        if (!TextUtils.isEmpty(((StringPair) reference.get()).getSecond()))
          NotificationHelper.injectScript(view, ((StringPair) reference.get()).getSecond());
      }
    } catch (Throwable ignore) {
    }
  }

  /**
   * True only when a pair is cached and it was built for exactly this URL. A null url gives false.
   */
  private boolean isPairFor(String url) {
    synchronized (builder) {
      return null != reference.get() && builder.toString().equals(url);
    }
  }

}
