/*
 * Saves one image from a link into "<download dir>/.tmp/images". A "data:" URI is decoded from
 * Base64 and written with an extension picked from its MIME type. Any other link is fetched over
 * HTTP with stored cookies and the given user agent, and HTML pages are rejected. The body is
 * streamed to a file named from the response, with the name made unique on collision. On failure
 * the partial file is deleted and the error rethrown. onCancelled2 aborts the call held in
 * pendingCall and deletes the file. onPostExecute reports savedFile and label through
 * DbUtils2.notifySaved.
 */
package idm.internet.download.manager;

import acr.browser.lightning.utils.Utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadException;
import app.download.HttpCall;
import app.download.HttpRequest;
import app.download.HttpResponse2;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

public class SaveImageTask extends DialogAsyncTask {

    private final Activity hostActivity;
    private final String link;
    private final String userAgent;
    private final String label;
    public StorageFile savedFile;
    public final AtomicReference<HttpCall> pendingCall = new AtomicReference<>();

    /**
     * The first activity goes to the DialogAsyncTask base. activity1 supplies the settings, the
     * strings and the notification context.
     */
    public SaveImageTask(Activity activity, boolean safely, Activity activity1, String link, String userAgent, String label) {
        super(activity, safely);
        hostActivity = activity1;
        this.link = link;
        this.userAgent = userAgent;
        this.label = label;
    }

    @Override
    public Void doInBackground() throws DownloadException, IOException {
        StorageFile file = new StorageFile(DbUtils2.getSettings(hostActivity).getDownloadDir() + "/.tmp", "images");
        file.mkdirs();
        HttpResponse2 response = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The lowercased copy is used only for matching. The payload is cut from the original
            // link, because Base64 text is case-sensitive.
            String tmp = link.toLowerCase();
            if (tmp.startsWith("data:")) {
                String d;
                // The payload starts after the first comma. For "data:image/png;base64,iVBOR..."
                // that is "iVBOR...". Without a comma, the whole link is decoded.
                int i = link.indexOf(",");
                if (i != -1) {
                    d = link.substring(i + 1);
                } else {
                    d = link;
                }
                byte[] bytes = Base64.decode(d, Base64.DEFAULT);
                // The MIME type is matched anywhere in the lowercased link. Types not listed fall
                // back to ".jpg". The variable d is reused to hold the extension.
                if (tmp.contains("image/png")) {
                    d = ".png";
                } else if (tmp.contains("image/bmp")) {
                    d = ".bmp";
                } else if (tmp.contains("image/gif")) {
                    d = ".gif";
                } else if (tmp.contains("image/x-icon")) {
                    d = ".ico";
                } else if (tmp.contains("image/tiff")) {
                    d = ".tiff";
                } else if (tmp.contains("image/webp")) {
                    d = ".webp";
                } else {
                    d = ".jpg";
                }
                // The timestamp in milliseconds keeps successive saves apart, for example
                // "image_1700000000000.png".
                savedFile = new StorageFile(file, "image_" + System.currentTimeMillis() + d);
                savedFile.write(bytes);
                return null;
            }

            URL url = new URL(link);
            HttpRequest.HttpRequestBuilder requestBuilder = new HttpRequest.HttpRequestBuilder()
                    .url(url);
            requestBuilder.addHeader("CONNECT_TIMEOUT", "30000");
            requestBuilder.addHeader("READ_TIMEOUT", "30000");
            requestBuilder.addHeader("Accept", "*/*");
            String cookies = DbUtils2.getCookies(link);
            if (!TextUtils.isEmpty(cookies)) {
                requestBuilder.addHeader("Cookie", cookies);
            }
            requestBuilder.addHeader("Accept-Encoding", "gzip, deflate");
            if (!DbUtils2.isBlank(userAgent)) {
                requestBuilder.addHeader("User-agent", userAgent);
            }
            HttpCall httpCall = DbUtils2.newClient(DbUtils2.getSettings(hostActivity).getNetworkConfig())
                    .newCall(requestBuilder.build());
            // The call is published before execute, so onCancelled2 can cancel a request that is
            // still in flight.
            pendingCall.set(httpCall);
            response = httpCall.execute();
            // A 206 status marks the response as partial content when its length is computed.
            long total = DbUtils2.getLength(response, response.getCode() == 206);
            String mimeType = DbUtils2.detectMime(DbUtils2.buildUrlKey(response.getRequestUrl(), response.getRequestHeaders()), response, total);
            // A response detected as text/html becomes a DownloadException with a readable
            // message, and no file is written.
            if (mimeType.contains("text/html")) {
                throw new DownloadException(hostActivity.getString(R.string.web_page_received));
            }
            String contentDisposition = response.getHeader("Content-Disposition");
            String filename = DbUtils2.resolveName(DbUtils2.buildUrlKey(response.getRequestUrl(), response.getRequestHeaders()), contentDisposition, mimeType, null);
            savedFile = new StorageFile(file, filename);
            // If the name is taken, uniqueName derives another, so an existing image is not
            // overwritten.
            if (savedFile.exists()) {
                savedFile = new StorageFile(file, DbUtils2.uniqueName(savedFile.getFile().getAbsolutePath(),
                        savedFile.getName()));
            }
            outputStream = savedFile.openOutputStream();
            // The body is copied in 8 KB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int read;
            inputStream = response.getBody();
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (Throwable e) {
            // savedFile is still null when the failure happens before a name is chosen. In that
            // case there is nothing to delete.
            if (savedFile != null) {
                DbUtils2.deleteFile(savedFile.toFile());
            }
            // Rethrowing lets the DialogAsyncTask base see the failure instead of a result.
            throw e;
        } finally {
            Utils.close(inputStream);
            Utils.close(outputStream);
            Utils.close(response);
        }

        return null;
    }

    @Override
    public void onCancelled2() {
        super.onCancelled2();
        try {
            // The call is cancelled and then cleared. Errors from cancelling are ignored so that
            // the file cleanup below still runs.
            if (pendingCall.get() != null) {
                pendingCall.get().cancel();
                pendingCall.set(null);
            }
        } catch (Throwable ignored) {
        }
        try {
            // If no file was created, savedFile is null and the resulting exception is swallowed.
            DbUtils2.deleteFile(savedFile.toFile());
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        DbUtils2.notifySaved(hostActivity, savedFile, label);
    }
}
