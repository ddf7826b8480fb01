/*
 * Creates one HttpResponse2 per request, carrying this factory's Proxy and the connection config
 * read from app settings at each call.
 */
package app.download;

import java.net.Proxy;

public class ProxyConnectionFactory {

    public final Proxy proxy;

    public ProxyConnectionFactory(Proxy proxy) {
        this.proxy = proxy;
    }

    public BackgroundTask2 create(HttpRequest r) {
        return new HttpResponse2(
                r,
                DbUtils2.getSettings(DbUtils2.getAppContext()).getConnectionConfig(),
                proxy
        );
    }

    /** Prepares a call of the request through this factory's proxy. */
    public HttpResponse2 newCall(HttpRequest r) {
        // The cast holds because create always constructs an HttpResponse2.
        return (HttpResponse2) create(r);
    }

    public HttpResponse2 request(HttpRequest r) {
        return newCall(r);
    }
}
