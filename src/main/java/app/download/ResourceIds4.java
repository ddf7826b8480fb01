/*
 * Gives code one named constant per message or label, each aliasing a single string resource id.
 * The texts themselves live in the resources, so a field is a lookup key only, and renaming a
 * string means updating its field.
 */
package app.download;

import idm.clone.internet.download.manager.pro.R;

/** String resource ids of the download error messages. */
public final class ResourceIds4 {
    /**
     * The private constructor keeps this constants-only class from being instantiated elsewhere.
     */
    private ResourceIds4() {
    }

    /**
     * Generic, host and protocol errors each have separate _CODE and _TEXT strings, and the caller
     * chooses which id to show.
     */
    public static final int ERROR_GENERIC_CODE = R.string.err_generic_code;
    public static final int ERROR_GENERIC_TEXT = R.string.err_generic_text;
    public static final int ERROR_HOST_CODE = R.string.err_host_code;
    public static final int ERROR_HOST_TEXT = R.string.err_host_text;
    public static final int ERROR_PROTOCOL_CODE = R.string.err_protocol_code;
    public static final int ERROR_PROTOCOL_TEXT = R.string.err_protocol_text;
    public static final int ERROR_SERVER = R.string.err_server;
    /**
     * Each ERR_KEY_N field points to err_key_N with the same number, so a new entry follows that
     * pairing.
     */
    public static final int ERR_KEY_121 = R.string.err_key_121;
    public static final int ERR_KEY_164 = R.string.err_key_164;
    public static final int ERR_KEY_165 = R.string.err_key_165;
    public static final int ERR_KEY_166 = R.string.err_key_166;
    public static final int ERR_KEY_168 = R.string.err_key_168;
    public static final int ERR_KEY_169 = R.string.err_key_169;
    public static final int LENGTH_MISMATCH = R.string.err_length_mismatch;
    public static final int NO_RESUME_SUPPORT = R.string.err_no_resume_support;
    public static final int bad_request = R.string.err_bad_request;
    public static final int cannot_read_file = R.string.err_cannot_read_file;
    public static final int cannot_save_torrent = R.string.err_cannot_save_torrent;
    /**
     * Unlike their err_ neighbours, fileUnavailableMsg, noLimit and unknown_error point to strings
     * without that prefix, so a resource rename must follow each field's own target.
     */
    public static final int fileUnavailableMsg = R.string.file_unavailable_msg;
    public static final int forbidden = R.string.err_forbidden;
    public static final int http_error = R.string.err_http_error;
    public static final int invalidKeyLength = R.string.err_invalid_key_length;
    public static final int invalid_torrent = R.string.err_invalid_torrent;
    public static final int message = R.string.err_message;
    public static final int noLimit = R.string.no_limit;
    public static final int not_a_torrent = R.string.err_not_a_torrent;
    public static final int not_found = R.string.err_not_found;
    public static final int proxy_auth_required = R.string.err_proxy_auth_required;
    public static final int unauthorized = R.string.err_unauthorized;
    public static final int unknown_error = R.string.unknown_error;

    // A torrent file's priority label (TorrentFile) and a tracker's status label (Tracker).
    public static final int PRIORITY_HIGH = R.string.high;
    public static final int PRIORITY_MEDIUM = R.string.medium;
    public static final int PRIORITY_NORMAL = R.string.normal;
    /**
     * TRACKER_WORKING and TRACKER_UNKNOWN point to the plain "working" and "unknown" strings, not
     * tracker_ ones. Editing those texts therefore changes them wherever those ids are used.
     */
    public static final int TRACKER_WORKING = R.string.working;
    public static final int TRACKER_OK = R.string.tracker_ok;
    public static final int TRACKER_UNKNOWN = R.string.unknown;
    public static final int TRACKER_UPDATING = R.string.tracker_updating;
    public static final int TRACKER_FAILING = R.string.tracker_failing;
    public static final int TRACKER_MESSAGE = R.string.tracker_message;
}
