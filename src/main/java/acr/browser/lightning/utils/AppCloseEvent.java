package acr.browser.lightning.utils;

/**
 * Bus event. The app is being closed (an exit action): MainActivity notes it so it stops its own work.
 */
public class AppCloseEvent {
}
