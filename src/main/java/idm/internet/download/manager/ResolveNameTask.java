/*
 * Resolves a file name through a NameResolver in a background task and passes the result to a
 * DialogCallback. withName must be called before execute. Otherwise resolve receives null.
 */
package idm.internet.download.manager;

import app.download.BackgroundTask3;
import app.download.DialogCallback;
import app.download.NameResolver;
import app.download.TaskHost;

public class ResolveNameTask extends BackgroundTask3<String> {

    private String name;
    private final NameResolver resolver;
    private final DialogCallback callback;
    private final FileNameOkListener listener;

    public ResolveNameTask(FileNameOkListener listener, TaskHost host, NameResolver resolver, DialogCallback callback) {
        super(host);

        this.listener = listener;
        this.resolver = resolver;
        this.callback = callback;
    }

    @Override
    public String doInBackground() {
        // The resolver's result is cast to String, so any other type throws ClassCastException
        // here.
        return (String) resolver.resolve(name);
    }

    @Override
    public void onSuccess2(String result) {
        // With a null callback, the resolved name is dropped.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Returns this, so the call can be chained with execute().
     */
    public BackgroundTask3<String> withName(String name) {
        this.name = name;
        return this;
    }
}
