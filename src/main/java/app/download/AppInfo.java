/*
 * Collects a snapshot of the running app and the device into public fields when constructed, and
 * describe() renders them as a plain-text report. The constructor reads the package's install
 * flags and signing certificates through PackageManager. It then fills in build properties, fixed
 * version numbers and WebView details from the DbUtils and DbUtils2 helpers. If the package lookup
 * throws, the type falls back to "NONE" and the signature field holds the error message. The
 * fields after the try block are filled either way.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import idm.clone.internet.download.manager.pro.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

public class AppInfo {
    public String appName;
    public String appType;
    public String appVersion;
    public int appVersionCode;
    public int appDbVersion;
    public String signature;
    public String deviceManufacturer;
    public String deviceBrand;
    public String deviceProduct;
    public String deviceModel;
    public int androidVersion;
    public String cpuType;
    public String romDisplay;
    public String webview;

    @SuppressWarnings("deprecation")
    public AppInfo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            int flags = packageInfo.applicationInfo.flags;

            // UPDATED is tested before SYSTEM because an updated system app can carry both bits,
            // and this order reports it as UPDATED; flags with neither bit give USER.
            this.appType = (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                    ? "UPDATED"
                    : (flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    ? "SYSTEM"
                    : "USER";

            @SuppressLint("PackageManagerGetSignatures")
            Signature[] signatures = packageInfo.signatures;
            // A set drops duplicate fingerprints, so identical certificates appear only once;
            // because it is a HashSet, the order of the joined string is not fixed.
            Set<String> unique = new HashSet<>(signatures.length);

            for (Signature signature1 : signatures) {
                byte[] bytes = signature1.toByteArray();
                InputStream is = new ByteArrayInputStream(bytes);
                CertificateFactory certificateFactory = null;
                X509Certificate cert = null;
                //noinspection EmptyCatchBlock
                try {
                    // Failures in getting the factory or parsing the certificate are swallowed
                    // here. They surface in the digest step below, which prints the exception and
                    // leaves str empty, so that certificate is skipped.
                    certificateFactory = CertificateFactory.getInstance("X509");
                } catch (Exception e) {
                }
                //noinspection EmptyCatchBlock
                try {
                    cert = (X509Certificate) certificateFactory.generateCertificate(is);
                } catch (Exception e) {
                }
                String str = "";
                try {
                    // The fingerprint is the SHA-1 digest of the certificate's encoded bytes,
                    // hex-encoded by DbUtils.toHex.
                    str = DbUtils.toHex(MessageDigest.getInstance("SHA1").digest(cert.getEncoded()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(str))
                    unique.add(str);
            }

            // Several fingerprints are joined with ", "; if no certificate produced a fingerprint,
            // the result is an empty string.
            this.signature = TextUtils.join(", ", unique);
        } catch (Throwable t) {
            // A type that was already computed before the failure is kept, so "NONE" appears only
            // when the throw came before the flags were read.
            if (TextUtils.isEmpty(appType))
                appType = "NONE";

            signature = "Error: " + t.getMessage();
        }

        appName = context.getString(R.string.my_app_name);
        cpuType = DbUtils2.getCpuType();
        romDisplay = Build.DISPLAY;
        deviceManufacturer = Build.MANUFACTURER;
        deviceBrand = Build.BRAND;
        deviceProduct = Build.PRODUCT;
        deviceModel = Build.MODEL;
        androidVersion = Build.VERSION.SDK_INT;
        // The version name, version code and DB version are constants written here, not values
        // read from packageInfo.
        appVersion = "16";
        appVersionCode = 30234;
        appDbVersion = 65;
        // A missing WebView value is shown as "-" via DbUtils2.orDefault.
        webview = DbUtils2.orDefault(DbUtils.getWebViewInfo(context, false), "-");
    }

    /**
     * Builds one "Label: value" line per field, ending with a newline; only the ROM line gets a
     * "-" fallback here, so other null fields print as "null".
     */
    public String describe() {
        return
                "App name: " + appName +
                        "\nApp type: " + appType +
                        "\nApp version: " + appVersion +
                        "\nApp version code: " + appVersionCode +
                        "\nApp DB version: " + appDbVersion +
                        "\nApp signature: " + signature +

                        "\nAndroid version: " + androidVersion +
                        "\nCPU type: " + cpuType +
                        "\nDevice manufacturer: " + deviceManufacturer +
                        "\nDevice brand: " + deviceBrand +
                        "\nDevice product: " + deviceProduct +
                        "\nDevice model: " + deviceModel +
                        "\nDevice ROM: " + DbUtils2.orDefault(romDisplay, "-") +
                        "\nWebview: " + webview +
                        "\n";
    }

}
