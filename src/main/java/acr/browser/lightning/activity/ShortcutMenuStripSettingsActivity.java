/*
 * Lets the user switch the shared shortcut menu strip on or off, show labels, hide it while
 * scrolling, and choose and order its shortcuts. onCreate ties three check boxes to the strip from
 * Utils.getShortcutMenuStrip(), and each change calls save. The items row opens a reorderable
 * dialog whose ticked entries replace the strip's items. save stores the strip, marks the toolbars
 * and the strip for refresh, and rewrites the summary with setSummary.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.database.BookmarkManager;
import acr.browser.lightning.dialog.ReorderableSelectableDialog;
import acr.browser.lightning.utils.ShortcutMenuStrip;
import acr.browser.lightning.utils.Utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.TaskExecutor;

import com.aspsine.multithreaddownload.core.DownloadType;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Settings of the browser's shortcut menu strip: whether it shows, with labels, whether it hides
 * while the page scrolls, and which shortcuts it holds in which order. Each change is saved at
 * once (the strip as JSON under "sc_menu_strip", its items in the database) and the browsers are
 * told to rebuild their toolbars; the screen always returns RESULT_OK.
 */
public class ShortcutMenuStripSettingsActivity extends MyAppCompatActivity {
    @Inject
    BookmarkManager mBookmarkManager;

    private TextView summary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come first, because loadMenuItems and selectItems both use
        // mBookmarkManager.
        BrowserApp.getAppComponent().inject(this);
        setContentView(R.layout.activity_shortcut_menu_strip_settings);
        // The result is set up front, so the caller gets RESULT_OK however the screen is left.
        setResult(RESULT_OK);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.shortcut_menu_strip_setting));
        // Any exception from setting the action bar is ignored, so the toolbar still gets its back
        // arrow and the screen still opens.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(view -> finish());

        final ShortcutMenuStrip strip = Utils.getShortcutMenuStrip();
        // An empty item list is taken to mean the items are not loaded yet, so they are loaded
        // before the check boxes and the summary read them.
        if (strip.getMenuItems().isEmpty()) {
            strip.loadMenuItems(getApplicationContext(), mBookmarkManager);
        }
        summary = findViewById(R.id.menu_strip_summary);

        CheckBox enabled = findViewById(R.id.menu_strip_enabled);
        enabled.setChecked(strip.isEnabled());
        enabled.setOnCheckedChangeListener((button, checked) -> {
            strip.setEnabled(checked);
            // false means only a flag changed, so the item table is not rewritten.
            save(strip, false);
        });
        CheckBox labels = findViewById(R.id.menu_strip_labels);
        labels.setChecked(strip.isEnableLabel());
        labels.setOnCheckedChangeListener((button, checked) -> {
            strip.setEnableLabel(checked);
            save(strip, false);
        });
        CheckBox hideOnScroll = findViewById(R.id.menu_strip_hide_on_scroll);
        hideOnScroll.setChecked(strip.isHideOnScroll());
        hideOnScroll.setOnCheckedChangeListener((button, checked) -> {
            strip.setHideOnScroll(checked);
            save(strip, false);
        });
        findViewById(R.id.menu_strip_items).setOnClickListener(view -> selectItems(strip));
        setSummary(strip);
    }

    /**
     * Offers every shortcut the strip may hold: the ones it holds first, ticked and in their order,
     * then the others.
     */
    private void selectItems(final ShortcutMenuStrip strip) {
        List<DownloadType> offered = ShortcutMenuStrip.getItemsForSelection(this, mBookmarkManager);
        List<DownloadType> items = new ArrayList<>(offered.size());
        // Offered items are matched on action plus uuid, so two items with the same action are
        // told apart. Each match is ticked and moved into items in the strip's order. Removing it
        // from offered is safe only because the loop breaks straight after. A held item that is no
        // longer offered is dropped.
        for (DownloadType current : strip.getMenuItems()) {
            for (DownloadType item : offered) {
                if (item.getAction() == current.getAction() && TextUtils.equals(item.getUuid(), current.getUuid())) {
                    item.setSelected(true);
                    items.add(item);
                    offered.remove(item);
                    break;
                }
            }
        }
        // Offered items the strip does not hold follow, in the order getItemsForSelection gave.
        items.addAll(offered);
        new ReorderableSelectableDialog<>(this, items, DbUtils2.isDarkTheme(this), true, true, false,
                getString(R.string.select_reorder_menu_items), new ReorderableSelectableDialog.Callback<DownloadType>() {
            @Override
            public void onSave(List<DownloadType> selected) {
                // The dialog hands back every item in its new order; only the ticked ones are
                // kept, in that order.
                List<DownloadType> chosen = new ArrayList<>(selected.size());
                for (DownloadType item : selected) {
                    if (item.isSelected()) {
                        chosen.add(item);
                    }
                }
                strip.replace(chosen);
                // true because the item list changed, so the database copy is rewritten too.
                save(strip, true);
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    /**
     * The items go to the database only when items is true. The whole strip is then stored as
     * JSON, and the refresh flags make the browsers rebuild their toolbar shortcuts.
     */
    private void save(ShortcutMenuStrip strip, boolean items) {
        if (items) {
            DownloadDatabase.getInstance(getApplicationContext()).saveMenuStrip(strip.getMenuItems());
        }
        DbUtils2.getPrefs(getApplicationContext()).putString("sc_menu_strip", TaskExecutor.getInstance().toJson(strip));
        Utils.setRefreshToolbarShortcuts(null, true);
        strip.setRefresh(null, true);
        setSummary(strip);
    }

    private void setSummary(ShortcutMenuStrip strip) {
        // Item names joined with ", " in the strip's order; an empty strip leaves the summary
        // blank.
        StringBuilder text = new StringBuilder();
        for (DownloadType item : strip.getMenuItems()) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(item.getName(this));
        }
        summary.setText(text);
    }
}
