package acr.browser.lightning.utils;

/**
 * Bus event. The hosts whitelist changed: the ad-block engine reloads it.
 */
public class AdBlockWhitelistRefreshEvent {
}
