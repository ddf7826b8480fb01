package app.download;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * A notification pushed by the server ("show_notification" message), read from JSON: texts,
 * picture, the target of the notification and of up to three buttons, and the opt-out code.
 */
public class NotificationInfo {
    public String title;
    public String text;
    public String imageUrl;
    public String url;
    public String packageName;
    public String className;
    public String button1Text;
    public String button1Url;
    public String button1Package;
    public String button1Class;
    public String button2Text;
    public String button2Url;
    public String button2Package;
    public String button2Class;
    public String button3Text;
    public String button3Url;
    public String button3Package;
    public String button3Class;
    /** Opt-out code and name: a user who opted out of this code ("noo_" + code) is not notified. */
    public String extraCode;
    public String extraName;
    /** Optional time window, in milliseconds since the epoch; 0 means unbounded. */
    public long showFrom;
    public long showUntil;

    /** False when there is nothing to show, the user opted out of its code, or it is outside its window. */
    public boolean shouldShow(Context context) {
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
            return false;
        }
        if (!TextUtils.isEmpty(extraCode)
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("noo_" + extraCode, false)) {
            return false;
        }
        long now = System.currentTimeMillis();
        return (showFrom <= 0 || now >= showFrom) && (showUntil <= 0 || now <= showUntil);
    }

    public String getTitle() { return title; }
    public String getText() { return text; }
    public String getImageUrl() { return imageUrl; }
    public String getUrl() { return url; }
    public String getPackage() { return packageName; }
    public String getClassName() { return className; }
    public String getButton1Text() { return button1Text; }
    public String getButton1Url() { return button1Url; }
    public String getButton1Package() { return button1Package; }
    public String getButton1Class() { return button1Class; }
    public String getButton2Text() { return button2Text; }
    public String getButton2Url() { return button2Url; }
    public String getButton2Package() { return button2Package; }
    public String getButton2Class() { return button2Class; }
    public String getButton3Text() { return button3Text; }
    public String getButton3Url() { return button3Url; }
    public String getButton3Package() { return button3Package; }
    public String getButton3Class() { return button3Class; }
    public String getExtraCode() { return extraCode; }
    public String getExtraName() { return extraName; }
}
