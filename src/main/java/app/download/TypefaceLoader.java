/*
 * Turns font resources and font provider requests into Typeface objects and caches the results. A
 * builder matched to the device's API level does the actual font construction, and loadFont picks
 * between a provider fetch and local font files based on the parsed resource entry. Results are
 * stored in a 16-entry LRU cache keyed by package, family, weight, resource id and style, which
 * getCached reads back.
 */
package app.download;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.collection.LruCache;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.content.res.ResourcesCompat;

public class TypefaceLoader {
    /**
     * Chosen once when the class loads; every font build here goes through this builder.
     */
    public static final FontBuilder IMPL;

    /**
     * Least-recently-used entries are evicted once more than 16 typefaces are stored.
     */
    public static final LruCache<String, Typeface> CACHE;

    static {
        // Newest API first, so each device gets the most specific builder; below API 26 the compat
        // builder is used only when its isSupported check passes.
        if (Build.VERSION.SDK_INT >= 29) {
            IMPL = new Api29FontBuilder();
        } else if (Build.VERSION.SDK_INT >= 28) {
            IMPL = new Api28FontBuilder();
        } else if (Build.VERSION.SDK_INT >= 26) {
            IMPL = new Api26FontBuilder();
        } else if (CompatFontBuilder.isSupported()) {
            IMPL = new CompatFontBuilder();
        } else {
            IMPL = new DefaultFontBuilder();
        }
        CACHE = new LruCache<>(16);
    }

    /**
     * Joins the parts with dashes in the order package, family, weight, resId, style. For example,
     * package app, family serif, weight 400, resId 42 and style 1 give "app-serif-400-42-1"; a
     * null family appears as "null".
     */
    public static String createKey(Resources resources, int resId, String fontFamily, int weight, int style) {
        return new StringBuilder(resources.getResourcePackageName(resId)).append('-').append(fontFamily).append('-').append(weight).append('-').append(resId).append('-').append(style).toString();
    }

    public static Typeface getCached(Resources resources, int id, String fontFamily, int weight, int style) {
        return CACHE.get(createKey(resources, id, fontFamily, weight, style));
    }

    /**
     * Only a non-null result is cached, so a failed load is tried again on the next call.
     */
    public static Typeface loadAndCache(Context context, Resources resources, int id, String fontFamily, int weight, int style) {
        Typeface typeface = IMPL.createFromResourcesFontFile(context, resources, id, fontFamily, style);
        if (typeface != null) {
            String key = createKey(resources, id, fontFamily, weight, style);
            CACHE.put(key, typeface);
        }
        return typeface;
    }

    /**
     * Returns the system typeface for a family name, or null for a null or empty name. An unknown
     * family comes back equal to the default typeface, so that case is also reported as null.
     */
    public static Typeface findSystemTypeface(String fontFamily) {
        if (fontFamily == null || fontFamily.isEmpty()) {
            return null;
        }
        Typeface created = Typeface.create(fontFamily, 0);
        return (created == null || created.equals(Typeface.create(Typeface.DEFAULT, 0))) ? null : created;
    }

    public static Typeface createFromFiles(Context context, CancellationSignal cancellationSignal, FontProvider.FontFile[] fontFiles, int style) {
        return IMPL.createFromFontInfo(context, cancellationSignal, fontFiles, style);
    }

    /**
     * The context is only checked for null; the result depends on the typeface and style alone.
     */
    public static Typeface createStyled(Context context, Typeface typeface, int style) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        return Typeface.create(typeface, style);
    }

    /**
     * Bridges provider callbacks to a ResourcesCompat callback, doing nothing when that callback
     * is null.
     */
    public static class FontCallbackAdapter extends FontProvider.FontCallback {
        public ResourcesCompat.FontCallback callback;

        public FontCallbackAdapter(ResourcesCompat.FontCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onTypefaceRequestFailed(int reason) {
            if (this.callback != null) {
                this.callback.onFontRetrievalFailed(reason);
            }
        }

        @Override
        public void onTypefaceRetrieved(Typeface typeface) {
            if (this.callback != null) {
                this.callback.onFontRetrieved(typeface);
            }
        }
    }

    /**
     * Provider entries first try a matching system font and return it at once; otherwise they
     * fetch through FontProvider. File-family entries are built by the API-specific builder, and
     * the callback gets either success or failure code -3. Any non-null typeface from either path
     * is cached under the same key as createKey.
     */
    public static Typeface loadFont(Context context, FontResourcesParserCompat.FamilyResourceEntry entry, Resources resources, int id, String fontFamily, int weight, int style, ResourcesCompat.FontCallback callback, Handler handler, boolean isRequestFromLayout) {
        Typeface typeface;
        if (entry instanceof FontResourcesParserCompat.ProviderResourceEntry) {
            FontResourcesParserCompat.ProviderResourceEntry providerEntry = (FontResourcesParserCompat.ProviderResourceEntry) entry;
            // A system font hit skips the provider fetch and is returned without being added to
            // CACHE.
            Typeface cachedTypeface = findSystemTypeface(providerEntry.getSystemFontFamilyName());
            if (cachedTypeface != null) {
                if (callback != null) {
                    callback.callbackSuccessAsync(cachedTypeface, handler);
                }
                return cachedTypeface;
            }
            // Requests from a layout block only when the entry's fetch strategy is 0; other
            // requests block only when no callback is given to receive an async result.
            boolean isBlockingFetch = isRequestFromLayout ? providerEntry.getFetchStrategy() == 0 : callback == null;
            // The entry's timeout applies only to layout requests; all other requests pass -1.
            int timeoutMilliseconds = isRequestFromLayout ? providerEntry.getTimeout() : -1;
            Handler replyHandler = ResourcesCompat.FontCallback.getHandler(handler);
            FontCallbackAdapter fontCallback = new FontCallbackAdapter(callback);
            typeface = FontProvider.getFont(context, providerEntry.getRequest(), style, isBlockingFetch, timeoutMilliseconds, replyHandler, fontCallback);
        } else {
            // Any entry that is not a provider entry is cast to a font-family-files entry, so
            // another entry type would fail with a ClassCastException here.
            typeface = IMPL.createFromFontFamilyFilesResourceEntry(context, (FontResourcesParserCompat.FontFamilyFilesResourceEntry) entry, resources, style);
            if (callback != null) {
                if (typeface != null) {
                    callback.callbackSuccessAsync(typeface, handler);
                } else {
                    callback.callbackFailAsync(-3, handler);
                }
            }
        }
        // A non-blocking provider fetch can return null, in which case nothing is cached.
        if (typeface != null) {
            CACHE.put(createKey(resources, id, fontFamily, weight, style), typeface);
        }
        return typeface;
    }
}
