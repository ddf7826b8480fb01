/*
 * Edits the custom colors of the light or dark app theme, chosen by the "dark" intent extra.
 * buildColorList resolves forty numbered colors through getColorValue into CustomColor rows.
 * ColorListAdapter shows and filters those rows, picker results come back through onColorSelected,
 * and exportColors turns the flagged rows into a "color_<id>:<value>" string kept under one
 * preference key per mode. Exported and shared files hold that string behind a "D~" or "L~"
 * prefix, Base64-encoded. Nested background tasks search, preview, apply and submit themes over
 * HTTP. Saved changes reach the app when onDestroy sees applyOnExit, or right away after a reset
 * or an apply.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.DrawableUtils;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.ESearchView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.RadioButton;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rengwuxian.materialedittext.ERecyclerView;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.ThemeInfo;
import app.download.DialogAsyncTask;
import app.download.Sentiment;
import app.download.PayloadType;
import app.download.BackgroundTask;
import app.download.HttpRequest;
import app.download.TypedPayload;
import app.download.AppDialog;
import app.download.NaturalOrderComparator;
import app.download.TypeCapture;
import app.download.DbUtils2;
import app.download.StorageFile;
import app.download.BackgroundTask2;
import app.download.HttpResponse2;
import app.download.ColorDialogListener;

import idm.clone.internet.download.manager.pro.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Implements ColorDialogListener so the color picker opened from a row can return its result to
 * onColorSelected. The dismiss and cancel callbacks are empty because rows change only when a
 * color is actually picked.
 */
public class ColorSelection extends MyAppCompatActivity implements ColorDialogListener {
    /**
     * Shown by ColorListAdapter whenever the visible list is empty, for example when a search
     * matches nothing, and hidden otherwise.
     */
    public MyTextView noRecordView;
    /**
     * Text field inside the action bar search view, looked up in onCreateOptionsMenu. It is null
     * until the menu is built and is cleared again in onDestroy, so every use checks for null.
     */
    public EditText searchEditText;
    /**
     * Last query passed to ColorListAdapter.search. The search listeners compare each new text
     * against it so that repeated identical queries do not rebuild the list.
     */
    public String searchQuery;

    /**
     * Cached placeholder thumbnail for downloaded themes that have no screenshot.
     * getDefaultIconBitmap builds it once and reuses it afterwards.
     */
    public Bitmap defaultIconBitmap;
    /**
     * Set only as a side effect of getColorValue for id 3. createColorDrawable uses it to outline
     * fully transparent swatches, and the default for id 22 is derived from it. It stays null
     * until id 3 has been resolved.
     */
    public Integer windowBackgroundColor;

    /**
     * Created in onCreate before any menu or task can run. Import, reset, submit and the color
     * picker callback all modify the list through it.
     */
    public ColorListAdapter colorAdapter;

    /**
     * Request codes given to startActivityForResult for the folder picker. onActivityResult uses
     * them to tell an export folder from an import file.
     */
    public final int exportRequestCode = 13;
    public final int importRequestCode = 14;

    /**
     * Which color set this screen edits. It chooses the preference key, the file prefix and the
     * activity style, and onCreate assigns it from the intent before super.onCreate runs.
     */
    public boolean darkTheme = false;

    /**
     * When true, onDestroy reloads and refreshes the app theme. It is set by the save button, by
     * imports and by the "show" intent extra. Reset clears it because reset already reloads the
     * theme immediately.
     */
    public boolean applyOnExit = false;

