/*
 * Shows a page as plain readable text. onCreate builds a scroll view holding a padded, selectable
 * text view that shows a wait message, then reads the "ReadingUrl" extra and finishes at once when
 * it is missing or empty. A background thread parses the page with Jsoup and posts the title and
 * text back to the UI thread. extractText builds that text from headings, paragraphs, list items,
 * preformatted and quoted blocks.
 */
package acr.browser.lightning.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;

/**
 * Reading mode: the title and the paragraphs of the page at "ReadingUrl" (a web address or a
 * saved file), as plain text without the rest of the page.
 */
public class ReadingActivity extends MyAppCompatActivity {

    private TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        textView = new TextView(this);
        // 16 dp turned into pixels for this screen, e.g. 32 px at a density of 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextIsSelectable(true);
        textView.setText(R.string.please_wait);
        scrollView.addView(textView);
        setContentView(scrollView);
        final String url = getIntent() != null ? getIntent().getStringExtra("ReadingUrl") : null;
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        new Thread(() -> {
            String title;
            String body;
            try {
                // A path starting with "/" is read as a file as it stands, a "file:" URI is turned
                // into its path first, and anything else is fetched over the network; the url also
                // serves as the base for relative links.
                Document document = url.startsWith("/") || url.startsWith("file:")
                        ? Jsoup.parse(new File(url.startsWith("file:") ? android.net.Uri.parse(url).getPath() : url), "UTF-8", url)
                        : Jsoup.connect(url).get();
                title = document.title();
                body = extractText(document);
            } catch (Throwable th) {
                title = getString(R.string.title_error);
                body = String.valueOf(th.getMessage());
            }
            final String finalTitle = title;
            final String finalBody = body;
            // Views may only be changed on the UI thread, so the result is posted there.
            runOnUiThread(() -> {
                setTitle(finalTitle);
                textView.setText(TextUtils.isEmpty(finalTitle) ? finalBody : finalTitle + "\n\n" + finalBody);
            });
        }).start();
    }

    static String extractText(Document document) {
        StringBuilder text = new StringBuilder();
        // Elements come in document order, and a match nested in another, such as a p inside a
        // blockquote, is matched as well, so its text appears twice.
        for (Element element : document.select("h1, h2, h3, p, li, pre, blockquote")) {
            String line = element.text().trim();
            if (!line.isEmpty()) {
                text.append(line).append("\n\n");
            }
        }
        // With no matching text the whole body text is used, or "" when there is no body;
        // otherwise the trailing blank line is trimmed.
        return text.length() == 0 ? document.body() != null ? document.body().text() : "" : text.toString().trim();
    }
}
