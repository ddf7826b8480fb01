package acr.browser.lightning.utils;

/**
 * Bus event. The bad-filter list changed: the ad-block engine reloads it.
 */
public class AdBlockBadFilterRefreshEvent {
}
