package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

        LinearLayout content = (LinearLayout) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) content.getChildAt(1);
        assertEquals("..", list.getAdapter().getItem(0));
        assertEquals("Movies/", list.getAdapter().getItem(1));

        // Open "Movies" and pick it.
        list.performItemClick(list, 1, 1);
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
        menu.addView(main);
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
        assertEquals(View.GONE, addLink.getVisibility());
        main.performClick();
        assertTrue(menu.isExpanded());
        assertTrue(expanded[0]);
        assertEquals(View.VISIBLE, addLink.getVisibility());
        menu.ۦۖۘ();
        assertFalse(menu.isExpanded());
        assertEquals(View.GONE, addLink.getVisibility());
    }
}
