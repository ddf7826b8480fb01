/*
 * Checks that Robolectric starts BrowserApp as the application and that getBus returns the same
 * bus for the application and for its application context. It then registers a subscriber, posts
 * an AdBlockRefreshEvent and expects that very object to reach onRefresh before post returns.
 */
package acr.browser.lightning.app;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import acr.browser.lightning.utils.AdBlockRefreshEvent;
import app.download.MethodAnnotation;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BrowserAppTest {

    /**
     * Holds the last event delivered to onRefresh, the method marked with MethodAnnotation.
     */
    public static class Subscriber {
        AdBlockRefreshEvent received;

        @MethodAnnotation
        public void onRefresh(AdBlockRefreshEvent event) {
            received = event;
        }
    }

    @Test
    public void startsAsTheManifestsApplicationWithOneBusForEveryContext() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BrowserApp);
        assertSame(BrowserApp.getBus(app), BrowserApp.getBus(app.getApplicationContext()));

        Subscriber subscriber = new Subscriber();
        BrowserApp.getBus(app).register(subscriber);
        AdBlockRefreshEvent event = new AdBlockRefreshEvent();
        BrowserApp.getBus(app).post(event);
        assertSame(event, subscriber.received);
    }
}
