package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.utils.DataHolder;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 11, the text viewer: the text handed over (page source) is shown under its title, and the
 * search takes the query as a case-insensitive regular expression and counts its matches.
 */
@RunWith(RobolectricTestRunner.class)
public class TextViewerActivityTest {

    private static TextViewerActivity open(String title, String text) {
        DataHolder.getInstance().save("extra_title", title);
        DataHolder.getInstance().save("extra_html", text);
        TextViewerActivity activity = Robolectric.buildActivity(TextViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TextViewerActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsTheTextUnderItsTitle() {
        String html = "<html>\n<body><a href=\"/file.zip\">file</a></body>\n</html>";
        TextViewerActivity activity = open("Example page", html);
        assertEquals(html, ((TextView) activity.findViewById(R.id.text)).getText().toString());
        assertEquals("Example page", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void searchCountsTheMatchesOfARegularExpression() {
        TextViewerActivity activity = open("Source", "Video.mp4 and clip.MP4, then notes.txt");
        shadowOf(activity).clickMenuItem(R.id.action_search);
        MaterialEditText search = activity.findViewById(R.id.search);
        search.setText("\\.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.counter)).getText().toString());

        // An invalid pattern leaves the last count in place rather than failing.
        search.setText("(mp4");
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.counter)).getText().toString());
    }
}
