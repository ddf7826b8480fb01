/*
 * Fetches the fonts matching a request's query from another package's content provider. fetchFonts
 * first calls getProvider, which resolves the request's authority, checks that the provider
 * belongs to the requested package and compares that package's signing certificates with the
 * request's certificate sets. Only after a match does query read the provider's rows into FontFile
 * entries. The outcome is wrapped in a FontFamilyResult with status 0 after a query, or status 1
 * when no certificate set matched.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks a font provider (a content provider of another package) for the fonts of a query: the
 * provider must be the requested package and carry one of the requested certificates.
 */
public final class FontProviderFetcher {
    private FontProviderFetcher() {
    }

    public static FontProvider.FontFamilyResult fetchFonts(Context context, FontRequest request, CancellationSignal cancellationSignal) throws PackageManager.NameNotFoundException {
        // getProvider throws NameNotFoundException for an unknown authority or a wrong package,
        // and fetchFonts lets that exception propagate; a null return here means only that no
        // certificate set matched.
        ProviderInfo info = getProvider(context.getPackageManager(), request, context.getResources());
        if (info == null) {
            // A provider whose certificate matches none of the request's.
            return FontProvider.FontFamilyResult.create(1, null);
        }
        // Status 0 is returned even when the query yields no rows, so callers must still check the
        // array's length.
        return FontProvider.FontFamilyResult.create(0, query(context, request, info.authority, cancellationSignal));
    }

    @SuppressLint("PackageManagerGetSignatures")
    @SuppressWarnings("deprecation")
    public static ProviderInfo getProvider(PackageManager packageManager, FontRequest request, Resources resources) throws PackageManager.NameNotFoundException {
        String authority = request.getProviderAuthority();
        ProviderInfo info = packageManager.resolveContentProvider(authority, 0);
        if (info == null) {
            throw new PackageManager.NameNotFoundException("No package found for authority: " + authority);
        }
        if (!info.packageName.equals(request.getProviderPackage())) {
            throw new PackageManager.NameNotFoundException("Found content provider " + authority + ", but package was not " + request.getProviderPackage());
        }
        PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName, PackageManager.GET_SIGNATURES);
        List<byte[]> signatures = new ArrayList<>();
        for (Signature signature : packageInfo.signatures) {
            signatures.add(signature.toByteArray());
        }
        // Certificates given directly in the request take precedence; otherwise they are read from
        // the array resource whose id the request carries.
        List<List<byte[]>> certificates = request.getCertificates() != null
                ? request.getCertificates()
                : FontResourcesParserCompat.readCerts(resources, request.getCertificatesArrayResId());
        for (List<byte[]> set : certificates) {
            // A set matches when it has as many entries as the package has signatures and each of
            // its entries is among them, in any order: set [B, A] matches signatures [A, B].
            if (set.size() == signatures.size() && sameBytes(set, signatures)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Checks only that every array in a has an array with equal contents in b, so an empty a
     * yields true; callers pair this with a size check.
     */
    public static boolean sameBytes(List<byte[]> a, List<byte[]> b) {
        for (byte[] x : a) {
            boolean found = false;
            for (byte[] y : b) {
                if (Arrays.equals(x, y)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    public static FontProvider.FontFile[] query(Context context, FontRequest request, String authority, CancellationSignal cancellationSignal) {
        ArrayList<FontProvider.FontFile> result = new ArrayList<>();
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();
        Uri fileBaseUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath("file").build();
        String[] projection = {"_id", "file_id", "font_ttc_index", "font_variation_settings", "font_weight", "font_italic", "result_code"};
        // The request's query string is bound to the provider's "query = ?" selection. The try
        // block closes the cursor, and a null cursor or zero rows leaves the result empty.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, "query = ?", new String[]{request.getQuery()}, null, cancellationSignal)) {
            if (cursor != null && cursor.getCount() > 0) {
                int resultCodeColumn = cursor.getColumnIndex("result_code");
                int idColumn = cursor.getColumnIndex("_id");
                int fileIdColumn = cursor.getColumnIndex("file_id");
                int ttcIndexColumn = cursor.getColumnIndex("font_ttc_index");
                int weightColumn = cursor.getColumnIndex("font_weight");
                int italicColumn = cursor.getColumnIndex("font_italic");
                while (cursor.moveToNext()) {
                    // Missing columns fall back to defaults: result code 0, TTC index 0, weight
                    // 400 and not italic.
                    int resultCode = resultCodeColumn != -1 ? cursor.getInt(resultCodeColumn) : 0;
                    int ttcIndex = ttcIndexColumn != -1 ? cursor.getInt(ttcIndexColumn) : 0;
                    Uri fileUri = fileIdColumn == -1
                            ? ContentUris.withAppendedId(uri, cursor.getLong(idColumn))
                            : ContentUris.withAppendedId(fileBaseUri, cursor.getLong(fileIdColumn));
                    int weight = weightColumn != -1 ? cursor.getInt(weightColumn) : 400;
                    boolean italic = italicColumn != -1 && cursor.getInt(italicColumn) == 1;
                    result.add(FontProvider.FontFile.create(fileUri, ttcIndex, weight, italic, resultCode));
                }
            }
        }
        return result.toArray(new FontProvider.FontFile[0]);
    }
}
