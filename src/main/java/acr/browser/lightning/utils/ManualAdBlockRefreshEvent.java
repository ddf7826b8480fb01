package acr.browser.lightning.utils;

/**
 * Bus event. The manual filters changed: the ad-block engine reloads its manual rules.
 */
public class ManualAdBlockRefreshEvent {
}
