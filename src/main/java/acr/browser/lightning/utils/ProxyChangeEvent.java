package acr.browser.lightning.utils;

/**
 * Bus event. The proxy setting changed: screens that hold connections apply the new proxy.
 */
public class ProxyChangeEvent {
}
