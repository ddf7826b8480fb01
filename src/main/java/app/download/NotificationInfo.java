package app.download;

import com.google.gson.annotations.Expose;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * A notification pushed by the server ("show_notification" message), read from JSON: texts,
 * picture, the target of the notification and of up to three buttons, and the opt-out code.
 */
public class NotificationInfo {
    @Expose
    public String title;
    @Expose
    public String text;
    @Expose
    public String imageUrl;
    @Expose
    public String url;
    @Expose
    public String packageName;
    @Expose
    public String className;
    @Expose
    public String button1Text;
    @Expose
    public String button1Url;
    @Expose
    public String button1Package;
    @Expose
    public String button1Class;
    @Expose
    public String button2Text;
    @Expose
    public String button2Url;
    @Expose
    public String button2Package;
    @Expose
    public String button2Class;
    @Expose
    public String button3Text;
    @Expose
    public String button3Url;
    @Expose
    public String button3Package;
    @Expose
    public String button3Class;
    /** Opt-out code and name: a user who opted out of this code ("noo_" + code) is not notified. */
    @Expose
    public String extraCode;
    @Expose
    public String extraName;
    /** Optional time window, in milliseconds since the epoch; 0 means unbounded. */
    @Expose
    public long showFrom;
    @Expose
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
