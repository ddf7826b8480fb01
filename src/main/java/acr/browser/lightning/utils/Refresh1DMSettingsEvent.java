package acr.browser.lightning.utils;

/**
 * Bus event. Settings were changed on another screen (the torrent details screen): MainActivity
 * reloads them.
 */
public class Refresh1DMSettingsEvent {
}
