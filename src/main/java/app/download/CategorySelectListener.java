/*
 * Forwards each item click of a category list to the activity's onCategorySelected, along with
 * everything captured when the listener was built. The listener keeps no logic of its own, so what
 * a pick does is decided entirely by the activity.
 */
package app.download;

import android.view.View;
import android.widget.AdapterView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.internet.download.manager.MainActivity;

/**
 * The category chooser of the main screen's add dialog: a picked category moves the download to
 * that category's folder (MainActivity.onCategorySelected).
 */
public class CategorySelectListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final Integer[] categoryIds;
    public final MaterialBetterSpinner categorySpinner;
    /**
     * These builders are the same objects the creator holds. Any change the activity makes to them
     * in place is seen by every holder, with no copy taken.
     */
    public final StringBuilder folderName;
    public final StringBuilder downloadPath;
    public final DownloadInfo info;
    public final MaterialEditText locationEdit;

    public CategorySelectListener(MainActivity activity, Integer[] categoryIds, MaterialBetterSpinner categorySpinner,
                                  StringBuilder folderName, StringBuilder downloadPath, DownloadInfo info,
                                  MaterialEditText locationEdit) {
        this.activity = activity;
        this.categoryIds = categoryIds;
        this.categorySpinner = categorySpinner;
        this.folderName = folderName;
        this.downloadPath = downloadPath;
        this.info = info;
        this.locationEdit = locationEdit;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The captured fields and the four click arguments go through unchanged and unchecked, so
        // a null field reaches the activity as null.
        activity.onCategorySelected(categoryIds, categorySpinner, folderName, downloadPath, info, locationEdit, parent, view, position, id);
    }
}
