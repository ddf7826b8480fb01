/*
 * Turns a FontRequest into a Typeface through getFontSync, which checks the shared cache, fetches
 * the family through FontProvider, rejects any failed font and builds the typeface with
 * TypefaceLoader. executeBlocking runs this on the caller's thread or on the single background
 * thread with a timed wait. executeAsync answers from the cache at once or hands the work to an
 * executor. Both report the Result to a FontCallbackDispatcher.
 */
package app.download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.core.provider.FontRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Fetches a requested font from its provider and builds the typeface, on the caller's thread with
 * a time limit or in the background; built typefaces are kept by request and style.
 */
public final class FontRequestExecutor {
    /**
     * Failure reasons are negative so they cannot clash with 0 for success or with the positive
     * result codes that a provider's font rows pass through.
     */
    public static final int FAIL_REASON_PROVIDER_NOT_FOUND = -1;
    public static final int FAIL_REASON_WRONG_CERTIFICATES = -2;
    public static final int FAIL_REASON_FONT_LOAD_ERROR = -3;

    /**
     * Holds at most 16 built typefaces, keyed by key(). Only successful builds are stored, so a
     * failed request is fetched again on its next call.
     */
    public static final LruCache<String, Typeface> CACHE = new LruCache<>(16);
    /**
     * One daemon worker: background fetches run one at a time, and the thread does not keep the
     * process alive.
     */
    public static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fonts");
        t.setDaemon(true);
        return t;
    });

    private FontRequestExecutor() {
    }

    /** A built typeface, or the reason none could be built. */
    public static final class Result {
        public final Typeface typeface;
        public final int resultCode;

        public Result(Typeface typeface, int resultCode) {
            this.typeface = typeface;
            this.resultCode = resultCode;
        }

        public boolean isSuccess() {
            return resultCode == 0;
        }
    }

    /** Waits for the font up to timeout ms (-1: without limit), reports it and returns it. */
    public static Typeface executeBlocking(Context context, FontRequest request, FontCallbackDispatcher callback, int style, int timeout) {
        Result result;
        if (timeout == -1) {
            result = getFontSync(context, request, style);
        } else {
            // The timed wait also counts any time this task spends queued behind other work on the
            // single background thread.
            Future<Result> future = BACKGROUND.submit(() -> getFontSync(context, request, style));
            try {
                result = future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                future.cancel(true);
                result = new Result(null, FAIL_REASON_FONT_LOAD_ERROR);
            }
        }
        callback.dispatch(result);
        return result.typeface;
    }

    /** Returns a typeface already built for the request, else fetches it in the background and reports it. */
    public static Typeface executeAsync(Context context, FontRequest request, int style, java.util.concurrent.Executor executor, FontCallbackDispatcher callback) {
        Typeface cached = CACHE.get(key(request, style));
        if (cached != null) {
            callback.dispatch(new Result(cached, 0));
            return cached;
        }
        (executor != null ? executor : BACKGROUND).execute(() -> callback.dispatch(getFontSync(context, request, style)));
        return null;
    }

    public static String key(FontRequest request, int style) {
        // Example: identifier "abc" with style 2 gives "abc-2", so the same request in two styles
        // is cached twice.
        return request.getIdentifier() + "-" + style;
    }

    public static Result getFontSync(Context context, FontRequest request, int style) {
        String key = key(request, style);
        Typeface cached = CACHE.get(key);
        if (cached != null) {
            return new Result(cached, 0);
        }
        FontProvider.FontFamilyResult family;
        try {
            family = FontProvider.fetchFontFamily(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            return new Result(null, FAIL_REASON_PROVIDER_NOT_FOUND);
        }
        if (family.getStatusCode() != 0) {
            // Status 1, which fetchFonts returns when no certificate set matched, maps to wrong
            // certificates; any other non-zero status maps to a load error.
            return new Result(null, family.getStatusCode() == 1 ? FAIL_REASON_WRONG_CERTIFICATES : FAIL_REASON_FONT_LOAD_ERROR);
        }
        FontProvider.FontFile[] fonts = family.getFonts();
        if (fonts == null || fonts.length == 0) {
            return new Result(null, 1);
        }
        for (FontProvider.FontFile font : fonts) {
            if (font.getResultCode() != 0) {
                // The first font with a non-zero code decides the result: a negative code becomes
                // a load error, and a positive one is returned unchanged.
                return new Result(null, font.getResultCode() < 0 ? FAIL_REASON_FONT_LOAD_ERROR : font.getResultCode());
            }
        }
        Typeface typeface = TypefaceLoader.createFromFiles(context, null, fonts, style);
        if (typeface == null) {
            return new Result(null, FAIL_REASON_FONT_LOAD_ERROR);
        }
        CACHE.put(key, typeface);
        return new Result(typeface, 0);
    }
}
