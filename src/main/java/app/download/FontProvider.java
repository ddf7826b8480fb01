package app.download;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.core.provider.FontRequest;

/**
 * Queries fonts from a font provider and builds {@link Typeface} objects out of the results.
 *
 * @see FontFamilyResult
 * @see FontFile
 */
public class FontProvider {

    /**
     * Fetches the font family described by the given request.
     *
     * @param context  application context
     * @param cancellationSignal a {@link CancellationSignal} passed on to the fetch.
     * @param request the query for the font provider.
     * @throws PackageManager.NameNotFoundException if the font provider is not found.
     *
     * @return the {@link FontFamilyResult} of the query.
     *
     * @see #buildTypeface(Context, CancellationSignal, FontFile[])
     */
    public static FontFamilyResult fetchFontFamily(
            Context context,
            CancellationSignal cancellationSignal,
            FontRequest request) throws PackageManager.NameNotFoundException {
        return FontProviderFetcher.fetchFonts(context, request, cancellationSignal);
    }

    /**
     * Builds the {@link Typeface} object out of the given fonts.
     *
     * @param context application context.
     * @param cancellationSignal a {@link CancellationSignal} passed on to the loader.
     * @param fonts fonts returned from {@link #fetchFontFamily(Context, CancellationSignal, FontRequest)}
     */
    public static Typeface buildTypeface(Context context,
            CancellationSignal cancellationSignal, FontFile[] fonts) {
        return TypefaceLoader.createFromFiles(context, cancellationSignal, fonts, 0);
    }

    /**
     * Builds a Typeface for the request, either blocking or asynchronously.
     *
     * @param context A application context
     * @param request A {@link FontRequest} object that identifies the provider and query for the request
     * @param style A desired text style
     * @param isBlockingFetch a flag for blocking/non-blocking fetch.
     * @param timeout the fetch timeout, used for the blocking fetch.
     * @param handler A handler on which the provided callback should be executed
     * @param callback A callback that invokes when new font has been fetched.
     */
    public static Typeface getFont(
            Context context, FontRequest request, int style,
            boolean isBlockingFetch, int timeout, Handler handler,
            FontCallback callback) {
        // The callback is wrapped together with the handler, so both paths report results through
        // the same dispatcher.
        final FontCallbackDispatcher callbackWrapper = new FontCallbackDispatcher(
                callback, handler);
        if (isBlockingFetch) {
            // The timeout is used only here. The async path ignores it.
            return FontRequestExecutor.executeBlocking(
                    context, request, callbackWrapper, style, timeout);
        } else {
            // The async call passes null in place of the timeout-related argument, and its result
            // depends on the executor.
            return FontRequestExecutor.executeAsync(
                    context, request, style, null, callbackWrapper);
        }
    }

    /**
     * A font callback object that passed to {@link #getFont(Context, FontRequest, int, boolean, int, Handler, FontCallback)} method.
     * Both methods must be overridden.
     */
    public static class FontCallback {
        /**
         * Called when the font is retrieved.
         *
         * @param typeface  A font typeface object.
         */
        public void onTypefaceRetrieved(Typeface typeface) {
            // "throw null" raises a NullPointerException. A subclass that fails to override this
            // method, or calls super, crashes when the font arrives.
            throw null;
        }

        /**
         * Called when request to fetch font is failed.
         *
         * @param reason a reason code.
         */
        public void onTypefaceRequestFailed(int reason) {
            // Like onTypefaceRetrieved, this fails with a NullPointerException unless it is
            // overridden without calling super.
            throw null;
        }
    }

    /**
     * Used by {@link #fetchFontFamily(Context, CancellationSignal, FontRequest)} to return the result.
     *
     * @see #buildTypeface(Context, CancellationSignal, FontFile[])
     */
    public static class FontFamilyResult {

        public final int statusCode;
        public final FontFile[] fonts;

        /**
         * Constructs the result
         *
         * @param statusCode a status code
         * @param fonts a array of {@link FontFile}.
         */
        @Deprecated
        public FontFamilyResult(int statusCode, FontFile[] fonts) {
            this.statusCode = statusCode;
            // The array is stored as given, and getFonts returns that same array, so changes made
            // through either reference are visible to the other.
            this.fonts = fonts;
        }

        /**
         * Constructs the result
         *
         * @param statusCode a status code
         * @param fonts a array of {@link FontFile}.
         */
        public static FontFamilyResult create(int statusCode, FontFile[] fonts) {
            // This only delegates to the deprecated constructor and adds no checks. A null or
            // empty fonts array is accepted.
            return new FontFamilyResult(statusCode, fonts);
        }

        /**
         * Returns a array of {@link FontFile}.
         */
        public FontFile[] getFonts() {
            return fonts;
        }

        /**
         * Returns the status code
         */
        public int getStatusCode() {
            return statusCode;
        }

    }

    /**
     * Used by {@link FontFamilyResult} to represent one font file and its related information.
     */
    public static class FontFile {
        public final Uri uri;
        public final int ttcIndex;
        public final int weight;
        public final boolean italic;
        public final int resultCode;

        /**
         * Constructs a result for fetching one font
         *
         * @param uri a font URI, must not be null.
         * @param ttcIndex an index in a TTC (TrueType Collection) file.
         * @param weight a weight of the font.
         * @param italic an italic of the font.
         * @param resultCode a result code.
         */
        @Deprecated
        public FontFile(Uri uri, int ttcIndex,
                int weight, boolean italic,
                int resultCode) {
            // Only uri is passed through Preconditions2.checkNotNull. ttcIndex, weight and
            // resultCode are stored with no range checks.
            this.uri = Preconditions2.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        /**
         * Constructs a result for fetching one font
         *
         * @param uri a font URI, must not be null.
         * @param ttcIndex an index in a TTC (TrueType Collection) file.
         * @param weight a weight of the font.
         * @param italic an italic of the font.
         * @param resultCode a result code.
         */
        public static FontFile create(Uri uri, int ttcIndex,
                int weight, boolean italic,
                int resultCode) {
            return new FontFile(uri, ttcIndex, weight, italic, resultCode);
        }

        /**
         * Returns the result code of fetching one font.
         */
        public int getResultCode() {
            return resultCode;
        }

        /**
         * Returns a flag indicating whether this font file is italic.
         *
         * @see FontFile#getWeight()
         */
        public boolean isItalic() {
            return italic;
        }

        /**
         * Returns a URI pointing to the font data.
         */
        public Uri getUri() {
            return uri;
        }

        /**
         * Returns the index in a TTC (TrueType Collection) file.
         */
        public int getTtcIndex() {
            return ttcIndex;
        }

        /**
         * Returns the weight value for this entry.
         */
        public int getWeight() {
            return weight;
        }
    }

}
