/*
 * Draws floating progress overlays above other apps through WindowManager. There is either one
 * overlay per download, keyed by its tag, or a single combined entry under combinedId. The public
 * update, post and dismiss methods only post work to a main-looper Handler, and each change to the
 * views map happens under a lock on that map. Overlays stack downward from the configured Y in the
 * map's insertion order; each slot takes the larger of the view's current height and the
 * configured height. Settings are reread on each call, and while the app is reported as in the
 * foreground the overlays are hidden instead of updated.
 */
package app.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.ProgressView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OverlayNotifier {

    /**
     * Used for every system service lookup and every settings read.
     */
    public final Context context;
    /**
     * Snapshot of the combined-notification setting. refreshAll compares it with the live setting
     * to detect a switch between combined and per-download modes, and dismiss uses it to decide
     * whether to drop the combined overlay too.
     */
    public boolean combinedMode=false;
    /**
     * Volatile because it is written from the broadcast result callback or setAppInForeground and
     * read inside work running on the main thread.
     */
    public volatile boolean appInForeground=false;

    /**
     * Maps a download tag, or combinedId, to its attached overlay view. Insertion order fixes the
     * vertical stacking order, and the map doubles as the lock for all overlay changes.
     */
    public final LinkedHashMap<String, View> views = new LinkedHashMap<>();
    /**
     * Bound to the main looper, so window additions and removals made through the post methods run
     * on the UI thread whatever thread calls them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Key for the single combined overlay. It shares the map with download tags, so a download tag
     * equal to this string would address the same entry.
     */
    public final String combinedId = "COMBINED_NOTIFICATION_ID";

    /**
     * Starts an ordered broadcast whose result receiver runs after all other receivers. The
     * initial result code is RESULT_CANCELED, so the flag turns true only if some receiver set
     * RESULT_OK. The answer arrives asynchronously, so the flag is still false right after
     * construction.
     */
    public OverlayNotifier(Context context){
        this.context=context;
        combinedMode = DownloadUtils.getSettings(context).isCombinedNotification();

        try
        {
            context.sendOrderedBroadcast(new Intent("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND"),
                    null, new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            try
                            {
                                if(getResultCode()==Activity.RESULT_OK)
                                {
                                    setAppInForeground(true);

                                }
                            }

                            catch (Exception e)
                            {

                            }
                        }
                    }, null, Activity.RESULT_CANCELED, null, null);
        }catch (Throwable e){}
    }

    public boolean isAppInForeground()
    {
        return appInForeground;
    }

    /**
     * Must run on the main thread; postRefreshAll posts it there. If the combined setting is
     * unchanged, every tracked overlay is detached, restyled from the current settings and
     * reattached at its stacked position. If the setting changed, the new mode is recorded and all
     * overlays are removed, so the next update inflates fresh ones.
     */
    private void refreshAll(){

        try
        {
            //must run in main thread
            synchronized (views){
                if(combinedMode==DownloadUtils.getSettings(context).isCombinedNotification()){

                    if(views.size()>0){

                        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                        // Detach everything first so each view can be added again with new layout
                        // params; failures for views that are not attached are ignored.
                        for (Map.Entry<String, View> entry : views.entrySet()) {

                            try
                            {
                                windowManager.removeView(entry.getValue());
                            }catch (Throwable er){}

                        }

                        int overlayWidth = DownloadUtils.getSettings(context).getOverlayWidth();
                        boolean fullScreen = false;

                        // A configured width equal to the display width in pixels means full
                        // width: the window uses MATCH_PARENT and the explicit width below is
                        // skipped.
                        if(overlayWidth==DownloadUtils.getDisplayMetrics(context).widthPixels){
                            //fullscreen
                            fullScreen=true;
                        }

                        int overlayHeight = DownloadUtils.getSettings(context).getOverlayHeight();
                        int overlayX = DownloadUtils.getSettings(context).getOverlayX();
                        int overlayY = DownloadUtils.getSettings(context).getOverlayY();
                        int backgroundColor = DownloadUtils.getSettings(context).getOverlayBackgroundColor();
                        int progressColor = DownloadUtils.getSettings(context).getOverlayProgressColor();
                        int textColor = DownloadUtils.getSettings(context).getOverlayTextColor();
                        int textSize = DownloadUtils.getSettings(context).getOverlayTextSize();

                        // Field indices as used here and in buildText: 0 shows the file name,
                        // while 1 to 3 feed the information line with size, speed and time left.
                        List<Integer> visibleFields = DownloadUtils.getSettings(context).getVisibleFields();

                        for (Map.Entry<String, View> entry : views.entrySet()) {

                            TextView filename = entry.getValue().findViewById(R.id.filename);
                            TextView information = entry.getValue().findViewById(R.id.information);
                            ProgressView progressView = entry.getValue().findViewById(R.id.progressView);

                            progressView.setBackgroundColor(backgroundColor);
                            progressView.setProgressColor(progressColor);

                            filename.setTextColor(textColor);
                            information.setTextColor(textColor);

                            filename.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            information.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                            if(visibleFields.contains(0)){
                                filename.setVisibility(View.VISIBLE);
                            }
                            else{
                                filename.setVisibility(View.GONE);
                            }
                            // The information line is made visible whenever any of fields 1 to 3
                            // is selected; its text is not rebuilt here.
                            if(visibleFields.contains(1)||visibleFields.contains(2)||visibleFields.contains(3)){
                                information.setVisibility(View.VISIBLE);
                            }
                            else{
                                information.setVisibility(View.GONE);
                            }

                            // the view was already detached above
                            try
                            {
                                windowManager.removeView(entry.getValue());
                            }catch (Throwable er){}

                            // Not focusable and not touchable, so the overlay never takes input
                            // and touches reach whatever is beneath. TYPE_APPLICATION_OVERLAY is
                            // used from Android O onwards and TYPE_PHONE before it.
                            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                    fullScreen?ViewGroup.LayoutParams.MATCH_PARENT:ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    PixelFormat.TRANSLUCENT);

                            params.x=overlayX;
                            params.y=overlayY;
                            if(!fullScreen){
                                params.width=overlayWidth;
                            }
                            params.height=overlayHeight;

                            params.gravity = DownloadUtils.getSettings(context).getOverlayGravity();;

                            windowManager.addView(entry.getValue(), params);

                            // Advance to the next slot by the larger of the view's current height
                            // and the configured height. Example: with start Y 100 and configured
                            // height 60, a first view 80 tall puts the second at 180, while one 50
                            // tall puts it at 160.
                            if(entry.getValue().getHeight()>overlayHeight){
                                overlayY+=entry.getValue().getHeight();
                            }
                            else{
                                overlayY+=overlayHeight;
                            }
                        }

                    }
                }
                else{

                    // Record the new mode before clearing, so the next refresh sees the setting as
                    // unchanged and restyles instead of clearing again.
                    combinedMode = DownloadUtils.getSettings(context).isCombinedNotification();
                    removeAllViews();
                }
            }
        }catch (Throwable e){}
    }

    /**
     * Runs on the main thread via updateCombined. If the settings check denies overlays, every
     * overlay is removed. While the app is in the foreground, all overlays are hidden and nothing
     * is updated. Otherwise each per-download overlay is removed, then the combined overlay is
     * either updated in place or, if absent, inflated and added at the configured position.
     */
    private void showCombined(CharSequence title, float progress) {

        try
        {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            if(DownloadUtils.getSettings(context).canShowOverlay(context)){

                synchronized (views) {

                    if(isAppInForeground()){
                        if(views.size()>0){
                            for (Map.Entry<String, View> entry : views.entrySet()) {
                                try
                                {
                                    entry.getValue().setVisibility(View.GONE);
                                }catch (Throwable r){}
                            }
                        }
                        return;
                    }

                    // iterate over a copy, removeNotification modifies the map
                    for (String key : new ArrayList<>(views.keySet())) {

                        // removeNotification takes the same lock again, which Java monitors allow
                        // for the thread already holding it.
                        if(!key.equals(combinedId))
                            removeNotification(key);
                    }

                    if (views.containsKey(combinedId)) {

                        View view = views.get(combinedId);

                        // Making it visible undoes the hiding applied while the app was in the
                        // foreground.
                        view.setVisibility(View.VISIBLE);

                        TextView filename = view.findViewById(R.id.filename);
                        TextView information = view.findViewById(R.id.information);
                        ProgressView progressView = view.findViewById(R.id.progressView);

                        information.setVisibility(View.GONE);
                        filename.setVisibility(View.VISIBLE);

                        filename.setText(title);
                        progressView.setProgressPercent(progress);

                        return;
                    }
                }

                int overlayWidth = DownloadUtils.getSettings(context).getOverlayWidth();
                boolean fullScreen = false;

                if(overlayWidth==DownloadUtils.getDisplayMetrics(context).widthPixels){
                    //fullscreen
                    fullScreen=true;
                }

                int overlayHeight = DownloadUtils.getSettings(context).getOverlayHeight();
                int overlayX = DownloadUtils.getSettings(context).getOverlayX();
                // The combined overlay always starts at the configured Y, because every
                // per-download overlay was removed above.
                int overlayY = DownloadUtils.getSettings(context).getOverlayY();
                int backgroundColor = DownloadUtils.getSettings(context).getOverlayBackgroundColor();
                int progressColor = DownloadUtils.getSettings(context).getOverlayProgressColor();
                int textColor = DownloadUtils.getSettings(context).getOverlayTextColor();
                int textSize = DownloadUtils.getSettings(context).getOverlayTextSize();

                View view = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_notification, null);

                TextView filename = view.findViewById(R.id.filename);
                TextView information = view.findViewById(R.id.information);
                ProgressView progressView = view.findViewById(R.id.progressView);

                progressView.setBackgroundColor(backgroundColor);
                progressView.setProgressColor(progressColor);

                filename.setTextColor(textColor);
                information.setTextColor(textColor);

                filename.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                information.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                information.setVisibility(View.GONE);
                filename.setVisibility(View.VISIBLE);
                filename.setText(title);
                progressView.setNumPart(1);
                progressView.setProgressPercent(progress);

                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        fullScreen?ViewGroup.LayoutParams.MATCH_PARENT:ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);

                params.x=overlayX;
                params.y=overlayY;
                if(!fullScreen){
                    params.width=overlayWidth;
                }
                params.height=overlayHeight;

                params.gravity = DownloadUtils.getSettings(context).getOverlayGravity();

                // addView comes before the put, so if attaching throws, the map never records the
                // view and the outer catch swallows the error.
                windowManager.addView(view, params);

                synchronized (views) {
                    views.put(combinedId, view);
                }
            }
            else{
                // Overlays not allowed: detach and forget every overlay.
                synchronized (views) {

                    for (Map.Entry<String, View> entry : views.entrySet()) {

                        try
                        {
                            windowManager.removeView(entry.getValue());

                        }catch (Throwable r){

                        }

                    }
                    views.clear();
                }

            }

        }catch (Throwable e){
        }
    }
    /**
     * In combined mode, the combined overlay is removed as well whenever any single download is
     * dismissed.
     */
    private void dismiss(String fID) {

        try
        {
            removeNotification(fID);

            if(combinedMode)
                removeNotification(combinedId);
        }
        catch (Throwable r){}
    }

    /**
     * Public, but it calls WindowManager directly, so it belongs on the main thread, where dismiss
     * and the show methods call it. Unknown keys are ignored. After removal, the remaining
     * overlays are detached and re-added from the configured Y in map order, so no gap is left;
     * only their position and size are reset, not their colors or text.
     */
    public final void removeNotification(String fID) {

        try
        {
            synchronized (views)
            {
                if (views.containsKey(fID))
                {
                    View view = views.get(fID);

                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    windowManager.removeView(view);
                    views.remove(fID);

                    // stack the remaining overlays below each other
                    if(views.size()>0){

                        int overlayWidth = DownloadUtils.getSettings(context).getOverlayWidth();
                        boolean fullScreen = false;

                        if(overlayWidth==DownloadUtils.getDisplayMetrics(context).widthPixels){

                            fullScreen=true;
                        }

                        int overlayHeight = DownloadUtils.getSettings(context).getOverlayHeight();
                        int overlayX = DownloadUtils.getSettings(context).getOverlayX();
                        int overlayY = DownloadUtils.getSettings(context).getOverlayY();

                        // Example: three overlays at Y 100, 160 and 220 with height 60; removing
                        // the first moves the other two to 100 and 160.
                        for (Map.Entry<String, View> entry : views.entrySet()) {

                            windowManager.removeView(entry.getValue());

                            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                    fullScreen?ViewGroup.LayoutParams.MATCH_PARENT:ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    PixelFormat.TRANSLUCENT);

                            params.x=overlayX;
                            params.y=overlayY;
                            if(!fullScreen){
                                params.width=overlayWidth;
                            }
                            params.height=overlayHeight;
                            params.gravity = DownloadUtils.getSettings(context).getOverlayGravity();

                            windowManager.addView(entry.getValue(), params);


                            if(entry.getValue().getHeight()>overlayHeight){
                                overlayY+=entry.getValue().getHeight();
                            }
                            else{
                                overlayY+=overlayHeight;
                            }
                        }
                    }
                }
            }

        }catch (Throwable e){}
    }

    /**
     * Detaches every overlay, ignoring views that fail to detach, then empties the map. refreshAll
     * calls it while already holding the lock.
     */
    public final void removeAllViews(){

        try
        {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            synchronized (views) {

                for (Map.Entry<String, View> entry : views.entrySet()) {

                    try
                    {
                        windowManager.removeView(entry.getValue());

                    }catch (Throwable q){}

                }
                views.clear();
            }
        }catch (Throwable e){}
    }

    /**
     * Runs on the main thread via updateDownload. It mirrors showCombined: no overlay permission
     * removes everything, and foreground hides everything. Otherwise the combined overlay is
     * removed, and the overlay for this download's tag is updated in place or created below the
     * existing ones.
     */
    private void showDownload(DownloadInfo downloadInfo) {

        try
        {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            if(DownloadUtils.getSettings(context).canShowOverlay(context)){

                synchronized (views) {

                    if(isAppInForeground()){
                        if(views.size()>0){

                            for (Map.Entry<String, View> entry : views.entrySet()) {
                                try
                                {
                                    entry.getValue().setVisibility(View.GONE);
                                }catch (Throwable r){}
                            }
                        }
                        return;
                    }

                    // Per-download overlays and the combined overlay are not shown together, so
                    // any combined overlay is dropped before a single download is shown.
                    removeNotification(combinedId);

                    if (views.containsKey(downloadInfo.getTag())) {

                        View view = views.get(downloadInfo.getTag());

                        view.setVisibility(View.VISIBLE);

                        TextView filename = view.findViewById(R.id.filename);
                        TextView information = view.findViewById(R.id.information);
                        ProgressView progressView = view.findViewById(R.id.progressView);

                        List<Integer> visibleFields = DownloadUtils.getSettings(context).getVisibleFields();

                        if(visibleFields.contains(0)){
                            filename.setVisibility(View.VISIBLE);
                            filename.setText(downloadInfo.getFileName());
                        }
                        else{
                            filename.setVisibility(View.GONE);
                        }

                        String informationText = buildText(downloadInfo, visibleFields);

                        // The information line is shown only when buildText yields non-empty text.
                        if(!DownloadUtils.isEmpty(informationText)){
                            information.setVisibility(View.VISIBLE);
                            information.setText(informationText);
                        }
                        else
                            information.setVisibility(View.GONE);

                        progressView.setProgressPercent(downloadInfo.getProgress());

                        return;
                    }
                }

                int overlayWidth = DownloadUtils.getSettings(context).getOverlayWidth();
                boolean fullScreen = false;

                if(overlayWidth==DownloadUtils.getDisplayMetrics(context).widthPixels){
                    //fullscreen
                    fullScreen=true;
                }

                int overlayHeight = DownloadUtils.getSettings(context).getOverlayHeight();
                int overlayX = DownloadUtils.getSettings(context).getOverlayX();
                int overlayY = DownloadUtils.getSettings(context).getOverlayY();
                int backgroundColor = DownloadUtils.getSettings(context).getOverlayBackgroundColor();
                int progressColor = DownloadUtils.getSettings(context).getOverlayProgressColor();
                int textColor = DownloadUtils.getSettings(context).getOverlayTextColor();
                int textSize = DownloadUtils.getSettings(context).getOverlayTextSize();

                // start below the overlays already shown
                if(views.size()>0){

                    // Reserve one slot per tracked overlay. Example: start Y 100, configured
                    // height 60, and existing overlays 60 and 90 tall put the new one at 100 + 60
                    // + 90 = 250.
                    for (Map.Entry<String, View> entry : views.entrySet()) {

                        if(entry.getValue().getHeight()>overlayHeight){
                            overlayY+=entry.getValue().getHeight();
                        }
                        else{
                            overlayY+=overlayHeight;
                        }
                    }

                }

                List<Integer> visibleFields = DownloadUtils.getSettings(context).getVisibleFields();

                View view = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_notification, null);

                TextView filename = view.findViewById(R.id.filename);
                TextView information = view.findViewById(R.id.information);
                ProgressView progressView = view.findViewById(R.id.progressView);

                progressView.setBackgroundColor(backgroundColor);
                progressView.setProgressColor(progressColor);

                filename.setTextColor(textColor);
                information.setTextColor(textColor);
                filename.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                information.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                if(visibleFields.contains(0)){
                    filename.setVisibility(View.VISIBLE);
                    filename.setText(downloadInfo.getFileName());
                }

                else{
                    filename.setVisibility(View.GONE);
                }

                String informationText = buildText(downloadInfo, visibleFields);

                if(!DownloadUtils.isEmpty(informationText)){
                    information.setVisibility(View.VISIBLE);
                    information.setText(informationText);
                }
                else
                    information.setVisibility(View.GONE);

                progressView.setNumPart(1);
                progressView.setProgressPercent(downloadInfo.getProgress());

                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        fullScreen?ViewGroup.LayoutParams.MATCH_PARENT:ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);

                params.x=overlayX;
                params.y=overlayY;
                if(!fullScreen){
                    params.width=overlayWidth;
                }
                params.height=overlayHeight;

                params.gravity = DownloadUtils.getSettings(context).getOverlayGravity();

                windowManager.addView(view, params);

                synchronized (views) {

                    // Stored under the download's tag only after the window was added.
                    views.put(downloadInfo.getTag(), view);
                }
            }
            else{
                synchronized (views) {

                    for (Map.Entry<String, View> entry : views.entrySet()) {

                        try
                        {
                            windowManager.removeView(entry.getValue());

                        }catch (Throwable q){}

                    }
                    views.clear();
                }

            }

        }catch (Throwable e){}

    }

    /**
     * Joins the selected parts in the fixed order size, speed, time left, with " | " only between
     * parts that are present. An empty time-left text is dropped together with its separator.
     * Example: fields [1, 3] with no time left give just the size text, and fields [2, 3] give
     * "speed | time". With none of 1 to 3 selected, the result is an empty string.
     */
    public final String buildText(DownloadInfo downloadInfo, List<Integer> visibleFields) {

        StringBuilder builder = new StringBuilder();

        if(visibleFields.contains(1)){
            builder.append(downloadInfo.getSizeText(context));
        }
        if(visibleFields.contains(2)){

            if(builder.length()>0)
                builder.append(" | ");
            builder.append(downloadInfo.getSpeedText(context, true, false));
        }
        if(visibleFields.contains(3)){

            String timeLeft = downloadInfo.getRemainingTimeText(context);

            if(!DownloadUtils.isEmpty(timeLeft)){

                if(builder.length()>0)
                    builder.append(" | ");
                builder.append(timeLeft);
            }
        }

        return builder.toString().trim();
    }

    /**
     * Callable from any thread; the work is posted to the main looper and runs later, after
     * anything posted earlier.
     */
    public void updateDownload(DownloadInfo downloadInfo) {

        try
        {
            handler.post(() -> showDownload(downloadInfo));
        }
        catch (Throwable e){}
    }

    /**
     * Title and progress are captured by the posted lambda and applied on the main thread.
     */
    public void updateCombined(CharSequence title, float progress) {

        try
        {
            handler.post(() -> showCombined(title, progress));
        }
        catch (Throwable e){}
    }

    /**
     * Dismissal is queued like updates, so it runs after any update posted before it.
     */
    public void postDismiss(String fID) {

        try
        {
            handler.post(() -> dismiss(fID));
        }
        catch (Throwable e){}
    }

    public void postRefreshAll() {

        try
        {
            // Reapplies the current settings to all overlays on the main thread.
            handler.post(this::refreshAll);
        }
        catch (Throwable e){}
    }

    public void postRemoveAll(){

        try
        {
            handler.post(this::removeAllViews);
        }
        catch (Throwable e){}


    }

    /**
     * Setting true makes the next update hide all overlays. Setting false does not show them
     * again; each hidden overlay becomes visible only when its own next update arrives.
     */
    public void setAppInForeground(boolean appInForeground) {
        this.appInForeground = appInForeground;
    }
}
