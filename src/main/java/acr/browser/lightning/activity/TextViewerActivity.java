/*
 * Shows a block of text handed over through a shared data holder (title, text and wrap flag) and
 * offers search, save, wrap toggling and text sizing from the toolbar. onCreate reads the three
 * holder entries, picks a wrapping or non-wrapping layout and loads the text as spannable so
 * matches can be highlighted in place. Toolbar search callbacks are forwarded to an inner listener
 * that compiles the query as a case-insensitive regex, records every match start and moves one
 * highlight forward or backward, scrolling it into view. Saving goes through a folder picker whose
 * result starts a background write of the text to an .html file, followed by a dialog to open or
 * share it. Toggling wrap writes the current state back to the holder and recreates the activity
 * so onCreate reloads it.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.view.SearchActionView;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.DownloadHelper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewerActivity extends MyAppCompatActivity implements SearchActionView.Callback {

    /**
     * Text sizes indexed 0 to 5 by getTextSize, matching the seek bar range of 0 to 5 set in the
     * size dialog.
     */
    private static final float XSMALL = 10f;
    private static final float SMALL = 14f;
    private static final float MEDIUM = 18f;
    private static final float LARGE = 22f;
    private static final float XLARGE = 26f;
    private static final float XXLARGE = 30f;
    private TextView textView;
    private Toolbar toolbar;
    private SearchActionView searchActionView;
    private NestedScrollView scrollView;
    private HorizontalScrollView scrollViewHorizontal;
    private boolean wrap = false;
    private String title;
    /**
     * Seek bar index rather than a size; the starting value 1 maps to SMALL (14). Each new
     * instance, including one made by the wrap toggle's recreate, starts again at 1.
     */
    private int mTextSize = 1;
    private final QueryTextListener mQueryTextListener = new QueryTextListener();

    /**
     * Builds the save name from the title; when normalizing leaves nothing, it falls back to the
     * page-source label plus an underscore and the current millisecond time, so an empty title
     * still yields a name ending in ".html".
     */
    private String getFileName() {
        String fileName = DbUtils2.toFileName(DbUtils2.normalizeTitle(title));
        if (DbUtils2.isEmpty(fileName)) {
            return getString(R.string.page_source) + "_" + System.currentTimeMillis() + ".html";
        } else {
            return fileName + ".html";
        }
    }

    /**
     * Any index outside 0 to 5 falls back to MEDIUM; for example, seek 3 gives 22 and seek 9 gives
     * 18.
     */
    private static float getTextSize(final int seek) {
        switch (seek) {
            case 0:
                return XSMALL;

            case 1:
                return SMALL;

            case 2:
                return MEDIUM;

            case 3:
                return LARGE;

            case 4:
                return XLARGE;

            case 5:
                return XXLARGE;

            default:
                return MEDIUM;
        }
    }

    private void setNavigationIcon() {
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
    }

    /**
     * hide is true while the search view is open: the back icon is removed, the search view child
     * is shown and every other toolbar child is set to GONE; false reverses each of these.
     */
    private void toggleToolbarSearchLayout(final boolean hide) {
        if (hide) {
            toolbar.setNavigationIcon(null);
        } else {
            setNavigationIcon();
        }

        // Example: with hide true, the child whose id is search_actionview gets VISIBLE and the
        // title child gets GONE; with hide false they swap.
        int count = toolbar.getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = toolbar.getChildAt(i);
            int id = v.getId();

            //show normal icons if search view is invisible and vice versa
            setVisibility(v, (id == R.id.search_actionview ? hide : !hide) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isToolbarBackgroundWhite() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 123 matches the folder picker launched from the save menu item, and the
        // chosen folder comes back as the "result" extra.
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                if (!DbUtils2.isEmpty(result))
                    new DialogAsyncTask(TextViewerActivity.this) {
                        // Starts as the generic message and becomes null only after write, flush
                        // and close all succeed; onPostExecute treats an empty error as success.
                        String error = getString(R.string.some_error_occurred_try_again);
                        StorageFile dest;

                        @Override
                        public Void doInBackground() {
                            OutputStream outputStream = null;
                            try {
                                dest = new StorageFile(result, getFileName());
                                outputStream = dest.openOutputStream();
                                // Writes the plain text of the view, so highlight spans are not
                                // saved; getBytes uses the platform default charset.
                                outputStream.write(textView.getText().toString().getBytes());
                                outputStream.flush();
                                outputStream.close();
                                error = null;
                            } catch (Throwable e) {
                                // Prefers the exception's own message; without one it names the
                                // destination path if the file object was created, else the
                                // generic message.
                                error = DbUtils2.isEmpty(e.getMessage()) ? (dest != null ? getString(R.string.err_save_source_code, "\"" + dest.getPath() + "\"") : getString(R.string.some_error_occurred_try_again)) : e.getMessage();
                            } finally {
                                // Also closed here so a failure after opening still releases the
                                // stream.
                                DbUtils2.closeQuietly(outputStream);
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // On success the dialog offers open (neutral), share (positive) and
                            // close (negative); failures while opening or sharing are shown as a
                            // toast instead of propagating.
                            if (DbUtils2.isEmpty(error))
                                new AppDialog.Builder(TextViewerActivity.this)
                                        .titleRes(R.string.information)
                                        .cancelable(false)
                                        .content(getBoldString(R.string.source_code_saved_at_location, "\"" + dest.getPath() + "\""))
                                        .positiveTextRes(R.string.action_share)
                                        .negativeTextRes(R.string.close)
                                        .neutralTextRes(R.string.action_open)
                                        .onNeutral((dialog, which) -> {
                                            try {
                                                DbUtils2.openFile(TextViewerActivity.this, dest.getPath());
                                            } catch (Throwable ex) {
                                                DbUtils2.showToast(getApplicationContext(), ex.getMessage());
                                            }
                                        })
                                        .onPositive((dialog, which) -> {
                                            try {
                                                DbUtils2.shareFile(TextViewerActivity.this, getString(R.string.action_share), null, dest.getPath());
                                            } catch (Throwable ex) {
                                                DbUtils2.showToast(getApplicationContext(), ex.getMessage());
                                            }
                                        }).show();
                            else DbUtils2.showToast(getApplicationContext(), error);

                        }
                    }.execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search view and only leaves the screen when search is
        // already hidden.
        if (searchActionView.getVisibility() == View.VISIBLE) {
            searchActionView.hide();
        } else super.onBackPressed();
    }

    @Override
    public void onCollapse(SearchActionView searchActionView) {
        // Restores the normal toolbar and strips any highlight left by the search.
        toggleToolbarSearchLayout(false);
        mQueryTextListener.clearHighlight();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView because the layout depends on the flag; a missing flag counts
        // as false and picks the non-wrapping layout.
        Boolean wrapFlag = (Boolean) DataHolder.getInstance().retrieve("extra_wrap_flag");
        title = (String) DataHolder.getInstance().retrieve("extra_title");
        wrap = wrapFlag != null && wrapFlag;
        setContentView(wrap ? R.layout.wrap : R.layout.non_wrap);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchActionView = (SearchActionView) findViewById(R.id.search_actionview);
        textView = findViewById(R.id.text);
        scrollView = findViewById(R.id.vscroll);
        // The search code allows for this view being null, and in that case skips horizontal
        // scrolling and uses a width of 0.
        scrollViewHorizontal = findViewById(R.id.hscroll);

        textView.setTextSize(getTextSize(mTextSize));
        toolbar.setTitle(DbUtils2.isEmpty(title) ? getString(R.string.page_source) : title);
        // A failure here is ignored so the toolbar still gets its back icon, click handler and
        // search callback.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignore) {
        }
        setNavigationIcon();
        toolbar.setNavigationOnClickListener(v -> {
            try {
                finish();
            } catch (Exception ignore) {
            }
        });
        searchActionView.setCallback(this);

        String html = (String) DataHolder.getInstance().retrieve("extra_html");
        // The SPANNABLE buffer type is what lets QueryTextListener cast getText() to
        // SpannableString and attach highlight spans to it.
        textView.setText(html, TextView.BufferType.SPANNABLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_text_viewer, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // The search icon is tinted only when a menu icon colour preference is set.
        Integer color = DbUtils2.getPreferences(getApplicationContext()).getMenuIconColor();
        if (color != null) DownloadHelper.tintMenuItem(item, color, true);
        MenuItem menuItemWrap = menu.findItem(R.id.wrap);
        // The check mark mirrors the wrap mode chosen in onCreate.
        if (menuItemWrap != null) menuItemWrap.setChecked(wrap);
        return true;
    }

    @Override
    public void onExpand(SearchActionView searchActionView) {
        toggleToolbarSearchLayout(true);
        mQueryTextListener.clearHighlight();
    }

    @Override
    public void onNext(SearchActionView searchActionView, String queryText) {
        mQueryTextListener.onQueryTextNext(queryText, searchActionView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            searchActionView.show();
        } else if (item.getItemId() == R.id.save) {
            // The picked folder returns to onActivityResult under request code 123.
            startActivityForResult(new Intent(TextViewerActivity.this, FolderPicker.class).putExtra("type", 140), 123);
        } else if (item.getItemId() == R.id.wrap) {
            // The layout is fixed at creation, so the new flag, title and text are stored under
            // the same keys onCreate reads before recreating; the text is stored as a plain
            // string, so any highlight is lost.
            item.setChecked(!item.isChecked());
            DataHolder.getInstance().save("extra_wrap_flag", item.isChecked());
            DataHolder.getInstance().save("extra_title", title);
            DataHolder.getInstance().save("extra_html", textView.getText().toString());
            recreate();
        } else if (item.getItemId() == R.id.text_size) {
            // autoDismiss(false) keeps the dialog open while the slider moves; only OK dismisses
            // it. Each change applies at once and records the index, e.g. progress 4 sets size 26.
            AppDialog.Builder builder = new AppDialog.Builder(this)
                    .autoDismiss(false);
            View view = getLayoutInflater().inflate(R.layout.seek_layout, null);
            SeekBar sb = view.findViewById(R.id.text_size_seekbar);
            sb.setMax(5);
            sb.setProgress(mTextSize);
            builder.customView(view, false);
            builder.title(getString(R.string.size));
            builder.positiveText(getString(R.string.action_ok));
            builder.onPositive((dialog, which) -> dialog.dismiss());
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mTextSize = progress;
                    textView.setTextSize(getTextSize(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            builder.show();
        }
        return true;
    }

    @Override
    public void onPrevious(SearchActionView searchActionView, String queryText) {
        mQueryTextListener.onQueryTextPrevious(queryText, searchActionView);
    }

    @Override
    public void onQueryTextChange(SearchActionView searchActionView, String queryText) {
        mQueryTextListener.onQueryTextChange(queryText, searchActionView);
    }

    @Override
    public void onQueryTextSubmit(SearchActionView searchActionView, String queryText) {
        // Submitting a query steps to the next match, the same as the next button.
        mQueryTextListener.onQueryTextNext(queryText, searchActionView);
    }

    /**
     * Holds search state over the text view: a matcher on the current text, the start of every
     * match, and currentPosition, the 1-based number of the highlighted match (0 when none). The
     * same two span objects are reused, so setSpan moves the single highlight instead of adding
     * another.
     */
    public class QueryTextListener {

        private SpannableString editable;
        private int height;
        private int width;

        /**
         * Yellow background with black text; a span already attached is moved by setSpan rather
         * than duplicated.
         */
        private final BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(0xffffff00);
        private final ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xff000000);
        private Matcher matcher;
        private boolean found = false;
        private final List<Integer> totalFoundIndex = new ArrayList<>();
        private int currentPosition = 0;

        private QueryTextListener() {
        }

        /**
         * Resets matcher, match list and position and removes both spans; any failure, such as the
         * cast of the text, is ignored.
         */
        public void clearHighlight() {
            found = false;
            try {
                if (matcher != null) {
                    matcher.reset();
                    matcher = null;
                }
                totalFoundIndex.clear();
                currentPosition = 0;
                editable = (SpannableString) textView.getText();
                editable.removeSpan(backgroundColorSpan);
                editable.removeSpan(foregroundColorSpan);
            } catch (Throwable ignore) {
            }
        }

        public boolean onQueryTextChange(String newText, SearchActionView searchActionView) {
            // Viewport sizes are captured once per query and reused by next and previous to
            // position matches; width is 0 without a horizontal scroller.
            height = scrollView.getHeight();
            width = scrollViewHorizontal != null ? scrollViewHorizontal.getWidth() : 0;
            editable = (SpannableString) textView.getText();
            String string = textView.getText().toString();
            clearHighlight();

            // An empty query clears the counter, disables next and previous and returns false
            // after highlights are already removed.
            if (TextUtils.isEmpty(newText)) {
                searchActionView.setCounterText(null);
                searchActionView.enableNextPrevious(false);
                return false;
            }

            // The query is a regular expression, case-insensitive, with MULTILINE so ^ and $ match
            // at line breaks. An invalid pattern such as "(" returns false with nothing
            // highlighted.
            int flags = 0;
            flags |= Pattern.CASE_INSENSITIVE;
            flags |= Pattern.MULTILINE;
            try {
                matcher = Pattern.compile(newText, flags).matcher(string);
            } catch (Throwable ignore) {
                return false;
            }
            totalFoundIndex.clear();
            currentPosition = 0;
            // First pass records every match start; "ab" in "ab-AB-ab" gives [0, 3, 6]. This
            // leaves the matcher exhausted.
            while (matcher.find()) {
                totalFoundIndex.add(matcher.start());
            }

            // Stepping is enabled only with two or more matches.
            searchActionView.enableNextPrevious(totalFoundIndex.size() > 1);

            // find(0) resets the matcher onto the first match, so later find() calls in
            // onQueryTextNext continue from it; the counter reads "1/N".
            if (matcher.find(0)) {
                found = true;
                searchActionView.setCounterText(TextUtils.concat(String.valueOf(++currentPosition), "/", String.valueOf(totalFoundIndex.size())));
                final int start = matcher.start();

                // Without a layout yet, the counter is set but nothing is scrolled or highlighted.
                if (textView.getLayout() == null) return false;

                final int line = textView.getLayout().getLineForOffset(start);
                final int baseLine = textView.getLayout().getLineBaseline(line);

                if (scrollViewHorizontal != null) {
                    // Scrolls so the match end sits at the horizontal centre; vertically, the
                    // match line's baseline lands a third of the way down, e.g. baseline 900 and
                    // height 600 scroll to 700, posted after 50 ms.
                    int offX = (int) textView.getLayout().getPrimaryHorizontal(matcher.end()) - width / 2;
                    scrollViewHorizontal.scrollTo(offX, 0);
                }
                scrollView.postDelayed(() -> scrollView.scrollTo(0, baseLine - height / 3), 50L);

                editable.setSpan(backgroundColorSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.setSpan(foregroundColorSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // No match: state is cleared and the counter shows "0/0" in the failure colour.
                clearHighlight();
                searchActionView.setCounterText(DbUtils2.colorText("0/0", ContextCompat.getColor(TextViewerActivity.this, R.color.failureColor)));
            }
            return true;
        }

        /**
         * Continues matcher.find() from the last match and increments the counter; with 3 matches
         * it goes 1/3, 2/3, 3/3, then the exhausted matcher triggers a fresh search that wraps
         * back to 1/3.
         */
        public boolean onQueryTextNext(final String query, SearchActionView view) {
            if (TextUtils.isEmpty(query)) {
                clearHighlight();
                return false;
            }

            CharSequence countText;
            if (matcher != null && matcher.find()) {
                final int start = matcher.start();
                final int end = matcher.end();

                final int line = textView.getLayout().getLineForOffset(start);
                final int baseLine = textView.getLayout().getLineBaseline(line);

                if (scrollViewHorizontal != null) {
                    int offX = (int) textView.getLayout().getPrimaryHorizontal(matcher.end()) - width / 2;
                    scrollViewHorizontal.scrollTo(offX, 0);
                }

                scrollView.postDelayed(() -> scrollView.scrollTo(0, baseLine - height / 3), 50L);

                editable.setSpan(backgroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                countText = TextUtils.concat(String.valueOf(++currentPosition), "/", String.valueOf(totalFoundIndex.size()));
            } else if (found) {
                onQueryTextChange(query, view);
                return true;
            } else {
                clearHighlight();
                countText = DbUtils2.colorText("0/0", ContextCompat.getColor(TextViewerActivity.this, R.color.failureColor));
            }

            view.setCounterText(countText);
            return true;
        }

        /**
         * Moves to the match before the current 1-based position: at 2 of 3 it picks index 0 and
         * shows 1/3; at 1 (or 0) it wraps to the last index and shows 3/3; a position past the
         * list end picks index 0. The counter is incremented after the index is chosen, so it
         * shows the 1-based number of the selected match.
         */
        public boolean onQueryTextPrevious(String query, SearchActionView view) {
            if (TextUtils.isEmpty(query) || totalFoundIndex.size() == 0 || matcher == null) {
                clearHighlight();
                return false;
            }
            int index = 0;
            if (currentPosition > totalFoundIndex.size()) index = totalFoundIndex.get(currentPosition = 0);
            else if (currentPosition < 2) index = totalFoundIndex.get(currentPosition = totalFoundIndex.size() - 1);
            else index = totalFoundIndex.get(currentPosition = (currentPosition - 2));

            CharSequence countText;
            // Searching resumes at the stored start, so the recorded match itself is found again.
            if (matcher.find(index)) {
                final int start = matcher.start();
                final int end = matcher.end();

                final int line = textView.getLayout().getLineForOffset(start);
                final int baseLine = textView.getLayout().getLineBaseline(line);

                if (scrollViewHorizontal != null) {
                    int offX = (int) textView.getLayout().getPrimaryHorizontal(matcher.end()) - width / 2;
                    scrollViewHorizontal.scrollTo(offX, 0);
                }

                scrollView.postDelayed(() -> scrollView.scrollTo(0, baseLine - height / 3), 50L);

                editable.setSpan(backgroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                countText = TextUtils.concat(String.valueOf(++currentPosition), "/", String.valueOf(totalFoundIndex.size()));
            } else if (found) {
                onQueryTextChange(query, view);
                return true;
            } else {
                clearHighlight();
                countText = DbUtils2.colorText("0/0", ContextCompat.getColor(TextViewerActivity.this, R.color.failureColor));
            }

            view.setCounterText(countText);
            return true;
        }
    }
}
