/*
 * Drives pieces of the main screen under Robolectric and checks their effects through the activity
 * shadows and the download database. The folder-picker test walks the picker's list into a
 * subfolder and reads back the result intent. The menu test toggles a floating button menu and
 * watches its listener. The list test inserts stored downloads, renames one through its row menu
 * and filters the list by search. The last test opens a finished download under a strict file-Uri
 * policy and inspects the started intent.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

/**
 * The main screen's pieces that run on their own: the folder picker the add dialog's "browse"
 * opens (job 2: choose where a download goes), and the new-download button menu (job 1).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void folderPickerReturnsTheChosenFolder() throws Exception {
        File root = Files.createTempDirectory("picker").toFile();
        File movies = new File(root, "Movies");
        assertTrue(movies.mkdir());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderPicker.class)
                .putExtra("type", 140).putExtra("path", root.getAbsolutePath()).putExtra("extra_data", "download-42");
        FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Finds the list and select button by position inside the picker's root layout, so
        // reordering the picker's children breaks these casts.
        LinearLayout content = (LinearLayout) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) content.getChildAt(1);
        // Row 0 is the parent entry and folders follow with a trailing slash, so "Movies" sits at
        // position 1.
        assertEquals("..", list.getAdapter().getItem(0));
        assertEquals("Movies/", list.getAdapter().getItem(1));

        // Open "Movies" and pick it.
        list.performItemClick(list, 1, 1);
        // The select button returns the folder currently shown; because the click above entered
        // "Movies", the result must be that folder rather than the temp root.
        Button select = (Button) content.getChildAt(2);
        select.performClick();

        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(movies.getAbsolutePath(), shadow.getResultIntent().getStringExtra("result"));
        assertEquals("download-42", shadow.getResultIntent().getStringExtra("extra_data"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void newDownloadMenuOpensAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingActionsMenu menu = new FloatingActionsMenu(activity);
        FloatingActionButton addLink = new FloatingActionButton(activity);
        FloatingActionButton main = new FloatingActionButton(activity);
        menu.addView(addLink);
        // The button added last is the one clicked below to toggle the menu, while the earlier one
        // is the item it shows and hides.
        menu.addView(main);
        // A one-element array lets the anonymous listener record state, since a captured local
        // must be effectively final.
        boolean[] expanded = new boolean[1];
        menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                expanded[0] = true;
            }

            @Override
            public void onMenuCollapsed() {
                expanded[0] = false;
            }
        });
        // Before any click the menu is collapsed, so its item starts hidden.
        assertEquals(View.GONE, addLink.getVisibility());
        main.performClick();
        assertTrue(menu.isExpanded());
        assertTrue(expanded[0]);
        assertEquals(View.VISIBLE, addLink.getVisibility());
        // After this call the menu must report collapsed and hide its item again.
        menu.ۦۖۘ();
        assertFalse(menu.isExpanded());
        assertEquals(View.GONE, addLink.getVisibility());
    }
    /** Job 4: a stored download is renamed through its row menu, then found by searching the list. */
    @Test
    public void rowMenuRenamesTheDownloadAndSearchFindsIt() throws InterruptedException {
        android.app.Application application = RuntimeEnvironment.getApplication();
        File folder = new File(application.getFilesDir(), "Stored");
        folder.mkdirs();
        for (String name : new String[]{"alpha.iso", "beta.iso"}) {
            com.aspsine.multithreaddownload.DownloadInfo info = new com.aspsine.multithreaddownload.DownloadInfo();
            info.setTag("stored-" + name);
            info.setUrl("http://127.0.0.1:1/" + name).setFileName(name).setFolder(folder.getAbsolutePath());
            app.download.DownloadDatabase.getInstance(application).insert(info);
        }
        // Stored before the activity is built, so the setting is already present when MainActivity
        // starts.
        app.download.DbUtils2.getSettings(application).putString("idm_pref_language", "en");
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.DownloadListFragment page = activity.pagerAdapter.getFragment(activity.viewPager.getCurrentItem());
        // The list fills in after startup, so the test polls until both inserted downloads appear
        // instead of asserting at once.
        waitFor(() -> page.recyclerView.getAdapter() != null && page.recyclerView.getAdapter().getItemCount() == 2);
        assertEquals(2, page.adapter.getItemCount());

        com.aspsine.multithreaddownload.DownloadInfo alpha = null;
        // Row order is not assumed; the download is found by file name.
        for (int i = 0; i < page.adapter.getItemCount(); i++) {
            if ("alpha.iso".equals(page.adapter.getItem(i).getFileName())) alpha = page.adapter.getItem(i);
        }
        assertNotNull(alpha);
        // The popup is inflated only to get a real menu item with the rename action's id, which is
        // passed straight to the fragment's handler instead of being clicked.
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(activity, page.recyclerView);
        menu.getMenuInflater().inflate(idm.clone.internet.download.manager.pro.R.menu.menu_download_row, menu.getMenu());
        page.onDownloadMenuItem(alpha, menu.getMenu().findItem(idm.clone.internet.download.manager.pro.R.id.action_copy_move_rename));
        shadowOf(Looper.getMainLooper()).idle();
        // A download waiting in the list has no file to copy or move yet: it is offered the rename at once.
        app.download.AppDialog rename = (app.download.AppDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("alpha.iso", rename.getInputEditText().getText().toString());
        rename.getInputEditText().setText("gamma.iso");
        rename.getActionButton(app.download.Sentiment.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String stored = null;
        // The download is looked up by its URL, since its file name is what the rename changed.
        for (com.aspsine.multithreaddownload.DownloadInfo info : app.download.DownloadDatabase.getInstance(application).getAllDownloads()) {
            if ("http://127.0.0.1:1/alpha.iso".equals(info.getUrl())) stored = info.getFileName();
        }
        assertEquals("the stored download takes the new name", "gamma.iso", stored);
        assertEquals("the refreshed list still shows both downloads", 2, page.adapter.getItemCount());

        // Searching the list through the toolbar's search view keeps only the matching row.
        android.view.MenuItem search = MainActivity.findMenuItem(activity, idm.clone.internet.download.manager.pro.R.id.action_search);
        search.expandActionView();
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("GAMMA", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.adapter.getItemCount());
        assertEquals("gamma.iso", page.adapter.getItem(0).getFileName());
        search.collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("closing the search shows the whole list again", 2, page.adapter.getItemCount());
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each time so posted work can
     * run; on timeout it returns quietly and the caller's assertions report the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Job 4: a finished download is opened in the app picked for its type, which is handed a content Uri of the app's file provider (a file Uri is refused, as on a phone). */
    @Test
    public void finishedDownloadOpensInAnotherAppThroughTheFileProvider() {
        // The current policy is kept so the finally block can restore it and later tests are not
        // run under the strict one.
        android.os.StrictMode.VmPolicy policy = android.os.StrictMode.getVmPolicy();
        // With this policy any file Uri put into an intent kills the call, so a passing run shows
        // openFile hands out a content Uri.
        android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        android.app.Application application = RuntimeEnvironment.getApplication();
        com.aspsine.multithreaddownload.DownloadInfo info = new com.aspsine.multithreaddownload.DownloadInfo();
        info.setFolder(application.getFilesDir().getAbsolutePath()).setFileName("notes.txt");
        androidx.fragment.app.FragmentActivity activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        try {
            info.openFile(activity);
        } finally {
            android.os.StrictMode.setVmPolicy(policy);
        }
        // Robolectric records started activities instead of launching them, so the intent openFile
        // sent can be read back here.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The asserted Uri carries the "files" path segment followed by the file name, mapping the
        // file in the app's files folder through the provider.
        assertEquals("content://idm.clone.internet.download.manager.pro.provider/files/notes.txt", String.valueOf(opened.getData()));
    }
}
