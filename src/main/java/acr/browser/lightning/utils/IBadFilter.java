package acr.browser.lightning.utils;

/**
 * Tells whether a filter (by its id, or a host by its hash) was turned off by the user as a bad
 * filter, so the engine skips it.
 */
public interface IBadFilter {
    boolean isBadFilter(int id);
}