    /**
     * Returns the dark or light app style for the mode being edited, so the screen is drawn in the
     * same mode whose colors it changes.
     */
    @Override public int getActivityTheme(Context context) {
        return darkTheme ? R.style.AppThemeDark : R.style.AppTheme;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns here without showing any message.
        if (resultCode != Activity.RESULT_OK) return;
        try {
            // The folder picker returns its chosen path in the "result" extra: a folder for
            // export, a file for import.
            String filePath = data == null ? null : data.getStringExtra("result");
            if (DbUtils2.isNullOrEmpty(filePath)) {
                // An empty result shows an invalid-file message for an import request and an
                // invalid-path message for any other request.
                String message = requestCode != importRequestCode ? getString(R.string.invalid_path) : getString(R.string.invalid_file);
                DbUtils2.showErrorToast(getApplicationContext(), message);
                return;
            }
            if (requestCode == exportRequestCode) {
                // Export runs off the main thread through DialogAsyncTask. The file name is kept
                // in a field so that onPostExecute can show it in the success message.
                new DialogAsyncTask(this) {
                    private String fileName;

                    @Override public Void doInBackground() throws IOException {
                        OutputStream outputStream = null;
                        try {
                            // The name combines the chosen folder, the mode and the current date
                            // formatted by DbUtils2.DATE_FORMAT, so exports of both modes can sit
                            // side by side in one folder.
                            fileName = filePath + "/1DM_Theme_" + (darkTheme ? "Dark-" : "Light-") +
                                    DbUtils2.DATE_FORMAT.format(new Date()) + ".txt";
                            outputStream = new StorageFile(fileName).openOutputStream();
                            // The prefix marks whether the colors belong to the dark or the light theme
                            String content = (darkTheme ? "D~" : "L~") + readThemeString();
                            // NO_WRAP keeps the Base64 output on a single line, and import decodes
                            // it with the same flag. For example, a stored dark-mode string
                            // color_1:-1 is written as the encoding of D~color_1:-1.
                            byte[] data = Base64.encode(content.getBytes(), Base64.NO_WRAP);
                            outputStream.write(data);
                            outputStream.flush();
                        } finally {
                            // Closing in finally releases the stream even when the write throws.
                            // The exception still leaves doInBackground.
                            DbUtils2.closeQuietly(outputStream);
                        }
                        return null;
                    }
                    @Override public void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // The path is wrapped in bold tags, and the format string is then parsed
                        // as HTML.
                        DbUtils2.showSuccessToast(getApplicationContext(), Html.fromHtml(getString(R.string.export_theme_success, "<b>" + fileName + "</b>")));
                    }
                }.execute();
                return;
            }

            // Request codes other than export and import are ignored.
            if (requestCode != importRequestCode) return;
            try {
                new DialogAsyncTask(this) {
                    // Decoded file text. It stays null when the file was skipped or had no bytes.
                    private String fileContent;

                    @Override public Void doInBackground() {
                        StorageFile file = new StorageFile(filePath);
                        // Files that are missing, or that are 1 MiB (1,048,576 bytes) or larger,
                        // are skipped. This leaves fileContent null, so onPostExecute reports an
                        // invalid file.
                        if (file.exists() && file.getLength(true) < 1024 * 1024) {
                            byte[] bytes = DbUtils2.readFileBytes(file);
                            if (bytes != null && bytes.length > 0) {
                                // Decodes the whole file as one Base64 block. The result must
                                // start with the two-character mode prefix that onPostExecute
                                // checks.
                                fileContent = new String(Base64.decode(bytes, Base64.NO_WRAP));
                            }
                        }
                        return null;
                    }

                    // Stores the colors under the key of the mode given by dark, rebuilds every
                    // row from preferences, and marks the theme for reload on exit. The dialog and
                    // action arguments only match the shape of the button callbacks and are not
                    // read.
                    private void importTheme(boolean dark, AppDialog dialog, Sentiment action) {
                        // Drops the two-character "D~" or "L~" prefix, so "D~color_3:-1" leaves
                        // "color_3:-1".
                        String colors = fileContent.substring(2);
                        DbUtils2.themePrefs(getApplicationContext()).putString(dark ? "theme_custom_dark_colors" : "theme_custom_light_colors", colors);
                        DbUtils2.appPrefs(getApplicationContext()).setDarkTheme(darkTheme);
                        DbUtils2.appPrefs(getApplicationContext()).saveThemeData(dark, colors);
                        DbUtils2.showSuccessToast(getApplicationContext(), getString(R.string.import_theme_success));
                        // Rebuilding through buildColorList makes the rows show the imported
                        // values instead of the colors that were on screen before.
                        colorAdapter.replace(buildColorList());
                        applyOnExit = true;
                    }

                    @Override public void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        String errorMessage = null;
                        // A missing, empty or unprefixed payload is rejected before anything is
                        // written.
                        if (TextUtils.isEmpty(fileContent) || (!fileContent.startsWith("D~") && !fileContent.startsWith("L~"))) {
                            errorMessage = getString(R.string.invalid_file);
                            DbUtils2.showErrorToast(getApplicationContext(), errorMessage);
                            return;
                        }
                        boolean toBeSavedDarkTheme = fileContent.startsWith("D~");
                        // When the file's mode differs from the mode being edited, the user
                        // decides. Yes stores the colors under the file's mode, No stores them
                        // under this screen's mode, and Cancel, which has no handler, imports
                        // nothing.
                        if (toBeSavedDarkTheme != darkTheme) {
                            Spanned message = Html.fromHtml(getString(R.string.theme_mismatch_desc, themeNameBold(darkTheme), themeNameBold(toBeSavedDarkTheme), themeNameBold(toBeSavedDarkTheme)));
                            new AppDialog.Builder(ColorSelection.this)
                                    .cancelable(false)
                                    .title(getString(R.string.theme_mismatch_tilte) + "!")
                                    .content(message)
                                    .positiveText(getString(R.string.action_yes))
                                    .negativeText(getString(R.string.action_no))
                                    .neutralText(getString(R.string.action_cancel))
                                    .onPositive((dialog, which) -> {
                                        importTheme(toBeSavedDarkTheme, dialog, which);
                                    })
                                    .onNegative((dialog, which) -> {
                                        importTheme(darkTheme, dialog, which);
                                    })
                                    .show();
                        } else {
                            // The modes match, so the colors go straight to the current mode
                            // without asking.
                            importTheme(toBeSavedDarkTheme, null, null);
                        }
                    }
                }.execute();
            } catch (Throwable e1) {
                // Only a failure while starting the import task is reported here, using the
                // exception's message. The outer catch swallows everything else silently.
                DbUtils2.showErrorToast(getApplicationContext(), e1.getMessage());
            }
        } catch (Throwable e1) {
        }
    }

    /**
     * Receives the id that onColorClick set as the picker's dialog id, which is the CustomColor
     * id, so updateColor can find the row to change. Errors are swallowed so that a bad callback
     * cannot close the screen.
     */
    @Override public void onColorSelected(int id, int color) {
        try {
            colorAdapter.updateColor(id, color);
        } catch (Throwable e) {
        }
    }

    /**
     * Nothing needs undoing when the picker closes without a choice, since rows change only in
     * onColorSelected.
     */
    @Override public void onDialogDismissed(int dialogId) {

    }

    @Override public void onDialogCancelClicked(int dialogId) {

    }

    /**
     * Builds the screen. The global theme and app setup run before super.onCreate, and darkTheme
     * falls back to isDarkTheme() when the intent has no "dark" extra.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        DownloadHelper.applyGlobalTheme();
        BrowserApp.initApp(getApplication(), getApplicationContext());
        // Computed before super.onCreate, so any use of getActivityTheme during the base class
        // setup already sees the chosen mode.
        darkTheme = getIntent() != null ? getIntent().getBooleanExtra("dark", isDarkTheme()) : isDarkTheme();
        super.onCreate(savedInstanceState);
        // A "show" extra of true makes closing the screen reload the theme even if nothing is
        // saved here.
        applyOnExit = getIntent() != null && getIntent().getBooleanExtra("show", false);
        setContentView(R.layout.activity_color_selection);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ERecyclerView recyclerView = findViewById(R.id.color_list);
        FloatingActionButton fab = findViewById(R.id.fab);
        noRecordView = findViewById(R.id.noRecord);
        noRecordView.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
        // Every color row is built before the adapter exists. Resolving id 3 here also fills
        // windowBackgroundColor before the first swatch is drawn.
        colorAdapter = new ColorListAdapter(buildColorList());

        // With no item animator, the full-list removals and inserts done by search and replace
        // appear without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(colorAdapter);

        // The toolbar title comes from the "name" extra, or from the generic custom-theme label
        // when that extra is absent.
        toolbar.setTitle(getThemeName(getIntent()));
        // Failures while installing the toolbar as the action bar are swallowed. The navigation
        // icon and its click handler are still set on the toolbar below.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e1) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                finish();
            } catch (Exception e1) {
            }
        });

        // Saves only the flagged rows, as produced by exportColors, under this mode's key. It then
        // sets applyOnExit so that onDestroy reloads the theme after finish.
        fab.setOnClickListener(view -> {
            DbUtils2.themePrefs(getApplicationContext()).putString(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors", colorAdapter.exportColors());
            applyOnExit = true;
            finish();
        });
    }

    /**
     * Returns the stored color string for the current mode, or an empty string if reading
     * preferences throws. Export, share and submit all read through this method.
     */
    public final String readThemeString() {
        try {
            return DbUtils2.themePrefs(getApplicationContext()).getString(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Returns the theme's navigation bar color, or 0 when the attribute cannot be read.
     */
    public final Integer getNavigationBarColor() {
        try {
            return getColorFromAttr(android.R.attr.navigationBarColor);
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Returns the theme's primary color, or null if the attribute cannot be resolved. The accent
     * variant below behaves the same way.
     */
    public final Integer getPrimaryColorOrNull() {
        try {
            return getColorFromAttr(android.R.attr.colorPrimary);
        } catch (Throwable e) {
            return null;
        }
    }

    public final Integer getAccentColorOrNull() {
        try {
            return getColorFromAttr(android.R.attr.colorAccent);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Maps a color id to a value. With defaultColor true it returns the built-in value from the
     * theme, resources or a literal. With false it hands that same built-in value to the matching
     * appPrefs resolver. Ids without a case return 0, but every id from 1 to 40 used by
     * buildColorList has one.
     */
    public final int getColorValue(int id, boolean defaultColor) {
        // A throwaway TextView supplies the theme's default text color. It serves as the fallback
        // for ids 6, 10, 16 and 22.
        TextView tv = new TextView(this);
        int textDefaultColor = tv.getTextColors().getDefaultColor();

        switch (id) {
            case 1: {
                return defaultColor ? getPrimaryColorOrNull() : DbUtils2.appPrefs(getApplicationContext()).resolveToolbarColor(getPrimaryColorOrNull());
            }

            case 2: {
                return defaultColor ? getResources().getColor(R.color.white) : DbUtils2.appPrefs(getApplicationContext()).resolveToolbarText(getResources().getColor(R.color.white));
            }

            case 3: {
                // Besides returning the value, id 3 records it in windowBackgroundColor, which
                // createColorDrawable and the default for id 22 depend on.
                windowBackgroundColor = defaultColor ? getColorFromAttr(android.R.attr.windowBackground) : DbUtils2.appPrefs(getApplicationContext()).resolveBackground(getColorFromAttr(android.R.attr.windowBackground));
                return windowBackgroundColor;
            }

            case 4: {
                return defaultColor ? 0 : DbUtils2.appPrefs(getApplicationContext()).resolveIcon(0);
            }

            case 5: {
                // The default popup background depends on the mode being edited.
                return defaultColor ? getResources().getColor(darkTheme ? R.color.background_material_dark_app : R.color.background_material_light_app) : DbUtils2.appPrefs(getApplicationContext()).resolvePopupBackground(getResources().getColor(darkTheme ? R.color.background_material_dark_app : R.color.background_material_light_app));
            }

            case 6: {
                return defaultColor ? textDefaultColor : DbUtils2.appPrefs(getApplicationContext()).resolvePopupText(textDefaultColor);
            }

            case 7: {
                return defaultColor ? getPrimaryColorOrNull() : DbUtils2.appPrefs(getApplicationContext()).resolvePrimary(getPrimaryColorOrNull());
            }

            case 8: {
                return defaultColor ? getAccentColorOrNull() : DbUtils2.appPrefs(getApplicationContext()).resolveAccent(getAccentColorOrNull());
            }

            case 16: {
                return defaultColor ? textDefaultColor : DbUtils2.appPrefs(getApplicationContext()).resolveText(textDefaultColor);
            }

            case 17: {
                return defaultColor ? getColorFromAttr(R.attr.editTextTextColor) : DbUtils2.appPrefs(getApplicationContext()).resolveEditText(getColorFromAttr(R.attr.editTextTextColor));
            }

            case 18: {
                return defaultColor ? getResources().getColor(R.color.white) : DbUtils2.appPrefs(getApplicationContext()).resolveTabActive(getResources().getColor(R.color.white));
            }

            case 19: {
                return defaultColor ? getResources().getColor(R.color.tabNotSelected) : DbUtils2.appPrefs(getApplicationContext()).resolveTabInactive(getResources().getColor(R.color.tabNotSelected));
            }

            case 20: {
                return defaultColor ? getResources().getColor(R.color.tabIndicator) : DbUtils2.appPrefs(getApplicationContext()).resolveTabSelection(getResources().getColor(R.color.tabIndicator));
            }

            case 21: {
                return defaultColor ? getColorFromAttr(R.attr.layoutDivider) : DbUtils2.appPrefs(getApplicationContext()).resolveDivider(getColorFromAttr(R.attr.layoutDivider));
            }

            case 22: {
                // The default disabled-text color is a swatch made from windowBackgroundColor, so
                // id 3 must be resolved first. resetAll visits rows in list order, where id 3
                // comes before id 22.
                return defaultColor ? DbUtils2.makeSwatch(null, windowBackgroundColor, darkTheme ? 3 : 2) : DbUtils2.appPrefs(getApplicationContext()).resolveDisabledText(textDefaultColor);
            }

            case 9: {
                return defaultColor ? getColorFromAttr(R.attr.progressViewColor) : DbUtils2.appPrefs(getApplicationContext()).resolveProgressNormal(getColorFromAttr(R.attr.progressViewColor));
            }

            case 10: {
                // In dark mode the default progress text is the attribute color. In light mode it
                // is the plain text color.
                return defaultColor ? (darkTheme ? getColorFromAttr(R.attr.progressViewTextColor) : textDefaultColor) : DbUtils2.appPrefs(getApplicationContext()).resolveProgressText(darkTheme ? getColorFromAttr(R.attr.progressViewTextColor) : textDefaultColor);
            }

            case 11: {
                return defaultColor ? getResources().getColor(R.color.progressview_error) : DbUtils2.appPrefs(getApplicationContext()).resolveProgressError(getResources().getColor(R.color.progressview_error));
            }

            case 12: {
                return defaultColor ? getResources().getColor(R.color.progressview_selection) : DbUtils2.appPrefs(getApplicationContext()).resolveProgressSelection(getResources().getColor(R.color.progressview_selection));
            }

            case 31: {
                return defaultColor ? getColorFromAttr(R.attr.progressViewColor) : DbUtils2.appPrefs(getApplicationContext()).resolveProgressFinish(getColorFromAttr(R.attr.progressViewColor));
            }

            case 32: {
                return defaultColor ? getColorFromAttr(R.attr.progressViewColor) : DbUtils2.appPrefs(getApplicationContext()).resolveProgressPause(getColorFromAttr(R.attr.progressViewColor));
            }

            case 34: {
                return defaultColor ? 0 : DbUtils2.appPrefs(getApplicationContext()).resolveProgressBackground(0);
            }

            case 13: {
                return defaultColor ? getResources().getColor(R.color.successColor) : DbUtils2.appPrefs(getApplicationContext()).resolveSuccess(getResources().getColor(R.color.successColor));
            }

            case 14: {
                return defaultColor ? getResources().getColor(R.color.failureColor) : DbUtils2.appPrefs(getApplicationContext()).resolveFailure(getResources().getColor(R.color.failureColor));
            }

            case 15: {
                return defaultColor ? getResources().getColor(R.color.vpnHeader) : DbUtils2.appPrefs(getApplicationContext()).resolveVpn(getResources().getColor(R.color.vpnHeader));
            }

            case 23: {
                return defaultColor ? getResources().getColor(R.color.successColor) : DbUtils2.appPrefs(getApplicationContext()).resolveSuccessToast(getResources().getColor(R.color.successColor));
            }

            case 24: {
                return defaultColor ? getResources().getColor(R.color.failureColor) : DbUtils2.appPrefs(getApplicationContext()).resolveFailureToast(getResources().getColor(R.color.failureColor));
            }

            case 25: {
                return defaultColor ? getResources().getColor(R.color.primary) : DbUtils2.appPrefs(getApplicationContext()).resolveAddLinkMenu(getResources().getColor(R.color.primary));
            }

            case 26: {
                return defaultColor ? getResources().getColor(R.color.failureColor) : DbUtils2.appPrefs(getApplicationContext()).resolveClipboardMenu(getResources().getColor(R.color.failureColor));
            }

            case 27: {
                return defaultColor ? getResources().getColor(R.color.successColor) : DbUtils2.appPrefs(getApplicationContext()).resolveImportMenu(getResources().getColor(R.color.successColor));
            }

            case 28: {
                return defaultColor ? getResources().getColor(R.color.transparent_cccccc) : DbUtils2.appPrefs(getApplicationContext()).resolveOverlay(getResources().getColor(R.color.transparent_cccccc));
            }

            case 29: {
                return defaultColor ? getPrimaryColorDark() : DbUtils2.appPrefs(getApplicationContext()).resolveStatusBar(getPrimaryColorDark());
            }

            case 30: {
                return defaultColor ? getNavigationBarColor() : DbUtils2.appPrefs(getApplicationContext()).resolveNavigationBar(getNavigationBarColor());
            }

            case 33: {
                return defaultColor ? getAccentColorOrNull() : DbUtils2.appPrefs(getApplicationContext()).resolveFab(getAccentColorOrNull());
            }

            case 35: {
                // This case chooses its overlay resource through DownloadHelper.isDarkThemeEnabled
                // rather than through darkTheme.
                return defaultColor ? getResources().getColor(DownloadHelper.isDarkThemeEnabled(getApplicationContext()) ? R.color.browser_overlay_dark : R.color.browser_overlay_light) : DbUtils2.appPrefs(getApplicationContext()).resolveAddressFocusOverlay(getResources().getColor(DownloadHelper.isDarkThemeEnabled(getApplicationContext()) ? R.color.browser_overlay_dark : R.color.browser_overlay_light));
            }

            case 36: {
                return defaultColor ? 0 : DbUtils2.appPrefs(getApplicationContext()).resolveAddressInner(0);
            }

            case 37: {
                // 0xFFFF0000 is fully opaque red in ARGB.
                return defaultColor ? 0xFFFF0000 : DbUtils2.appPrefs(getApplicationContext()).resolveAddressProgress(0xFFFF0000);
            }

            case 38: {
                return defaultColor ? 0 : DbUtils2.appPrefs(getApplicationContext()).resolveTabSelectionCurrent(0);
            }

            case 39: {
                return defaultColor ? 0 : DbUtils2.appPrefs(getApplicationContext()).resolvePopupIcon(0);
            }

            case 40: {
                // The stored path chains two resolvers: the window background is resolved first,
                // and that result becomes the fallback for the dialog background.
                return defaultColor ? getColorFromAttr(android.R.attr.windowBackground) : DbUtils2.appPrefs(getApplicationContext()).resolveDialogBackground(DbUtils2.appPrefs(getApplicationContext()).resolveBackground(getColorFromAttr(android.R.attr.windowBackground)));
            }

        }

        // Unknown ids get 0, which is a fully transparent color.
        return 0;
    }

    /**
     * Builds the 48 dp round swatch shown in each row, filled with the color and outlined by a 1
     * px white or black stroke.
     */
    @SuppressWarnings("deprecation") public GradientDrawable createColorDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        int widthPx = DbUtils2.dpToPx(getApplicationContext(), 48);
        drawable.setSize(widthPx, widthPx);
        drawable.setColor(color);
        // A fully transparent color, such as 0x00FFFFFF, takes its stroke from the lightness of
        // the window background rather than its own, since the background is what shows through.
        // While windowBackgroundColor is still null, it falls through to the color test below.
        if (Color.alpha(color) == 0 && windowBackgroundColor != null) {
            if (DbUtils2.isLightColor(windowBackgroundColor, false)) {
                drawable.setStroke(1, 0xFFFFFFFF);
                return drawable;
            }
            drawable.setStroke(1, 0xFF000000);
            return drawable;
        }
        // Otherwise the stroke follows the swatch: white for colors that DbUtils2.isLightColor
        // calls light, black for the rest.
        boolean light = DbUtils2.isLightColor(color, false);
        if (light) {
            drawable.setStroke(1, 0xFFFFFFFF);
        } else {
            drawable.setStroke(1, 0xFF000000);
        }

        return drawable;
    }

    /**
     * Creates one CustomColor per id, with its title, description and currently resolved value,
     * and passes each through loadDark with the application context. The order here is both the
     * display order and the order in which exportColors writes.
     */
    public final List<CustomColor> buildColorList() {
        List<CustomColor> colors = new ArrayList<>();
        colors.add(new CustomColor(this, 29, R.string.status_bar_color_title, R.string.status_bar_color_desc, getColorValue(29, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 30, R.string.navigation_bar_color_title, R.string.navigation_bar_color_desc, getColorValue(30, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 1, R.string.toolbar_color_title, R.string.toolbar_color_desc, getColorValue(1, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 2, R.string.toolbar_text_color_title, R.string.toolbar_text_color_desc, getColorValue(2, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 4, R.string.icon_color_title, R.string.icon_color_desc, getColorValue(4, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 3, R.string.background_color_title, R.string.background_color_desc, getColorValue(3, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 40, R.string.background_dialog_color_title, R.string.background_dialog_color_desc, getColorValue(40, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 5, R.string.background_popup_color_title, R.string.background_popup_color_desc, getColorValue(5, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 6, R.string.popup_text_color_title, R.string.popup_text_color_desc, getColorValue(6, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 39, R.string.popup_icon_color_title, R.string.popup_icon_color_desc, getColorValue(39, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 7, R.string.primary_color_title, R.string.primary_color_desc, getColorValue(7, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 8, R.string.accent_color_title, R.string.accent_color_desc, getColorValue(8, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 33, R.string.fab_color_title, R.string.fab_color_desc, getColorValue(33, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 16, R.string.text_color_title, R.string.text_color_desc, getColorValue(16, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 22, R.string.text_color_disabled_title, R.string.text_color_disabled_desc, getColorValue(22, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 17, R.string.edittext_color_title, R.string.edittext_color_desc, getColorValue(17, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 23, R.string.success_color_toast_title, R.string.success_color_toast_desc, getColorValue(23, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 13, R.string.success_color_title, R.string.success_color_desc, getColorValue(13, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 24, R.string.failure_color_toast_title, R.string.failure_color_toast_desc, getColorValue(24, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 14, R.string.failure_color_title, R.string.failure_color_desc, getColorValue(14, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 34, R.string.progressview_background_color_title, R.string.progressview_background_color_desc, getColorValue(34, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 9, R.string.progressview_normal_color_title, R.string.progressview_normal_color_desc, getColorValue(9, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 10, R.string.progressview_text_color_title, R.string.progressview_text_color_desc, getColorValue(10, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 32, R.string.progressview_pause_color_title, R.string.progressview_pause_color_desc, getColorValue(32, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 31, R.string.progressview_finish_color_title, R.string.progressview_finish_color_desc, getColorValue(31, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 11, R.string.progressview_error_color_title, R.string.progressview_error_color_desc, getColorValue(11, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 12, R.string.progressview_selection_color_title, R.string.progressview_selection_color_desc, getColorValue(12, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 15, R.string.vpn_offer_color_title, R.string.vpn_offer_color_desc, getColorValue(15, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 18, R.string.tab_active_text_color_title, R.string.tab_active_text_color_desc, getColorValue(18, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 19, R.string.tab_inactive_text_color_title, R.string.tab_inactive_text_color_desc, getColorValue(19, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 20, R.string.tab_selection_color_title, R.string.tab_selection_color_desc, getColorValue(20, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 21, R.string.divider_color_title, R.string.divider_color_desc, getColorValue(21, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 25, R.string.add_link_menu_color_title, R.string.add_link_menu_color_desc, getColorValue(25, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 26, R.string.clipboard_menu_color_title, R.string.clipboard_menu_color_desc, getColorValue(26, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 27, R.string.import_text_menu_color_title, R.string.import_text_menu_color_desc, getColorValue(27, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 28, R.string.overlay_color_title, R.string.overlay_color_desc, getColorValue(28, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 36, R.string.browser_address_bar_inner_background_color_title, R.string.browser_address_bar_inner_background_color_desc, getColorValue(36, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 37, R.string.browser_address_bar_progress_color_title, R.string.browser_address_bar_progress_color_desc, getColorValue(37, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 35, R.string.browser_address_bar_focus_overlay_color_title, R.string.browser_address_bar_focus_overlay_color_desc, getColorValue(35, false)).loadDark(getApplicationContext()));
        colors.add(new CustomColor(this, 38, R.string.browser_current_tab_selection_color_title, R.string.browser_current_tab_selection_color_desc, getColorValue(38, false)).loadDark(getApplicationContext()));
        return colors;
    }

    /**
     * Clears and re-inflates the menu on each call, then wires the search view so that typing
     * filters the color list and expanding or collapsing the search resets it.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            menu.clear();
        }
        getMenuInflater().inflate(R.menu.menu_custom_theme, menu);
        // When the toolbar color setting is present, it tints the search icon, the close button
        // and the search text. When it is null, the platform colors stay.
        Integer menuIconColor = DbUtils2.appPrefs(getApplicationContext()).getToolbarColor();
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (menuIconColor != null) {
            DownloadHelper.tintMenuItem(searchItem, menuIconColor, true);
        }
        //---------------------Adding search to action bar
        ESearchView searchView = (ESearchView) searchItem.getActionView();
        // Finds the search field by the material library's id inside the search view. It may be
        // null, in which case the code below falls back to setQueryHint.
        searchEditText = (EditText) searchView.findViewById(com.google.android.material.R.id.search_src_text);
        Integer searchTextColor = DbUtils2.appPrefs(getApplicationContext()).getSearchTextColor();
        if (searchTextColor != null) {
            DbUtils2.setEditTextColor(searchEditText, searchTextColor);
        }
        if (menuIconColor != null) {
            try {
                ImageView closeButton = (ImageView) searchView.findViewById(com.google.android.material.R.id.search_close_btn);
                if (closeButton != null) {
                    closeButton.setColorFilter(menuIconColor);
                }
                if (searchEditText != null) {

                    searchEditText.setTextColor(menuIconColor);
                    // Masking with 0x80FFFFFF keeps the RGB and caps alpha at half, so 0xFF336699
                    // becomes 0x80336699.
                    searchEditText.setHintTextColor(menuIconColor & 0x80FFFFFF);
                }
            } catch (Throwable e1) {
            }
        }
        if (searchEditText != null) {
            searchEditText.setHint(R.string.hint_search);
            if (menuIconColor == null) {
                // Without a toolbar color, the hint becomes a half-alpha copy of the current text
                // color, computed with the same mask.
                searchEditText.setHintTextColor(searchEditText.getCurrentTextColor() & 0x80FFFFFF);
            }
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextChange(String query) {
                // While searchView reports a programmatic collapse, the event is ignored but still
                // marked as handled.
                if (searchView.isProgrammaticCollapse()) return true;
                // Only a query that isSameQuery considers different triggers a new filter pass, so
                // repeated events with the same text do nothing.
                if (!DbUtils2.isSameQuery(query, searchQuery)) {
                    searchQuery = query;
                    colorAdapter.search(searchQuery);
                }
                return true;
            }

            // Submitting behaves exactly like typing. Returning true tells the search view that
            // the listener has handled the submit.
            @Override public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) return true;
                if (!DbUtils2.isSameQuery(query, searchQuery)) {
                    searchQuery = query;
                    colorAdapter.search(searchQuery);
                }
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) return true;
                // Collapsing clears the query and, if a filter was active, restores the full list.
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    colorAdapter.search(searchQuery);
                }
                return true;
            }

            @Override public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) return true;
                // Expanding also starts from an empty query, so a filter left over from an earlier
                // search is dropped.
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    colorAdapter.search(searchQuery);
                }
                return true;
            }
        });
        //-------------------Search ends
        return true;
    }

    /**
     * Dispatches the toolbar actions. Actions that need a dialog set builder and fall through to
     * the single show call at the end; the others return directly.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        AppDialog.Builder builder;
        int id = item.getItemId();

        if (id == R.id.action_reset) {
            builder = new AppDialog.Builder(this)
                    .cancelable(false)
                    .title(getString(R.string.confirm))
                    .content(getString(R.string.q_reset_colors))
                    .negativeText(getString(R.string.action_cancel))
                    .positiveText(getString(R.string.action_yes))
                    .onPositive((dialog, which) -> {
                        // Reset reloads the theme right away below, so applyOnExit is cleared to
                        // avoid a second reload in onDestroy.
                        applyOnExit = false;
                        // Removing the key drops every stored custom color of this mode before the
                        // rows are set back to their defaults.
                        DbUtils2.themePrefs(getApplicationContext()).remove(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors");
                        DbUtils2.appPrefs(getApplicationContext()).setDarkTheme(darkTheme);
                        colorAdapter.resetAll();
                        DbUtils2.reloadTheme(getApplicationContext(), true);
                        DownloadHelper.refreshTheme(getApplicationContext());
                    });
        } else if (id == R.id.action_export_theme) {
            Intent intent = new Intent(this, FolderPicker.class);
            // The type extra tells FolderPicker what to pick. The result comes back to
            // onActivityResult under exportRequestCode; the import branch below does the same with
            // importRequestCode.
            intent.putExtra("type", 140);
            startActivityForResult(intent, exportRequestCode);
            return true;
        } else if (id == R.id.action_import_theme) {
            Intent intent = new Intent(this, FolderPicker.class);
            intent.putExtra("type", 114);
            startActivityForResult(intent, importRequestCode);
            return true;
        } else if (id == R.id.action_share_theme) {
            // Writes the same prefixed Base64 file as export, but into DbUtils2.getExportDir() and
            // on the main thread. It then passes the file path to DbUtils2.shareFile.
            OutputStream outputStream = null;
            try {
                String fileName = DbUtils2.getExportDir() + "/1DM_Theme_" + (darkTheme ? "Dark-" : "Light-") + DbUtils2.DATE_FORMAT.format(new Date()) + ".txt";
                outputStream = new StorageFile(fileName).openOutputStream();
                String content = (darkTheme ? "D~" : "L~") + readThemeString();
                byte[] data = Base64.encode(content.getBytes(), Base64.NO_WRAP);
                outputStream.write(data);
                outputStream.flush();
                // The stream is closed here before sharing. The finally block closes it again so
                // that a failure earlier in the try also releases it.
                outputStream.close();
                DbUtils2.shareFile(this, getString(R.string.share_theme_title, themeName(darkTheme, false)), getString(R.string.share_theme_message, "\nhttps://play.google.com/store/apps/details?id=idm.internet.download.manager"), fileName);
            } catch (Throwable e1) {
                // Any failure, including failure to open the file, is shown as an error toast with
                // the exception's message.
                DbUtils2.showErrorToast(getApplicationContext(), e1.getMessage());
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable e) {
                    }
                }
            }
            return true;
        } else if (id == R.id.action_submit_theme) {
            String themeData = readThemeString();
            // Submission needs stored colors. An empty string means nothing has been saved for
            // this mode yet.
            if (DbUtils2.isNullOrEmpty(themeData)) {
                new AppDialog.Builder(this)
                        .cancelable(false)
                        .title(getString(R.string.title_error) + "!")
                        .content(getString(R.string.err_theme_missing))
                        .positiveText(getString(R.string.action_ok))
                        .show();
                return true;
            }
            View customView = getLayoutInflater().inflate(R.layout.submit_theme_layout, null, false);
            MyTextView note = customView.findViewById(R.id.note);
            note.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
            MaterialEditText title = customView.findViewById(butterknife.R.id.title);
            MaterialEditText description = customView.findViewById(R.id.description);
            MaterialEditText author = customView.findViewById(R.id.author);
            MaterialEditText email = customView.findViewById(R.id.email);
            // autoDismiss(false) keeps the dialog open when validation fails. SubmitThemeTask
            // dismisses it only after a successful submission.
            builder = new AppDialog.Builder(this)
                    .autoDismiss(false)
                    .cancelable(false)
                    .title(getString(R.string.submit_theme) + "!")
                    .customView(customView, false)
                    .negativeText(getString(R.string.action_cancel))
                    .positiveText(getString(R.string.action_submit))
                    .onPositive((dialog, which) -> {
                        validateAndSubmit(title, description, author, email, themeData, dialog, which);
                    })
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                    });
        } else if (id == R.id.action_download_theme) {
            View customView = getLayoutInflater().inflate(R.layout.search_theme_layout, null, false);
            MaterialEditText keyword = customView.findViewById(R.id.search);
            MyTextView note = customView.findViewById(R.id.note_theme);
            note.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
            // The search dialog also stays open; ThemeSearchTask closes it only when results
            // arrive.
            builder = new AppDialog.Builder(this)
                    .autoDismiss(false)
                    .cancelable(false)
                    .title(getString(R.string.search_theme) + "!")
                    .customView(customView, false)
                    .negativeText(getString(R.string.action_cancel))
                    .positiveText(getString(R.string.search_hint))
                    .onPositive((dialog, which) -> {
                        searchTheme(keyword, dialog, which);
                    })
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                    });
        } else if (id == R.id.action_about) {
            // The about dialog lists the type, title, author, link and description of the saved
            // theme for this mode, with "-" for each missing value. A description of 30 or more
            // characters gets a blank line before it.
            String desc = DbUtils2.appPrefs(this).getThemeDescription(darkTheme);
            builder = new AppDialog.Builder(this)
                    .title(R.string.current_theme_details)
                    .content(TextUtils.concat(
                            Html.fromHtml(TextUtils.concat(
                                    getString(R.string.type),
                                    "<b>: ",
                                    getString(darkTheme ? R.string.theme_dark_custom : R.string.theme_light_custom),
                                    "</b><br />",

                                    getString(R.string.hint_title),
                                    "<b>: ",
                                    DbUtils2.valueOrDefault(DbUtils2.appPrefs(this).getThemeTitle(darkTheme), "-"),
                                    "</b><br />",

                                    getString(R.string.author_name),
                                    "<b>: ",
                                    DbUtils2.valueOrDefault(DbUtils2.appPrefs(this).getThemeAuthor(darkTheme), "-"),
                                    "</b><br />",
                                    getString(R.string.theme_link)).toString()),
                            DbUtils2.wrapText(": "),
                            DbUtils2.wrapText(DbUtils2.linkOf(DownloadHelper.buildThemeUrl(this, DbUtils2.appPrefs(this).getThemeLink(darkTheme)), "-")),
                            Html.fromHtml(TextUtils.concat(
                                    !TextUtils.isEmpty(desc) && desc.length() >= 30 ? "<br /><br />" : "<br />",
                                    getString(R.string.description),
                                    "<b>: ",
                                    DbUtils2.valueOrDefault(desc, "-")).toString())))
                    .positiveText(getString(R.string.close));
        } else {
            // Unhandled items return here. This also ensures builder has been assigned whenever
            // builder.show() is reached.
            return true;
        }
        builder.show();
        return true;
    }

    /**
     * Returns the localized light or dark label. When bold is true, the label is wrapped in <b>
     * tags for use inside Html.fromHtml text.
     */
    public final String themeName(boolean dark, boolean bold) {
        if (bold) {
            return "<b>" + (dark ? getString(R.string.theme_dark) : getString(R.string.theme_light)) + "</b>";
        }
        return dark ? getString(R.string.theme_dark) : getString(R.string.theme_light);
    }

    public final String themeNameBold(boolean dark) {
        return themeName(dark, true);
    }

    /**
     * The intent's "name" extra is used when it is non-empty; otherwise the generic custom-theme
     * label is returned.
     */
    public final String getThemeName(Intent intent) {
        if (intent != null && !DbUtils2.isNullOrEmpty(intent.getStringExtra("name"))) {
            return intent.getStringExtra("name");
        }
        return getString(R.string.theme_custom);
    }

    /**
     * Drops the reference to the search field, then reloads and refreshes the theme if any action
     * on this screen requested it through applyOnExit.
     */
    @Override public void onDestroy() {
        searchEditText = null;
        if (applyOnExit) {
            //Refresh theme
            DbUtils2.reloadTheme(getApplicationContext(), true);
            DownloadHelper.refreshTheme(getApplicationContext());
        }
        super.onDestroy();
    }

    /**
     * Keeps two lists of the same CustomColor objects: items is what the RecyclerView shows, and
     * allItems is the full set. Because both hold the same objects, a change made through a
     * visible row also appears in allItems, which exportColors and resetAll read.
     */
    public class ColorListAdapter extends RecyclerView.Adapter<ColorViewHolder> {
        public final List<CustomColor> items;
        public final List<CustomColor> allItems;

        public ColorListAdapter(List<CustomColor> items) {
            // items is the caller's list itself, while allItems is a separate copy, so filtering
            // never shrinks allItems.
            this.items = items;
            this.allItems = new ArrayList<>(items);
        }

        /**
         * Swaps in a new full set. Both lists are cleared with a removal notice for the old rows,
         * then refilled with an insertion notice, which drops any active search filter.
         */
        public void replace(List<CustomColor> newItems) {
            final int count = items.size();
            allItems.clear();
            items.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
            if (newItems != null && newItems.size() > 0) {
                allItems.addAll(newItems);
                items.addAll(newItems);
                notifyItemRangeInserted(0, newItems.size());
            }
            // noRecordView is shown only when the new set is empty.
            setVisibility(noRecordView, newItems.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Rebuilds items from allItems. An empty or null query restores every row. Otherwise a row
         * stays when its name, app name, summary or app summary contains the query, ignoring case,
         * so "BAR" keeps rows whose title contains "bar".
         */
        public void search(String query) {
            final int count = items.size();
            items.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
            if (TextUtils.isEmpty(query)) {
                items.addAll(allItems);
            } else {
                // The query is lowercased once here, and each field is lowercased before
                // comparing, which makes the match case-insensitive.
                query = query.toLowerCase();
                List<CustomColor> filtered = new ArrayList<>(allItems.size());
                for (CustomColor c : allItems) {
                    if ((c.getName() != null && c.getName().toLowerCase().contains(query))
                            || (c.getAppName() != null && c.getAppName().toLowerCase().contains(query))
                            || (c.getSummary() != null && c.getSummary().toLowerCase().contains(query))
                            || (c.getAppSummary() != null && c.getAppSummary().toLowerCase().contains(query))
                    ) {
                        filtered.add(c);
                    }
                }
                items.addAll(filtered);
                filtered.clear();
            }
            // Inserted rows are announced only when some remain. noRecordView covers the case
            // where none do.
            if (items.size() > 0) {
                notifyItemRangeInserted(0, items.size());
            }
            setVisibility(noRecordView, items.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Sets every row, whether visible or filtered out, back to its default color and clears
         * the flag that exportColors checks, then redraws the list. Rows are visited in list
         * order, so id 3 refreshes windowBackgroundColor before id 22 reads it. Errors are
         * swallowed.
         */
        public void resetAll() {
            try {
                for (int i = 0; i < allItems.size(); i++) {
                    allItems.get(i).setOrder(getColorValue(allItems.get(i).getId(), true)).setDark(false);
                }
                notifyDataSetChanged();
            } catch (Throwable e1) {
            }
        }

        /**
         * Binds a row: the title, the description, and a swatch built from the color value that
         * CustomColor keeps as its order.
         */
        @Override public void onBindViewHolder(final ColorViewHolder holder, int position) {
            CustomColor record = items.get(position);
            holder.nameView.setText(record.getName());
            holder.descView.setText(record.getSummary());
            holder.colorView.setBackgroundDrawable(createColorDrawable(record.getOrder()));
        }

        @Override public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ColorViewHolder holder = new ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.color_selection_row, parent, false));
            // Click handlers are set once per holder and look up the row by adapter position at
            // click time, so they stay correct after a search changes which rows are shown.
            holder.itemView.setOnClickListener(v -> onColorClick(holder, v));
            holder.resetView.setOnClickListener(v -> onResetClick(holder, v));
            return holder;
        }

        /**
         * Opens the color picker preloaded with the row's color and with the row id as the dialog
         * id. The picked color comes back through onColorSelected.
         */
        private void onColorClick(ColorViewHolder holder, View v) {
            int pos = holder.getAdapterPosition();
            // getAdapterPosition is negative while the holder has no bound position, so such
            // clicks are dropped.
            if (pos < 0) return;
            CustomColor color = items.get(pos);
            // The alpha slider is hidden only for id 3, the window background.
            com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder().setDialogId(color.getId()).setShowAlphaSlider(color.getId() != 3).setColor(color.getOrder()).show(ColorSelection.this);
            try {
                // The search keyboard is hidden so it does not cover the picker; failures are
                // ignored.
                if (searchEditText != null) {
                    searchEditText.clearFocus();
                    DownloadHelper.hideKeyboard(searchEditText);
                }
            } catch (Throwable e2) {
            }
        }

        /**
         * Restores one row to its default color and clears its flag, so exportColors no longer
         * writes it when the screen is saved.
         */
        private void onResetClick(ColorViewHolder holder, View v) {
            int pos = holder.getAdapterPosition();
            if (pos < 0) return;
            CustomColor color = items.get(pos);
            color.setOrder(getColorValue(color.getId(), true)).setDark(false);
            notifyItemChanged(pos);
        }

        @Override public int getItemCount() {
            return items.size();
        }

        /**
         * Finds the first visible row with this id, stores the picked color and sets the flag so
         * that exportColors includes it. Ids are unique within the list, so at most one row
         * matches. Rows hidden by the current search are not looked at.
         */
        public void updateColor(int id, int color) {
            for (int p = 0; p < items.size(); p++) {
                if (items.get(p).getId() == id) {
                    items.get(p).setOrder(color).setDark(true);
                    notifyItemChanged(p);
                    return;
                }
            }
        }

        public CustomColor getItem(int i) {
            return items.get(i);
        }

        /**
         * Serialises the flagged rows of allItems as comma-separated "color_<id>:<value>" pairs in
         * list order, with each color as a signed decimal int. Flagged ids 2 (-1) and 3
         * (-16777216) give "color_2:-1,color_3:-16777216". With no flagged rows, the result is
         * empty.
         */
        public String exportColors() {
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < allItems.size(); i++) {
                CustomColor item = allItems.get(i);
                if (item.isDark()) {
                    if (data.length() > 0) {
                        data.append(",");
                    }
                    data.append("color_").append(item.getId()).append(":").append(item.getOrder());
                }
            }
            return data.toString();
        }

    }

    /**
     * Returns the "N/A" placeholder, drawn in the toolbar color, or in the mode's icon color when
     * no toolbar color is set. The bitmap is made on the first call and cached, so later calls
     * keep that first color.
     */
    public Bitmap getDefaultIconBitmap() {
        Integer menuIconColor = DbUtils2.appPrefs(getApplicationContext()).getToolbarColor();
        if (menuIconColor == null) {
            menuIconColor = ContextCompat.getColor(getApplicationContext(), darkTheme ? R.color.icon_dark_theme : R.color.icon_light_theme);
        }
        if (defaultIconBitmap == null) {
            defaultIconBitmap = DrawableUtils.getRoundedTextImage("N/A", Utils.dpToPx(48.0F), Utils.dpToPx(48.0F), menuIconColor, 0);
        }
        return defaultIconBitmap;
    }

    /**
     * Holds the row views, looked up once per inflated row: the reset button, the title, the
     * description and the color swatch.
     */
    public static class ColorViewHolder extends RecyclerView.ViewHolder {
        public final MyTextView resetView;
        public final MyTextView nameView;
        public final MyTextView descView;
        public final View colorView;

        public ColorViewHolder(View view) {
            super(view);
            resetView = view.findViewById(R.id.reset);
            nameView = view.findViewById(R.id.name);
            descView = view.findViewById(R.id.desc);
            colorView = view.findViewById(R.id.color);
        }
    }

    /**
     * Posts a search to the theme service and shows the results in a selectable, sortable list
     * dialog. The search dialog passed in stays open on failure, so the user can change the
     * keyword and try again.
     */
    public class ThemeSearchTask extends BackgroundTask<Void> {
        /**
         * Holds the running HTTP call so that the cancel button, which runs on the main thread,
         * can abort it while doInBackground is blocked in execute.
         */
        public final AtomicReference<BackgroundTask2> callRef = new AtomicReference<>();
        public AppDialog progressDialog;
        public AppDialog.Builder builder;
        public String errorMessage;
        public List<DownloadedTheme> themes;
        public AppDialog dialog;
        public String keyword;
        /**
         * Mode filters sent with the search. searchTheme sets exactly one of them, matching the
         * mode being edited.
         */
        public boolean dark, light;

        public ThemeSearchTask(AppDialog dialog, String keyword, boolean dark, boolean light) {
            this.dialog = dialog;
            this.keyword = keyword;
            this.dark = dark;
            this.light = light;
            this.builder = new AppDialog.Builder(ColorSelection.this)
                    .autoDismiss(false)
                    .canceledOnTouchOutside(false)
                    .progress(true, 0)
                    .title(getString(R.string.searching))
                    .content(getString(R.string.please_wait))
                    .positiveText(R.string.action_cancel)
                    .onPositive((dialog1, which) -> {
                        // Cancel marks the task cancelled first, so the read loop and
                        // onPostExecute both see isCancelled(). It then aborts the network call
                        // and closes the progress dialog.
                        cancel();
                        try {
                            if (callRef.get() != null) {
                                callRef.get().cancel();
                            }
                            callRef.set(null);
                        } catch (Throwable e1) {
                        }
                        try {
                            progressDialog.dismiss();
                        } catch (Throwable e2) {
                        }
                    });
        }

        /**
         * Shows the progress dialog before the request and keeps its handle so that cancel and
         * onPostExecute can dismiss it.
         */
        @Override public void onPreExecute() {
            progressDialog = builder.show();
        }

        @Override public Void doInBackground() {
            BackgroundTask2 call = null;
            HttpResponse2 response = null;
            try {
                // The request body is a JSON object of these fields. It includes a device id from
                // DbUtils2.getDeviceId, and dark and light are sent as "1" or "0".
                Map<String, String> query = new HashMap<>(4);
                query.put("transaction", "search");
                query.put("keyword", keyword);
                query.put("dark", dark ? "1" : "0");
                query.put("light", light ? "1" : "0");
                query.put("did", DbUtils2.getDeviceId(ColorSelection.this));
                HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(new URL("https://www.themes.example/theme"));
                builder.header("Accept-Encoding", "gzip, deflate");
                // The timeouts are sent as request headers named CONNECT_TIMEOUT and READ_TIMEOUT,
                // with 60000 each.
                builder.header("CONNECT_TIMEOUT", "60000");
                builder.header("READ_TIMEOUT", "60000");
                builder.post(TypedPayload.create(PayloadType.parse("application/json"), DbUtils2.getJson().toJson(query)));
                query.clear();
                // The HTTP client is created with the proxy from app preferences.
                call = DbUtils2.createHttpClient(DbUtils2.appPrefs(getApplicationContext()).getProxy()).newCall(builder.build());
                // The call is published before execute so that a cancel during the request can
                // reach it.
                callRef.set(call);
                response = call.execute();
                try {
                    // Any status other than 200 becomes an exception, and its message is later
                    // shown as the error.
                    if (response.getCode() != 200) {
                        throw new RuntimeException("Failed : HTTP error code : " + response.getCode());
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody()));
                    StringBuilder data = new StringBuilder();
                    String output;
                    while ((output = reader.readLine()) != null) {
                        // Cancellation is checked once per line, so a cancelled search stops
                        // reading early and leaves themes null.
                        if (isCancelled()) {
                            return null;
                        }
                        data.append(output).append("\n");
                    }
                    // The trimmed body is parsed as a JSON list of DownloadedTheme.
                    themes = DbUtils2.getJson().fromJson(data.toString().trim(), new TypeCapture<List<DownloadedTheme>>() {
                    }.getType());
                    if (themes != null) {
                        // Every screenshot is touched here, on the worker thread, before the list
                        // is shown.
                        for (DownloadedTheme theme : themes) {
                            //Preload images
                            theme.getScreenshot();
                        }
                        try {
                            // The initial order is sort mode 0: most downloads first, with ties in
                            // natural title order. If sorting fails, the server order is kept.
                            Collections.sort(themes, new ThemeComparator(0));
                        } catch (Throwable e1) {
                        }
                    }
                    data.setLength(0);
                } catch (Exception e1) {
                    // Errors while reading or parsing keep their message, and themes may still be
                    // null.
                    errorMessage = e1.getMessage();
                }
            } catch (Throwable e2) {
                errorMessage = e2.getMessage();
            } finally {
                // The response is released on every path, including errors and an early return
                // after cancel.
                DbUtils2.closeQuietly(response);
            }
            return null;
        }

        @Override public void onPostExecute(Void param) {
            progressDialog.dismiss();
            // After a cancel nothing more is shown; the progress dialog was already dismissed
            // above.
            if (isCancelled()) return;
            if (DbUtils2.appPrefs(getApplicationContext()).getDialogBackgroundColor() == null) {
                getResources().getColor(darkTheme ? R.color.back_dark : R.color.cccccc);
            }
            // A missing or empty result becomes the no-themes message, so the error-dialog path
            // handles it.
            if (themes == null || themes.size() == 0) {
                errorMessage = getString(R.string.no_themes_found);
            }
            AppDialog.Builder builder;
            if (DbUtils2.isNullOrEmpty(errorMessage)) {
                // Only on success is the search dialog closed and replaced by the result list.
                dialog.dismiss();
                DownloadedThemeAdapter adapter = new DownloadedThemeAdapter(themes);
                View listLayout = getLayoutInflater().inflate(R.layout.download_theme_list, null, false);
                ListView listView = (ListView) listLayout.findViewById(R.id.themeList);
                listView.setAdapter(adapter);
                // Tapping a row only moves the radio selection. Apply and preview read that
                // selection from the adapter.
                listView.setOnItemClickListener((parent, view, pos, id) -> {
                    adapter.setSelectedPosition(pos);
                    adapter.notifyDataSetChanged();
                });
                builder = new AppDialog.Builder(ColorSelection.this)
                        .canceledOnTouchOutside(false)
                        .autoDismiss(false)
                        .title(getString(R.string.themes) + "!")
                        .actionIcon(isDarkTheme() ? R.drawable.ic_action_sort_dark : R.drawable.ic_action_sort_light, (dialog, view) -> {
                            // The sort chooser opens on the adapter's current mode. Its entries
                            // are listed in the same order as ThemeComparator modes 0 to 9, so the
                            // chosen index is used directly as the mode.
                            new AppDialog.Builder(ColorSelection.this)
                                    .cancelable(false)
                                    .title(getString(R.string.sort))
                                    .items(getString(R.string.download_desc), getString(R.string.download_asc), getString(R.string.date_desc), getString(R.string.date_asc), getString(R.string.title_asc), getString(R.string.title_desc), getString(R.string.description_asc), getString(R.string.description_desc), getString(R.string.author_asc), getString(R.string.author_desc))
                                    .itemsCallbackSingleChoice(adapter.getSortMode(), (dialog1, view1, pos1, sortName) -> {
                                        return false;
                                    })
                                    .positiveText(getString(R.string.action_ok))
                                    .negativeText(getString(R.string.action_cancel))
                                    .onPositive((dialog1, callback) -> {
                                        // OK applies the index selected in the chooser;
                                        // setSortMode re-sorts only when the mode actually
                                        // changes.
                                        adapter.setSortMode(dialog1.getSelectedIndex());
                                    })
                                    .show();
                        })
                        .customView(listLayout, false)
                        .positiveText(getString(R.string.apply))
                        .negativeText(getString(R.string.action_cancel))
                        .neutralText(getString(R.string.preview))
                        .onPositive((dialog1, action) -> {
                            // Apply and preview leave the list dialog open; ThemeApplyTask closes
                            // it when applying finishes.
                            applyTheme(adapter, dialog1, action);
                        })
                        .onNegative(((dialog1, action) -> {
                            dialog1.dismiss();
                        }))
                        .onNeutral((dialog1, action) -> {
                            previewTheme(adapter, dialog1, action);
                        });
            } else {
                // Errors, including the no-themes message, appear in their own dialog while the
                // search dialog stays open.
                builder = new AppDialog.Builder(ColorSelection.this)
                        .cancelable(false)
                        .title(getString(R.string.title_error) + "!")
                        .content(errorMessage)
                        .positiveText(getString(R.string.action_ok));
            }
            builder.show();
        }

        /**
         * Requires a selected row, then fetches that theme's preview image by id through
         * ThemePreviewTask.
         */
        private void previewTheme(DownloadedThemeAdapter adapter, AppDialog dialog, Sentiment which) {
            if (!adapter.hasSelection()) {
                new AppDialog.Builder(ColorSelection.this)
                        .cancelable(false)
                        .title(getString(R.string.title_error) + "!")
                        .content(getString(R.string.err_select_theme))
                        .positiveText(getString(R.string.action_ok))
                        .show();
                return;
            }
            new ThemePreviewTask(adapter.getSelectedId()).execute();
        }

        /**
         * Passes the selected theme's id, title, author, description and color data to
         * ThemeApplyTask. With nothing selected, it shows an error instead.
         */
        private void applyTheme(DownloadedThemeAdapter adapter, AppDialog dialog, Sentiment which) {
            DownloadedTheme theme = adapter.getSelectedTheme();
            if (theme == null) {
                new AppDialog.Builder(ColorSelection.this)
                        .cancelable(false)
                        .title(getString(R.string.title_error) + "!")
                        .content(getString(R.string.err_select_theme))
                        .positiveText(getString(R.string.action_ok))
                        .show();
                return;
            }
            // The argument order matches the ThemeApplyTask constructor, where author comes before
            // description.
            new ThemeApplyTask(dialog, theme.getId(), theme.getTitle(), theme.getAuthor(), theme.getDescription(), theme.getData()).execute();
        }

        /**
         * Per-row view cache, stored as the row's tag so that recycled rows skip the lookups.
         */
        public class ThemeRowHolder {
            public ImageView thumbnailView;
            public RadioButton selectionView;
            public MyTextView titleView;
            public MyTextView descView;
            public MyTextView typeView;
            public MyTextView authorView;
            public ImageView copyLinkView;
        }

        /**
         * ArrayAdapter over the search results that adds a single selected position and a current
         * sort mode.
         */
        public class DownloadedThemeAdapter extends ArrayAdapter<DownloadedTheme> {
            /**
             * -1 means no selection; hasSelection, getSelectedId and getSelectedTheme all treat it
             * that way.
             */
            public int selectedPosition = -1;
            /**
             * Starts at 0 because the search task has already sorted the list by mode 0.
             */
            public int sortMode = 0;

            public DownloadedThemeAdapter(List<DownloadedTheme> items) {
                super(ColorSelection.this, 0, items);
            }

            /**
             * ArrayAdapter.sort reorders the items and notifies the list. The new mode is recorded
             * either way.
             */
            public void setSortMode(int sortMode) {
                if (sortMode != this.sortMode) {
                    sort(new ThemeComparator(sortMode));
                }
                this.sortMode = sortMode;
            }

            public int getSortMode() {
                return sortMode;
            }

            @Override public View getView(int position, View convertView, ViewGroup parent) {
                DownloadedTheme theme = getItem(position);
                ThemeRowHolder holder;
                // New rows are inflated and their text colors set once. Recycled rows reuse the
                // holder stored in their tag.
                if (convertView == null) {
                    holder = new ThemeRowHolder();
                    convertView = getLayoutInflater().inflate(R.layout.downloaded_theme_row, null, false);
                    holder.selectionView = convertView.findViewById(R.id.selection);
                    holder.thumbnailView = convertView.findViewById(R.id.thumbnail);
                    holder.descView = convertView.findViewById(R.id.desc);
                    holder.titleView = convertView.findViewById(butterknife.R.id.title);
                    holder.typeView = convertView.findViewById(R.id.type);
                    holder.authorView = convertView.findViewById(R.id.author);
                    holder.copyLinkView = convertView.findViewById(R.id.copy_link);
                    holder.typeView.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
                    holder.authorView.setTextColor(DbUtils2.getIconColor(getApplicationContext()));
                    convertView.setTag(holder);
                } else {
                    holder = (ThemeRowHolder) convertView.getTag();
                }
                // Themes without a screenshot show the shared placeholder bitmap.
                if (theme.getScreenshot() != null) {
                    holder.thumbnailView.setImageBitmap(theme.getScreenshot());
                } else {
                    holder.thumbnailView.setImageBitmap(getDefaultIconBitmap());
                }
                holder.titleView.setText(theme.getTitle());
                holder.descView.setText(theme.getDescription());
                // The author and the download count are set in bold inside a localized HTML
                // template.
                holder.authorView.setText(Html.fromHtml(getString(R.string.author_download, "<b>" + theme.getAuthor() + "</b>", "<b>" + theme.getDownloadCount() + "</b>")));
                holder.typeView.setText(theme.isDark() ? getString(R.string.theme_dark) : getString(R.string.theme_light));

                // Only the row at selectedPosition shows a checked radio button. Every other row
                // is cleared explicitly, which matters for recycled views.
                holder.selectionView.setChecked(selectedPosition == position);
                // The copy-link listener is replaced on every bind, so it always refers to the
                // theme currently in this row.
                holder.copyLinkView.setOnClickListener((v) -> copyLink(theme, v));
                return convertView;
            }

            private void copyLink(DownloadedTheme theme, View v) {
                if (DbUtils2.copyToClipboard(ColorSelection.this, theme.getUrl())) {
                    DbUtils2.showSuccessToast(ColorSelection.this, getString(R.string.message_link_copied));
                } else {
                    DbUtils2.showErrorToast(ColorSelection.this, getString(R.string.unable_to_copy_text));
                }
            }

            public void setSelectedPosition(int selectedPosition) {
                this.selectedPosition = selectedPosition;
            }

            /**
             * getItem throws for -1 or an out-of-range index; that exception is caught and turned
             * into -1.
             */
            public int getSelectedId() {
                try {
                    return getItem(selectedPosition).getId();
                } catch (Throwable e) {
                    return -1;
                }
            }

            /**
             * Returns null rather than throwing when no valid row is selected.
             */
            public DownloadedTheme getSelectedTheme() {
                try {
                    return getItem(selectedPosition);
                } catch (Throwable e) {
                    return null;
                }
            }

            public boolean hasSelection() {
                return selectedPosition >= 0;
            }
        }

    }

    /**
     * Starts a search for the trimmed keyword, limited to themes of the mode being edited.
     */
    private void searchTheme(MaterialEditText keyword, AppDialog dialog, Sentiment which) {
        new ThemeSearchTask(dialog, keyword.getText().toString().trim(), darkTheme, !darkTheme).execute();
    }

    /**
     * Checks every field before deciding, so all errors show at once. Title, description and
     * author must be non-blank and within their maximum length; email may be blank but must not be
     * too long. Only when every check passes does SubmitThemeTask start, with trimmed values.
     */
    private void validateAndSubmit(MaterialEditText title, MaterialEditText description, MaterialEditText author, MaterialEditText email, String themeData, AppDialog dialog, Sentiment which) {
        boolean valid;
        // The title check sets valid first, and later checks can only make it false. Lengths are
        // compared untrimmed, so 50 characters plus trailing spaces fail a 50-character limit even
        // though the trimmed title would pass.
        if (title.getText().toString().trim().length() == 0) {
            title.setError(getString(R.string.err_title_missing));
            valid = false;
        } else if (title.length() <= title.getMaxCharacters()) {
            valid = true;
        } else {
            title.setError(getString(R.string.err_length_more_than_x, title.getMaxCharacters()));
            valid = false;
        }
        if (description.getText().toString().trim().length() == 0) {
            description.setError(getString(R.string.err_desc_missing));
            valid = false;
        } else if (description.length() > description.getMaxCharacters()) {
            description.setError(getString(R.string.err_length_more_than_x, description.getMaxCharacters()));
            valid = false;
        }
        if (author.getText().toString().trim().length() == 0) {
            author.setError(getString(R.string.err_author_missing));
            valid = false;
        } else if (author.length() > author.getMaxCharacters()) {
            author.setError(getString(R.string.err_length_more_than_x, author.getMaxCharacters()));
            valid = false;
        }
        if (email.length() > email.getMaxCharacters()) {
            email.setError(getString(R.string.err_length_more_than_x, email.getMaxCharacters()));
            valid = false;
        }
        if (!valid) return;
        new SubmitThemeTask(dialog, themeData, title.getText().toString().trim(), description.getText().toString().trim(), author.getText().toString().trim(), email.getText().toString().trim(), darkTheme).execute();
    }

    /**
     * Captures a screenshot of the full color list and sends it to the theme service with the
     * theme data and the entered details. On success it stores the theme as the current one for
     * this mode. The visible list is swapped for a full one during the capture and restored
     * afterwards.
     */
    public class SubmitThemeTask extends BackgroundTask<String> {
        public Bitmap previewBitmap;
        public String encodedPreview;
        public String errorMessage;

        public AppDialog.Builder builder;
        public AppDialog progressDialog;
        /**
         * Rows that were visible before the capture; onPostExecute restores them.
         */
        public List<CustomColor> previousColors = new ArrayList<>();

        public String title, description, author, email, themeData;
        public boolean dark;
        public AppDialog dialog;

        public SubmitThemeTask(AppDialog dialog, String themeData, String title, String description, String author, String email, boolean dark) {
            this.title = title;
            this.dialog = dialog;
            this.themeData = themeData;
            this.description = description;
            this.author = author;
            this.email = email;
            this.dark = dark;
            this.builder = new AppDialog.Builder(ColorSelection.this)
                    .autoDismiss(false)
                    .canceledOnTouchOutside(false)
                    .progress(true, 0)
                    .title(getString(R.string.submitting))
                    .content(getString(R.string.please_wait));
        }

        /**
         * Runs on the main thread before the worker. It shows the progress dialog, copies the
         * visible rows, which may be a search result, and fills the list with every row rebuilt
         * from preferences for the screenshot.
         */
        @Override public void onPreExecute() {
            progressDialog = builder.show();
            for (int i = 0; i < colorAdapter.getItemCount(); i++) {
                previousColors.add(colorAdapter.getItem(i));
            }
            colorAdapter.replace(buildColorList());
        }

        /**
         * Copies the view's drawing cache into previewBitmap on the main thread. ready is set even
         * when capturing fails, so the waiting worker stops early.
         */
        private void captureView(View view, AtomicBoolean ready) {
            try {
                view.setDrawingCacheEnabled(true);
                previewBitmap = Bitmap.createBitmap(view.getDrawingCache());
                view.setDrawingCacheEnabled(false);
            } catch (Throwable e1) {
            }
            ready.set(true);
        }

        @Override public String doInBackground() {
            String url = null;
            try {
                // The 2-second pause gives the rebuilt list time to draw before the capture.
                SystemClock.sleep(2000);
                final AtomicBoolean ready = new AtomicBoolean(false);
                //Capture screen
                try {
                    View content = getWindow().getDecorView().findViewById(android.R.id.content);
                    final View clone = content.getRootView();
                    // The capture is posted to the view's thread while this worker waits on ready.
                    clone.post(() -> captureView(clone, ready));
                } catch (Throwable e3) {
                    ready.set(true);
                }
                //Wait for capture to complete
                for (int i = 0; i < 50; i++) {
                    // The wait lasts at most about 50 × 200 ms = 10 seconds. Once ready is true,
                    // the remaining iterations pass without sleeping.
                    try {
                        if (!ready.get()) {
                            SystemClock.sleep(200);
                        }
                    } catch (Throwable ee) {
                    }
                }
                try {
                    if (previewBitmap != null) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // The image is compressed as JPEG at quality 100, then Base64-encoded
                        // without line breaks for the JSON body. The bitmap is recycled right
                        // after compressing.
                        previewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        previewBitmap.recycle();
                        previewBitmap = null;
                        byte[] buffer = outputStream.toByteArray();
                        encodedPreview = Base64.encodeToString(buffer, Base64.NO_WRAP);
                    }
                } catch (Throwable e4) {
                } finally {
                    // The finally block recycles the bitmap in case compressing failed before it
                    // was released.
                    try {
                        if (previewBitmap != null) {
                            previewBitmap.recycle();
                        }
                    } catch (Throwable e4) {
                    }
                    if (previewBitmap != null) {
                        previewBitmap = null;
                    }

                }

                HttpResponse2 response = null;
                BackgroundTask2 call;
                try {
                    // The payload carries the "submit" transaction, the entered details, the mode
                    // as 1 or 0, the stored color string, the Base64 preview (which may be null)
                    // and a device id.
                    ThemeInfo theme = new ThemeInfo("submit", title, description, author, email, dark ? 1 : 0, themeData, encodedPreview, DbUtils2.getDeviceId(ColorSelection.this));
                    HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(new URL("https://www.themes.example/theme"));
                    builder.header("Accept-Encoding", "gzip, deflate");
                    builder.header("CONNECT_TIMEOUT", "60000");
                    builder.header("READ_TIMEOUT", "60000");
                    builder.post(TypedPayload.create(PayloadType.parse("application/json"), DbUtils2.getJson().toJson(theme)));
                    call = DbUtils2.createHttpClient(DbUtils2.appPrefs(getApplicationContext()).getProxy()).newCall(builder.build());
                    response = call.execute();
                    if (response.getCode() != 200) {
                        throw new RuntimeException("Failed : HTTP error code : " + response.getCode());
                    }
                    // The body is read line by line and trimmed before the success marker is
                    // checked.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody()));
                    StringBuilder data = new StringBuilder();
                    String output;
                    while ((output = reader.readLine()) != null) {
                        data.append(output).append("\n");
                    }
                    data = new StringBuilder(data.toString().trim());
                    // A body containing "submit_success", in any letter case, counts as accepted.
                    // Any other body is shown verbatim as the error.
                    if (data.toString().toLowerCase().contains("submit_success")) {
                        try {
                            JSONObject json = new JSONObject(data.toString());
                            // Only an id above 0 builds the link and saves the theme. Otherwise
                            // url stays null, and the submission is still reported as a success,
                            // without a link.
                            long themeId = DbUtils2.parseLong(json.getString("id"), 0);
                            if (themeId > 0) {
                                url = "https://www.themes.example/theme/id/" + themeId;
                                try {
                                    // On acceptance, the submitted colors become the stored set
                                    // for this mode, and the theme details are saved with " (You)"
                                    // appended to the author before the theme is reloaded.
                                    DbUtils2.themePrefs(getApplicationContext()).putString(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors", themeData);
                                    DbUtils2.appPrefs(getApplicationContext()).saveTheme(title, author + " (You)", description, url, darkTheme, true);
                                    //Refresh theme
                                    DbUtils2.reloadTheme(getApplicationContext(), true);
                                } catch (Throwable e8) {
                                }
                            }
                        } catch (Throwable e7) {
                        }
                    } else {
                        errorMessage = data.toString();
                    }
                } catch (Exception e1) {
                    errorMessage = e1.getMessage();
                } finally {
                    DbUtils2.closeQuietly(response);
                }
            } catch (Throwable e2) {
                errorMessage = e2.getMessage();
            } finally {
                // The encoded preview is dropped once it has been sent.
                if (encodedPreview != null) {
                    encodedPreview = null;
                }
            }
            // The link, or null, is handed to onPostExecute.
            return url;
        }

        @Override public void onPostExecute(String link) {
            // The progress dialog closes and the rows shown before submission come back, whatever
            // the outcome.
            progressDialog.dismiss();
            //Set previous preview
            colorAdapter.replace(previousColors);
            previousColors.clear();
            AppDialog.Builder builder;
            // On success, the submit dialog closes and an information dialog shows the link, if
            // there is one.
            if (DbUtils2.isNullOrEmpty(errorMessage)) {
                dialog.dismiss();
                CharSequence message = getString(R.string.submit_theme_success);
                if (!TextUtils.isEmpty(link)) {
                    message = TextUtils.concat(getString(R.string.submit_theme_success), "\n\n", getString(R.string.theme_link), " - ", link);
                }
                builder = new AppDialog.Builder(ColorSelection.this)
                        .canceledOnTouchOutside(false)
                        .autoDismiss(false)
                        .title(getString(R.string.information))
                        .content(message)
                        .checkBoxPrompt(getString(R.string.dialog_copy_link), TextUtils.isEmpty(link))
                        .positiveText(getString(R.string.action_ok))
                        .onPositive((dialog1, action) -> {
                            dialog1.dismiss();
                        })
                        .onNeutral(((dialog1, which1) -> {
                            copyLink(link, dialog1, which1);
                        }));
                // The copy-link button is added only when a link exists, so the neutral handler
                // runs only with a non-empty link.
                if (!TextUtils.isEmpty(link)) {
                    builder.neutralText(getString(R.string.dialog_copy_link));
                }
            } else {
                // On failure, the submit dialog stays open with the entered text so the user can
                // retry.
                builder = new AppDialog.Builder(ColorSelection.this)
                        .cancelable(false)
                        .title(getString(R.string.title_error) + "!")
                        .content(errorMessage)
                        .positiveText(getString(R.string.action_ok));
            }
            builder.show();
        }

        /**
         * Copies the theme link to the clipboard and reports the outcome in a toast.
         */
        private void copyLink(String link, AppDialog dialog, Sentiment which) {
            if (DbUtils2.copyToClipboard(ColorSelection.this, link)) {
                DbUtils2.showSuccessToast(ColorSelection.this, getString(R.string.message_link_copied));
            } else {
                DbUtils2.showErrorToast(ColorSelection.this, getString(R.string.unable_to_copy_text));
            }
        }
    }

    /**
     * Orders downloaded themes by one of ten modes that match the sort chooser. Modes 0 and 1 sort
     * by downloads descending and ascending, 2 and 3 by date descending and ascending, 4 and 5 by
     * title ascending and descending, 6 and 7 by description, and 8 and 9 by author. Ties fall
     * back to title order, or to download count descending in the title modes.
     */
    public static class ThemeComparator implements Comparator<DownloadedTheme> {
        public int sortMode = 0;
        public final NaturalOrderComparator naturalComparator = new NaturalOrderComparator();

        public ThemeComparator(int sortMode) {
            this.sortMode = sortMode;
        }

        @Override public int compare(DownloadedTheme o1, DownloadedTheme o2) {
            try {
                switch (sortMode) {
                    case 1:
                        // Example for modes 0 and 1: counts of 120 and 45 put 120 first in mode 0
                        // and 45 first in mode 1, while equal counts compare titles.
                        if (o1.getDownloadCount() == o2.getDownloadCount()) {
                            return naturalComparator.compare(o1.getTitle(), o2.getTitle());
                        }
                        return Double.compare(o1.getDownloadCount(), o2.getDownloadCount());
                    case 0:
                        if (o1.getDownloadCount() == o2.getDownloadCount()) {
                            return naturalComparator.compare(o1.getTitle(), o2.getTitle());
                        }
                        return Double.compare(o2.getDownloadCount(), o1.getDownloadCount());
                    case 2:
                        if (o1.getDate() == o2.getDate()) {
                            return naturalComparator.compare(o1.getTitle(), o2.getTitle());
                        }
                        return Double.compare(o2.getDate(), o1.getDate());
                    case 3:
                        if (o1.getDate() == o2.getDate()) {
                            return naturalComparator.compare(o1.getTitle(), o2.getTitle());
                        }
                        return Double.compare(o1.getDate(), o2.getDate());
                    case 4: {
                        int e = naturalComparator.compare(o1.getTitle(), o2.getTitle());
                        if (e == 0) {
                            return Double.compare(o2.getDownloadCount(), o1.getDownloadCount());
                        }
                        return e;
                    }
                    case 5: {
                        int e = naturalComparator.compare(o2.getTitle(), o1.getTitle());
                        if (e == 0) {
                            return Double.compare(o2.getDownloadCount(), o1.getDownloadCount());
                        }
                        return e;
                    }
                    case 6: {
                        int e = naturalComparator.compare(o1.getDescription(), o2.getDescription());
                        if (e == 0) {
                            return naturalComparator.compare(o1.getTitle(), o2.getTitle());
                        }
                        return e;
                    }
                    case 7: {
                        int e = naturalComparator.compare(o2.getDescription(), o1.getDescription());
                        if (e == 0) {
                            return naturalComparator.compare(o1.getTitle(), o2.getTitle());
                        }
                        return e;
                    }
                    case 8: {
                        int e = naturalComparator.compare(o1.getAuthor(), o2.getAuthor());
                        if (e == 0) {
                            return naturalComparator.compare(o1.getTitle(), o2.getTitle());
                        }
                        return e;
                    }
                    case 9:
                        int e = naturalComparator.compare(o2.getAuthor(), o1.getAuthor());
                        if (e == 0) {
                            return naturalComparator.compare(o1.getTitle(), o2.getTitle());
                        }
                        return e;
                }
                // Any mode outside 0 to 9 sorts by title.
                return naturalComparator.compare(o1.getTitle(), o2.getTitle());
            } catch (Throwable e1) {
            }
            // An exception while comparing makes the pair count as equal.
            return 0;
        }
    }

    /**
     * Tells the theme service that a theme was downloaded, then saves that theme's colors and
     * details as this mode's current theme and reloads the app theme. Saving happens in finally,
     * so it proceeds even when the report fails.
     */
    public class ThemeApplyTask extends BackgroundTask<Void> {
        public AppDialog.Builder builder;
        public AppDialog progressDialog;
        public int themeId;
        public String title, description, author, themeData;
        public AppDialog dialog;

        public ThemeApplyTask(AppDialog dialog, int themeId, String title, String author, String description, String themeData) {
            this.themeId = themeId;
            this.dialog = dialog;
            this.title = title;
            this.author = author;
            this.description = description;
            this.themeData = themeData;
            this.builder = new AppDialog.Builder(ColorSelection.this)
                    .autoDismiss(false)
                    .canceledOnTouchOutside(false)
                    .progress(true, 0)
                    .title(getString(R.string.applying))
                    .content(getString(R.string.please_wait));
        }

        /**
         * Shows the applying progress dialog before the request starts.
         */
        @Override public void onPreExecute() {
            progressDialog = builder.show();
        }

        @Override public Void doInBackground() {
            try {
                Map<String, String> query;
                HttpResponse2 response;
                BackgroundTask2 call;
                query = new HashMap<>();
                // The "download_update" request sends only the theme id and the device id, and its
                // response is not read.
                query.put("transaction", "download_update");
                query.put("id", String.valueOf(themeId));
                query.put("did", DbUtils2.getDeviceId(ColorSelection.this));
                response = null;
                try {
                    HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(new URL("https://www.themes.example/theme"));
                    builder.header("Accept-Encoding", "gzip, deflate");
                    builder.header("CONNECT_TIMEOUT", "60000");
                    builder.header("READ_TIMEOUT", "60000");
                    builder.post(TypedPayload.create(PayloadType.parse("application/json"), DbUtils2.getJson().toJson(query)));
                    query.clear();
                    call = DbUtils2.createHttpClient(DbUtils2.appPrefs(getApplicationContext()).getProxy()).newCall(builder.build());
                    response = call.execute();
                } catch (Exception ignored) {
                    //Ignore download status update error
                } finally {
                    DbUtils2.closeQuietly(response);
                }
            } catch (Throwable e1) {
            } finally {
                try {
                    // Stores the theme's color data under this mode's key and records its title,
                    // author, description and a link built from the id.
                    DbUtils2.themePrefs(getApplicationContext()).putString(darkTheme ? "theme_custom_dark_colors" : "theme_custom_light_colors", themeData);
                    DbUtils2.appPrefs(getApplicationContext()).saveTheme(title, author, description, "https://www.themes.example/theme/id/" + themeId, darkTheme, true);
                } catch (Throwable e2) {
                }
            }
            return null;
        }

        @Override public void onPostExecute(Void param) {
            // Both the results list and the progress dialog close, and the theme is reloaded
            // immediately rather than through applyOnExit.
            dialog.dismiss();
            progressDialog.dismiss();
            //Refresh theme
            DbUtils2.reloadTheme(getApplicationContext(), true);
            DownloadHelper.refreshTheme(getApplicationContext());
        }

    }

    /**
     * Downloads the preview image of one theme by id and shows it in a dialog, recycling the
     * bitmap when that dialog closes.
     */
    public class ThemePreviewTask extends BackgroundTask<Void> {
        public AppDialog progressDialog;
        public AppDialog.Builder builder;
        public String errorMessage;
        public Bitmap preview;

        public int themeId;

        public ThemePreviewTask(int id) {
            this.themeId = id;
            this.builder = new AppDialog.Builder(ColorSelection.this)
                    .autoDismiss(false)
                    .canceledOnTouchOutside(false)
                    .progress(true, 0)
                    .title(getString(R.string.downloading))
                    .content(getString(R.string.please_wait));
        }

        @Override public void onPreExecute() {
            progressDialog = builder.show();
        }

        @Override public Void doInBackground() {
            try {
                Map<String, String> query = new HashMap<>(4);
                // The "download_image" request asks for the preview of this theme id.
                query.put("transaction", "download_image");
                query.put("id", String.valueOf(themeId));
                query.put("did", DbUtils2.getDeviceId(ColorSelection.this));
                HttpResponse2 response = null;
                BackgroundTask2 call;
                try {
                    HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder().url(new URL("https://www.themes.example/theme"));
                    builder.header("Accept-Encoding", "gzip, deflate");
                    builder.header("CONNECT_TIMEOUT", "60000");
                    builder.header("READ_TIMEOUT", "60000");
                    builder.post(TypedPayload.create(PayloadType.parse("application/json"), DbUtils2.getJson().toJson(query)));
                    query.clear();
                    call = DbUtils2.createHttpClient(DbUtils2.appPrefs(getApplicationContext()).getProxy()).newCall(builder.build());
                    response = call.execute();
                    try {
                        if (response.getCode() != 200) {
                            throw new RuntimeException("Failed : HTTP error code : " + response.getCode());
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody()));
                        StringBuilder data = new StringBuilder();
                        String output;
                        while ((output = reader.readLine()) != null) {
                            data.append(output).append("\n");
                        }
                        try {
                            // The body is the Base64-encoded image. Decode or bitmap failures
                            // leave preview null, which onPostExecute reports as no preview.
                            byte[] imageBytes = Base64.decode(data.toString().trim().getBytes(), Base64.NO_WRAP);
                            preview = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        } catch (Throwable e3) {
                        }
                        data.setLength(0);
                    } catch (Exception e1) {
                        errorMessage = e1.getMessage();
                    }
                } finally {
                    DbUtils2.closeQuietly(response);
                }
            } catch (Throwable e2) {
                errorMessage = e2.getMessage();
            }
            return null;
        }

        @Override public void onPostExecute(Void param) {
            progressDialog.dismiss();
            // A missing preview is always reported with the not-found message, replacing any
            // earlier error text.
            if (preview == null) {
                errorMessage = getString(R.string.preview_not_found);
            }
            AppDialog.Builder builder;
            if (DbUtils2.isNullOrEmpty(errorMessage)) {
                View view = getLayoutInflater().inflate(R.layout.image_preview, null, false);
                ImageView previewView = view.findViewById(R.id.preview);
                previewView.setImageBitmap(preview);

                builder = new AppDialog.Builder(ColorSelection.this)
                        .cancelable(false)
                        .customView(view, false)
                        .positiveText(getString(R.string.close))
                        .onDismiss(new DismissListener() {
                            // Recycling on dismiss frees the bitmap as soon as the preview closes.
                            // The field is cleared so the bitmap is not recycled twice.
                            @Override public void onDialogDismiss(DialogInterface dialog) {
                                try {
                                    if (preview != null) {
                                        preview.recycle();
                                        preview = null;
                                    }
                                } catch (Throwable e1) {
                                }
                            }
                        });
            } else {
                builder = new AppDialog.Builder(ColorSelection.this)
                        .cancelable(false)
                        .title(getString(R.string.title_error) + "!")
                        .content(errorMessage)
                        .positiveText(getString(R.string.action_ok));
            }
            builder.show();
        }
    }

}
