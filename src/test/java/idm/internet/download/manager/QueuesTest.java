/*
 * Drives the download manager's scheduler through its screens under Robolectric and checks what
 * the downloads do when its alarms fire. Each test starts a local HTTP server with seeded random
 * files, imports their links through the clipboard dialog, starts a second launcher to read the
 * list, and adds rows to the scheduler from their row menus. The scheduler page is then set and
 * saved, and the shadow alarm manager is read for the start and pause alarms. fire hands each
 * alarm's service intent to one DownloadService controller, which later calls reuse. Results are
 * checked against the database rows, the bytes on disk and what the server saw requested and held
 * open.
 */
package idm.internet.download.manager;

import static idm.internet.download.manager.MainScreenActionsTest.startService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.Sentiment;
import idm.clone.internet.download.manager.pro.R;

/**
 * Queues and the scheduler from the launcher (job 5): downloads added to the scheduler from their
 * row menu, the scheduler page among the list's tabs, its start and stop rows (their own time
 * pickers), Save and its checks, and the start and stop alarms it sets, fired as the system
 * fires them (the service intent each alarm holds), with the files served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class QueuesTest {

    /** Files served with Range support; each response trickles out in small pieces. */
    static class Server {
        final HttpServer http;
        /**
         * File name to content; the tests compare the downloaded bytes against these arrays.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * Every name a request asked for, including a name not in files; the tests clear it before
         * firing an alarm so it shows only what that run fetched.
         */
        final Set<String> requested = ConcurrentHashMap.newKeySet();
        /**
         * Responses in flight per name; a name is removed when its count falls back to zero, so
         * size() is the number of distinct files being sent right now.
         */
        final Map<String, Integer> open = new ConcurrentHashMap<>();
        /**
         * Highest open.size() seen, the most distinct files served at once; volatile because
         * handler threads write it while the test thread reads and resets it.
         */
        volatile int mostAtOnce;

        Server(int count, int size, long pauseMillis) throws Exception {
            // A fixed seed gives the same bytes on every run, so failures repeat.
            Random random = new Random(17);
            for (int i = 1; i <= count; i++) {
                byte[] data = new byte[size];
                random.nextBytes(data);
                files.put("f" + i + ".bin", data);
            }
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool runs each exchange on its own thread, so parallel downloads are served
            // in parallel and mostAtOnce can climb above one.
            http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            http.createContext("/", exchange -> {
                // The path without its leading slash, e.g. /f3.bin gives f3.bin, the key used in
                // files.
                String name = exchange.getRequestURI().getPath().substring(1);
                byte[] data = files.get(name);
                requested.add(name);
                // Locks the Server instance (this inside the lambda), so the count update and the
                // maximum taken from it happen together across handler threads.
                synchronized (this) {
                    open.merge(name, 1, Integer::sum);
                    mostAtOnce = Math.max(mostAtOnce, open.size());
                }
                try {
                    String range = exchange.getRequestHeaders().getFirst("Range");
                    // Without a Range header the whole file goes out with 200.
                    int start = 0, end = data.length - 1, code = 200;
                    if (range != null && range.startsWith("bytes=")) {
                        // The limit -1 keeps a trailing empty part: bytes=1000- gives [1000, ""],
                        // so end stays on the last byte, while bytes=1000-1999 sets end to 1999.
                        String[] parts = range.substring(6).split("-", -1);
                        start = Integer.parseInt(parts[0]);
                        // An end past the file is clipped to its last byte.
                        if (parts.length > 1 && !parts[1].isEmpty()) end = Math.min(end, Integer.parseInt(parts[1]));
                        code = 206;
                        exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                    }
                    exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
                    exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    // The length is the inclusive span: start 1000 and end 1999 give 1000 bytes.
                    exchange.sendResponseHeaders(code, end - start + 1);
                    try (OutputStream out = exchange.getResponseBody()) {
                        // Sends 4096-byte chunks with a pause after each: a 40,000-byte file is
                        // ten writes, and a whole 2,000,000-byte file is 489 writes, about ten
                        // seconds of pauses at 20 ms, so its transfer is still open when a pause
                        // alarm fires.
                        for (int at = start; at <= end; at += 4096) {
                            // The last chunk is the remainder, e.g. 40,000 - 9 × 4096 = 3136
                            // bytes.
                            out.write(data, at, Math.min(4096, end + 1 - at));
                            out.flush();
                            if (pauseMillis > 0) Thread.sleep(pauseMillis);
                        }
                    }
                } catch (Exception e) {
                    // A failed write, an unparsable range or a name not in files ends here;
                    // closing the exchange drops the connection.
                    exchange.close();
                } finally {
                    synchronized (this) {
                        // Runs on every path, so a dropped connection still leaves the open counts
                        // right.
                        if (open.merge(name, -1, Integer::sum) == 0) open.remove(name);
                    }
                }
            });
            http.start();
        }

        String link(int i) {
            // Names run from f1.bin to f<count>.bin, matching the keys made in the constructor.
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/f" + i + ".bin";
        }
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper, such as results posted back from
        // background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms and idles the main looper each round, so posted callbacks can change the
     * state being waited on. It returns quietly at the deadline, so callers assert the condition
     * again afterwards.
     */
    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
    }

    /** The launchers a test started: they close when it ends, as with the process that held them. */
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    /** The phone is on Wi-Fi: the scheduler's Wi-Fi only, ticked by default, holds its run on mobile data. */
    @Before
    public void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void closeLaunchers() {
        // Pause, stop and destroy follow the order of a closing activity; clearing the static list
        // keeps one test's launchers out of the next.
        for (ActivityController<MainActivity> launcher : launched) launcher.pause().stop().destroy();
        launched.clear();
    }

    private static MainActivity startLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // Stored before setup, so the new activity finds the language preference set to en when it
        // starts.
        DbUtils2.getSettings(app).putString("idm_pref_language", "en");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Each call starts a further launcher; the tests import through one and read the list
        // through a second one, started after the rows are stored.
        launched.add(Robolectric.buildActivity(MainActivity.class, launch).setup());
        MainActivity activity = launched.get(launched.size() - 1).get();
        idle();
        return activity;
    }

    /** Pastes the links, picks them all in the list dialog and imports them (stored, not started). */
    private static void importLinks(MainActivity activity, String... links) throws InterruptedException {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("links", String.join("\n", links)));
        activity.findViewById(R.id.action_add_clipboard).performClick();
        // A one-element array, so the lambda below can hand back the dialog it found.
        Dialog[] dialog = new Dialog[1];
        // Waits for the dialog that holds the link list, not for just any dialog.
        waitFor(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].findViewById(R.id.urlList) != null, 10000);
        MaterialDialog list = (MaterialDialog) dialog[0];
        list.findViewById(R.id.cbSelectAll).performClick();
        // The neutral action is the import button here; the database count below is what shows
        // that it worked.
        list.getActionButton(Sentiment.NEUTRAL).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // Done once the database holds one row per link, e.g. five rows for five links.
        waitFor(() -> DownloadDatabase.getInstance(app).getAllDownloads().size() == links.length, 10000);
        assertEquals(links.length, DownloadDatabase.getInstance(app).getAllDownloads().size());
    }

    /** The list's first page once it shows count rows. */
    private static MainActivity.DownloadListFragment listShowing(MainActivity activity, int count) throws InterruptedException {
        // The page is looked up through the pager's current item.
        MainActivity.DownloadListFragment page = activity.pagerAdapter.getFragment(activity.viewPager.getCurrentItem());
        waitFor(() -> page.recyclerView.getAdapter() != null && page.recyclerView.getAdapter().getItemCount() == count, 10000);
        assertEquals(count, page.recyclerView.getAdapter().getItemCount());
        // A fixed 1080 × 4000 measure and layout binds a view holder for every row;
        // findViewHolderForAdapterPosition in rowMenu returns null for rows that are not laid out.
        page.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        page.recyclerView.layout(0, 0, 1080, 4000);
        return page;
    }

    /** Opens the row menu of the download named name and picks the item itemId; false when the menu lacks it. */
    private static boolean rowMenu(MainActivity.DownloadListFragment page, String name, int itemId) {
        // Only the first row whose file name matches is used; its menu result ends the search.
        for (int i = 0; i < page.adapter.getItemCount(); i++) {
            if (!name.equals(page.adapter.getItem(i).getFileName())) continue;
            MainActivity.DownloadListFragment.DownloadAdapter.DownloadViewHolder row =
                    (MainActivity.DownloadListFragment.DownloadAdapter.DownloadViewHolder) page.recyclerView.findViewHolderForAdapterPosition(i);
            // The row's more button opens a popup menu, and the shadow application keeps the
            // latest popup window.
            row.moreView.performClick();
            idle();
            // The menu's items are a ListView inside the popup's content, found by its type.
            ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
            for (int p = 0; p < items.getAdapter().getCount(); p++) {
                if (((MenuItem) items.getAdapter().getItem(p)).getItemId() == itemId) {
                    // Clicks by position to run the menu's item handler as a tap would, passing no
                    // view and using the position as the id.
                    items.performItemClick(null, p, p);
                    idle();
                    return true;
                }
            }
            // The row exists but its menu has no such item, e.g. the remove item before a download
            // is added.
            return false;
        }
        StringBuilder names = new StringBuilder();
        // Lists each row as name|path for the failure message.
        for (int i = 0; i < page.adapter.getItemCount(); i++) names.append(page.adapter.getItem(i).getFileName()).append('|').append(page.adapter.getItem(i).getFilePath()).append(' ');
        throw new AssertionError("no row " + name + " in " + names);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View view, Class<T> type) {
        // Depth-first, checking the view itself before its children, so the first match in that
        // order is returned; null when there is none.
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Selects the scheduler tab and returns its page. */
    private static View openSchedulerPage(MainActivity activity) {
        int position = -1;
        for (int i = 0; i < activity.pagerAdapter.getCount(); i++) {
            // Titles are CharSequence, so contentEquals compares them as text; if more than one
            // tab matches, the last one wins.
            if (activity.getString(R.string.scheduler).contentEquals(activity.pagerAdapter.getPageTitle(i))) position = i;
        }
        assertTrue("the list has a scheduler tab", position >= 0);
        // Selecting the tab and idling lets the pager bring up the scheduler fragment before its
        // view is read.
        activity.tabLayout.getTabAt(position).select();
        idle();
        View page = activity.pagerAdapter.getFragment(position).getView();
        assertNotNull(page);
        return page;
    }

    /** Taps a time row and sets hour:minute in the picker it opens (under tag); returns the time it opened on. */
    private static int pickTime(MainActivity activity, View row, String tag, int hour, int minute) {
        assertTrue("the row can be tapped", row.isEnabled());
        row.performClick();
        idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("the row opens its picker " + tag, picker);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        // Minutes since midnight of the time shown when the picker opened, e.g. 00:01 gives 1.
        int openedOn = time.getHour() * 60 + time.getMinute();
        time.setHour(hour);
        time.setMinute(minute);
        // The positive button applies the picked time; the fragment is gone once the dialog
        // closes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue("the picker closes", activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
        return openedOn;
    }

    /** Turns the scheduler on, sets start and stop on its page and saves. */
    private static View saveSchedule(MainActivity activity, int startMinute, int stopMinute) {
        View page = openSchedulerPage(activity);
        // Clicks the row only while the box is unticked, because a click toggles it and would
        // otherwise turn the scheduler off.
        if (!((android.widget.CheckBox) page.findViewById(R.id.scheduler)).isChecked()) page.findViewById(R.id.schedulerLL).performClick();
        // Minutes are split into hour and minute: 540 gives 9:00, 2 gives 0:02.
        pickTime(activity, page.findViewById(R.id.startLL), "start_time_picker_frag", startMinute / 60, startMinute % 60);
        pickTime(activity, page.findViewById(R.id.stopLL), "stop_time_picker_frag", stopMinute / 60, stopMinute % 60);
        // The floating button saves the page.
        page.findViewById(R.id.fab).performClick();
        idle();
        return page;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm set to start the service with action. */
    private static ShadowAlarmManager.ScheduledAlarm alarmOf(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Matches on the action of the intent inside each alarm's PendingIntent; when several
            // match, the last one listed wins.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) alarm = a;
        }
        assertNotNull("an alarm holds " + action, alarm);
        return alarm;
    }

    /** Fires the alarm that starts the service with action, as the system does, and hands the service its intent (the screens' bindService its binder). */
    private static ServiceController<DownloadService> fire(String action, ServiceController<DownloadService> running) {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the services started earlier, so the next one taken after the alarm fires is the
        // alarm's own.
        while (shadowOf(app).getNextStartedService() != null) { }
        // Firing sends the alarm's PendingIntent, which records a started service on the shadow
        // application.
        alarms().fireAlarm(alarmOf(action));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        // The first alarm creates the service through startService; later alarms go to the same
        // controller, so its transfers and queue carry over.
        if (running == null) return startService(app, intent);
        // Delivers the intent as a further start command with flags 0 and start id 2.
        return running.withIntent(intent).startCommand(0, 2);
    }

    private static DownloadInfo stored(String name) {
        // Reads the database on each call, so states polled in waitFor are fresh; null when no row
        // has the name.
        for (DownloadInfo info : DownloadDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllDownloads()) {
            if (name.equals(info.getFileName())) return info;
        }
        return null;
    }

    private static int minuteOfDay(long millis) {
        // Uses the default time zone; e.g. an alarm at 09:30 gives 570.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    @Test
    public void startAlarmOfTheSavedScheduleRunsOnlyTheDownloadsAddedToIt() throws Exception {
        // Lets the shadow alarm manager accept exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Five files of 40,000 bytes with a 1 ms pause per chunk, small enough for the whole run
        // to finish within the wait.
        Server server = new Server(5, 40_000, 1);
        try {
            importLinks(startLauncher(), server.link(1), server.link(2), server.link(3), server.link(4), server.link(5));
            MainActivity activity = startLauncher();
            MainActivity.DownloadListFragment list = listShowing(activity, 5);
            // A new download is not in the scheduler: its menu offers to add it, four are added.
            for (int i = 1; i <= 4; i++) {
                // Before a download is added, its menu has no remove item but does have the add
                // item.
                assertFalse(rowMenu(list, "f" + i + ".bin", R.id.action_remove_scheduler));
                assertTrue(rowMenu(list, "f" + i + ".bin", R.id.action_add_scheduler));
            }
            // f5.bin was never added, so its row stays unscheduled.
            assertFalse(stored("f5.bin").isScheduled());

            View page = openSchedulerPage(activity);
            // Ticks the scheduler on by tapping its row.
            page.findViewById(R.id.schedulerLL).performClick();
            // The start row opens the start picker, on 00:01 while no start is set, and shows the time set.
            assertEquals(1, pickTime(activity, page.findViewById(R.id.startLL), "start_time_picker_frag", 9, 30));
            assertEquals("09:30", ((TextView) page.findViewById(R.id.start)).getText().toString());
            pickTime(activity, page.findViewById(R.id.stopLL), "stop_time_picker_frag", 17, 0);
            assertEquals("17:00", ((TextView) page.findViewById(R.id.stop)).getText().toString());
            page.findViewById(R.id.fab).performClick();
            idle();
            // The toast confirms the save before any alarm is read.
            assertEquals(activity.getString(R.string.downloads_scheduled), ShadowToast.getTextOfLatestToast());

            List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
            // Exactly two alarms: one start and one pause.
            assertEquals(2, set.size());
            for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
                String action = shadowOf(alarm.operation).getSavedIntent().getAction();
                // Each alarm's minute of day matches its row: 570 for the 09:30 start, otherwise
                // 1020 for the 17:00 stop.
                assertEquals(DownloadService.ACTION_START_SCHEDULED.equals(action) ? 9 * 60 + 30 : 17 * 60, minuteOfDay(alarm.triggerAtTime));
            }

            // Clearing the server's records makes them show only what the fired alarm fetches.
            server.requested.clear();
            server.mostAtOnce = 0;
            ServiceController<DownloadService> service = fire(DownloadService.ACTION_START_SCHEDULED, null);
            waitFor(() -> {
                // Waits for the four scheduled files only; f5.bin is not part of the condition.
                for (int i = 1; i <= 4; i++) if (stored("f" + i + ".bin").getStateCode() != DownloadInfo.STATE_FINISHED) return false;
                return true;
            }, 30000);
            for (int i = 1; i <= 4; i++) {
                assertEquals(DownloadInfo.STATE_FINISHED, stored("f" + i + ".bin").getStateCode());
                assertArrayEquals(server.files.get("f" + i + ".bin"), Files.readAllBytes(new File(stored("f" + i + ".bin").getFilePath()).toPath()));
            }
            // No more than three files were sent at once while four were scheduled.
            assertTrue("at most three at once, saw " + server.mostAtOnce, server.mostAtOnce <= 3);
            assertFalse("the download left out of the scheduler is not fetched", server.requested.contains("f5.bin"));
            assertTrue(stored("f5.bin").getStateCode() != DownloadInfo.STATE_FINISHED);
            // Destroyed before the server stops in finally.
            service.destroy();
        } finally {
            // Stopped with no delay, inside finally, so a failed assert does not leave the port
            // bound.
            server.http.stop(0);
        }
    }

    @Test
    public void stopAlarmPausesTheRunningAndTheQueuedDownloads() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Files of 2,000,000 bytes at 20 ms per 4096-byte chunk keep each transfer open for
        // seconds, so the pause alarm finds downloads still running.
        Server server = new Server(5, 2_000_000, 20);
        try {
            importLinks(startLauncher(), server.link(1), server.link(2), server.link(3), server.link(4), server.link(5));
            MainActivity activity = startLauncher();
            MainActivity.DownloadListFragment list = listShowing(activity, 5);
            for (int i = 1; i <= 5; i++) assertTrue(rowMenu(list, "f" + i + ".bin", R.id.action_add_scheduler));
            // Start at 00:01 and stop at 00:02; the times only have to pass the page's checks,
            // since the alarms are fired directly.
            saveSchedule(activity, 1, 2);

            server.requested.clear();
            server.mostAtOnce = 0;
            ServiceController<DownloadService> service = fire(DownloadService.ACTION_START_SCHEDULED, null);
            // Three requested files show that three started while the other two waited in the
            // service's queue.
            waitFor(() -> server.requested.size() == 3, 20000);
            assertEquals(3, server.requested.size());
            // The stop alarm goes to the same service, which holds the running transfers and the
            // queue.
            fire(DownloadService.ACTION_PAUSE_ALL, service);

            List<String> notPaused = new ArrayList<>();
            waitFor(() -> {
                notPaused.clear();
                for (int i = 1; i <= 5; i++) {
                    if (stored("f" + i + ".bin").getStateCode() != DownloadInfo.STATE_PAUSED) notPaused.add("f" + i + ".bin");
                }
                // Done when all five rows are paused, the queued ones included, and the service
                // holds no transfer.
                return notPaused.isEmpty() && service.get().transfers.isEmpty();
            }, 20000);
            assertEquals("every download is paused", new ArrayList<String>(), notPaused);
            assertTrue("nothing runs", service.get().transfers.isEmpty() && service.get().queue.isEmpty());
            // Still three, so the two queued downloads never sent a request.
            assertEquals("the queued ones never started", 3, server.requested.size());
            service.destroy();
        } finally {
            server.http.stop(0);
        }
    }

    @Test
    public void savedScheduleStartsAndStopsTheQueueAgainTheNextDay() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Two large, slow files, so both are still downloading when the stop alarm fires.
        Server server = new Server(2, 2_000_000, 20);
        try {
            importLinks(startLauncher(), server.link(1), server.link(2));
            MainActivity activity = startLauncher();
            MainActivity.DownloadListFragment list = listShowing(activity, 2);
            for (int i = 1; i <= 2; i++) assertTrue(rowMenu(list, "f" + i + ".bin", R.id.action_add_scheduler));
            saveSchedule(activity, 9 * 60, 17 * 60);
            // The first trigger times, read before firing, for comparison with the rescheduled
            // ones.
            long firstStart = alarmOf(DownloadService.ACTION_START_SCHEDULED).triggerAtTime;
            long firstStop = alarmOf(DownloadService.ACTION_PAUSE_ALL).triggerAtTime;

            // The first day: the start alarm starts the queue, the stop alarm pauses it.
            ServiceController<DownloadService> service = fire(DownloadService.ACTION_START_SCHEDULED, null);
            // Both files requested means both are running.
            waitFor(() -> server.requested.size() == 2, 20000);
            fire(DownloadService.ACTION_PAUSE_ALL, service);
            waitFor(() -> stored("f1.bin").getStateCode() == DownloadInfo.STATE_PAUSED
                    && stored("f2.bin").getStateCode() == DownloadInfo.STATE_PAUSED && service.get().transfers.isEmpty(), 20000);
            assertEquals(DownloadInfo.STATE_PAUSED, stored("f1.bin").getStateCode());
            assertTrue("the service let both go", service.get().transfers.isEmpty());

            // Both alarms are set again for the next day, at the same times.
            assertEquals(firstStart + AlarmManager.INTERVAL_DAY, alarmOf(DownloadService.ACTION_START_SCHEDULED).triggerAtTime);
            assertEquals(firstStop + AlarmManager.INTERVAL_DAY, alarmOf(DownloadService.ACTION_PAUSE_ALL).triggerAtTime);
            // The second day's start resumes the paused downloads through the same service and
            // runs them to the end.
            fire(DownloadService.ACTION_START_SCHEDULED, service);
            waitFor(() -> stored("f1.bin").getStateCode() == DownloadInfo.STATE_FINISHED
                    && stored("f2.bin").getStateCode() == DownloadInfo.STATE_FINISHED, 30000);
            for (int i = 1; i <= 2; i++) {
                // The full content matches after a pause and a resume.
                assertArrayEquals(server.files.get("f" + i + ".bin"), Files.readAllBytes(new File(stored("f" + i + ".bin").getFilePath()).toPath()));
            }

            // Switched off, the scheduler leaves no alarm.
            View page = openSchedulerPage(activity);
            // The scheduler is on from saveSchedule, so this tap turns it off.
            page.findViewById(R.id.schedulerLL).performClick();
            page.findViewById(R.id.fab).performClick();
            idle();
            assertEquals(activity.getString(R.string.download_scheduler_stopped), ShadowToast.getTextOfLatestToast());
            assertTrue(alarms().getScheduledAlarms().isEmpty());
            service.destroy();
        } finally {
            server.http.stop(0);
        }
    }

    @Test
    public void schedulerPageRefusesANoStartAndAStopAtTheStart() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity activity = startLauncher();
        View page = openSchedulerPage(activity);
        // Ticked on with no start time picked, then saved.
        page.findViewById(R.id.schedulerLL).performClick();
        page.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(activity.getString(R.string.err_start_scheduler), ShadowToast.getTextOfLatestToast());

        // Start and stop are both at 08:00, i.e. 480 minutes.
        saveSchedule(activity, 8 * 60, 8 * 60);
        assertEquals(activity.getString(R.string.err_stop_scheduler_3), ShadowToast.getTextOfLatestToast());
        // Neither refused save set an alarm.
        assertTrue("no alarm is set", alarms().getScheduledAlarms().isEmpty());
    }
}
