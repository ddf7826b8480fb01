/*
 * Download failure carrying an int code, its own copy of the detail message and an int extra.
 * describe turns the code into user-facing text from string resources; for some codes it also
 * looks at the DownloadInfo, the total size and the target folder to add a retry hint, a detail
 * note or a size limit. withExtra and setCode return this, so a thrower can build the exception in
 * one expression. Codes that describe does not list fall back to the stored message, then to
 * Throwable's message.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.clone.internet.download.manager.pro.R;

public class DownloadException extends Exception {

    /**
     * Code and extra stay 0 and message stays null; code 0 reaches the default branch of describe.
     */
    public DownloadException() {
    }

    public DownloadException(String detailMessage) {
        super(detailMessage);
        this.message = detailMessage;
    }

    public DownloadException(Throwable throwable) {
        // Leaves the message field null, while Throwable's own message becomes the cause's
        // toString().
        super(throwable);
    }

    public DownloadException(int code, String detailMessage) {
        super(detailMessage);
        this.code = code;
        this.message = detailMessage;
    }

    public DownloadException(int code, Throwable throwable) {
        super(throwable);
        this.code = code;
    }

    public DownloadException(int code, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.code = code;
        this.message = detailMessage;
    }

    /**
     * Stores an extra int next to the code and returns this for chaining.
     */
    public DownloadException withExtra(int extra) {
        this.extra = extra;
        return this;
    }

    /** Replaces the code; returns this for chaining. */
    public DownloadException setCode(int code) {
        this.code = code;
        return this;
    }

    public int getExtra() {
        return extra;
    }

    /**
     * Returns the field set by the String constructors; it is null after the Throwable-only ones,
     * even when getMessage is not.
     */
    public String getDetail() {
        return message;
    }

    public int getCode() {
        return code;
    }

    // Builds the user-facing text for the error code.
    public String describe(Context context, boolean visibleOnInfo, long totalBytes, DownloadInfo info) {
        switch (code) {
            case 110:
                return context.getString(R.string.error_110);
            case 117:
                // Only for 117 when visibleOnInfo is set: the trailing period is trimmed and the
                // short form added in brackets, e.g. "Link expired." with short form "E" gives
                // "Link expired (E)".
                if (visibleOnInfo) {
                    String c = context.getString(R.string.error_117).trim();
                    return DbUtils.removeSuffix(c, ".").trim() + " (" + context.getString(R.string.error_117_short) + ")";
                }
                // Codes 117, 122 and 127 share this three-way choice: a restricted source first,
                // then info.isSecureUri(), then the plain text.
                if (DbUtils.isRestricted(info.getReferer(), info.getRefererOrig()))
                    return DbUtils.removeSuffix(context.getString(R.string.error_117).trim(), ".").trim() + ". " + context.getString(R.string.format_with_detail, context.getString(R.string.detail_arg));
                else if (info.isSecureUri())
                    return context.getString(R.string.error_single_item);
                else
                    return context.getString(R.string.error_117);
            case 118:
                return context.getString(R.string.hint_retry);
            case 119:
                // Code 119 always uses the same trim-then-bracket pattern as 117.
                return DbUtils.removeSuffix(context.getString(R.string.error_119).trim(), ".").trim() + " (" + context.getString(R.string.error_119_short) + ")";
            case 120:
                return context.getString(R.string.error_120);
            case 121:
                return context.getString(R.string.error_121);
            case 122:
                if (DbUtils.isRestricted(info.getReferer(), info.getRefererOrig()))
                    return DbUtils.removeSuffix(context.getString(R.string.error_122).trim(), ".").trim() + ". " + context.getString(R.string.format_with_detail, context.getString(R.string.detail_arg));
                else if (info.isSecureUri())
                    return context.getString(R.string.error_single_item);
                else
                    return context.getString(R.string.error_122);
            case 123:
                return context.getString(R.string.error_123);
            case 124:
                return context.getString(R.string.error_124);
            case 125:
                return context.getString(R.string.error_125);
            case 126:
                return context.getString(R.string.error_126);
            case 127:
                if (DbUtils.isRestricted(info.getReferer(), info.getRefererOrig()))
                    return DbUtils.removeSuffix(context.getString(R.string.error_127).trim(), ".").trim() + ". " + context.getString(R.string.format_with_detail, context.getString(R.string.detail_arg));
                else if (info.isSecureUri())
                    return context.getString(R.string.error_single_item);
                else
                    return context.getString(R.string.error_127);
            case 128:
                return context.getString(R.string.error_128);
            case 129:
                return context.getString(R.string.error_129);
            case 132:
                // 2147483648 is 2^31, one past Integer.MAX_VALUE (2 GiB). A size of, say,
                // 3000000000 bytes bound for a folder without large-file support gets the limit
                // text, wrapped in HTML bold tags.
                if ((totalBytes >= 2147483648L && !DbUtils.supportsLargeFiles(context, info.getFolder()))) {
                    String c = context.getString(R.string.error_132_2, "<b>" + context.getString(R.string.large_file_limit) + "</b>");
                    return c;
                }
                // Otherwise, a size that DbUtils.isSizeValid rejects for the folder adds the retry
                // hint.
                if (!DbUtils.isSizeValid(info.getFolder(), totalBytes)) {
                    return TextUtils.concat(context.getString(R.string.error_132), ". ", context.getString(R.string.hint_retry)).toString();
                }
                return context.getString(R.string.error_132);
            case 138:
                return context.getString(R.string.error_138);
            case 140:
                return context.getString(R.string.error_140);
            case 141:
                return context.getString(R.string.error_141);
            case 142:
                return context.getString(R.string.error_142);
            // 145 and 155 share the error_154 text; the large-file test runs before the size test,
            // so an oversized file gets the limit explanation rather than the retry hint.
            case 145:
            case 155:
                if (totalBytes >= 2147483648L && !DbUtils.supportsLargeFiles(context, info.getFolder())) {
                    return TextUtils.concat(context.getString(R.string.error_154), ". ", context.getString(R.string.error_large_file, context.getString(R.string.error_large_file_inner, context.getString(R.string.large_file_limit)))).toString();
                }
                if (!DbUtils.isSizeValid(info.getFolder(), totalBytes)) {
                    return TextUtils.concat(context.getString(R.string.error_154), ". ", context.getString(R.string.hint_retry)).toString();
                }
                return context.getString(R.string.error_154);
            case 146:
                return context.getString(R.string.error_146);
            case 147:
                return context.getString(R.string.error_147);
            case 148:
                // The count from DbUtils.getStorage(context) is formatted into the message.
                return context.getString(R.string.error_148, DbUtils.getStorage(context).getCount());
            case 154:
            // Unlike 145 and 155, these codes skip the large-file test.
            case 156:
                if (!DbUtils.isSizeValid(info.getFolder(), totalBytes)) {
                    return TextUtils.concat(context.getString(R.string.error_154), ". ", context.getString(R.string.hint_retry)).toString();
                }
                return context.getString(R.string.error_154);
            case 157:
                return context.getString(R.string.error_157);
            case 159: {
                // DbUtils.formatMessage receives the stored message, Throwable's message and the
                // class name, and its result follows the blacklisted URL on a new line.
                return TextUtils.concat(context.getString(R.string.error_blacklist, info.getUrl()), "\n", context.getString(R.string.label_error), ": ", DbUtils.formatMessage(message, getMessage(), getClass().getName())).toString();
            }
            case 161:
                // Same helper, with a detail string resource as the third argument instead of the
                // class name.
                return DbUtils.formatMessage(message, getMessage(), context.getString(R.string.error_161_detail));
            case 162:
                return context.getString(R.string.error_162);
            case 163:
                return context.getString(R.string.error_163);
            case 164:
                return context.getString(R.string.error_164);
            case 165:
                return context.getString(R.string.error_165);
            case 166:
                // When info.isSecureUri() is true, a fixed name replaces the display name from info.getUrl().
                return context.getString(R.string.error_166, !info.isSecureUri() ? DbUtils.toDisplayName(info.getUrl()) : "Mega");
            case 167:
                // Same name choice as 166.
                return context.getString(R.string.error_167, !info.isSecureUri() ? DbUtils.toDisplayName(info.getUrl()) : "Mega");
            case 168:
                // Nested ternary: the outer test is info.isSecureUri(); isRestricted picks between the
                // fixed name and the display name only when it is false.
                return context.getString(R.string.error_168, !info.isSecureUri()
                        ? DbUtils.isRestricted(info.getReferer(), info.getRefererOrig()) ? "Google" : DbUtils.toDisplayName(info.getUrl()) : "Mega");
            case 169:
                // The same text that 117, 122 and 127 use when info.isSecureUri() is true.
                return context.getString(R.string.error_single_item);
            case 171:
                if (!DbUtils.isSizeValid(info.getFolder(), totalBytes)) {
                    return TextUtils.concat(context.getString(R.string.error_171), ". ", context.getString(R.string.hint_retry)).toString();
                }
                return context.getString(R.string.error_171);
            case 172:
                return context.getString(R.string.error_172);
            default:
                // Covers codes with no case here, including 0 from the constructors without a
                // code.
                if (DbUtils.isBlank(message))
                    return super.getMessage();
                else
                    return message;
        }
    }

    /**
     * The fields are public and mutable; setCode and withExtra are the chaining way to change
     * them.
     */
    public int code;
    public String message;
    public int extra;
}
