package acr.browser.lightning.utils;

/**
 * Bus event. A setting that changes how the download list looks was changed: MainActivity rebuilds the list when it is shown again.
 */
public class RecreateDownloadListEvent {
}
