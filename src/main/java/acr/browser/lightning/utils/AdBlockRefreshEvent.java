package acr.browser.lightning.utils;

/**
 * Bus event. The filter lists or hosts lists changed: the ad-block engine reloads everything.
 */
public class AdBlockRefreshEvent {
}
