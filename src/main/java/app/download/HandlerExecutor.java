/*
 * Runs each submitted Runnable later on the given Looper's thread by posting it to a Handler.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;

public class HandlerExecutor implements TaskRunner {

	public final Handler handler;

	public HandlerExecutor(Looper looper) {
		this.handler = new Handler(looper);
	}

	@Override
	public synchronized void execute(Runnable command) {
		handler.post(command);
	}
}
