package idm.internet.download.manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.download.DbUtils2;
import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a folder (or, for an import, a file) on the device's storage and hands its absolute path
 * back to the caller as the "result" extra. The caller's "extra_data" and "extra_return_object"
 * extras come back unchanged so it can tell what the pick was for.
 * Extras in: "type" (114 and 117 pick a file, any other value a folder; 116 picks the download
 * folder and saves it as the download folder before handing it back), "path" (the folder to
 * start in), "ext_disable_finish_anim" (close without the exit animation).
 */
public class FolderPicker extends AppCompatActivity {
    public static final int TYPE_PICK_FILE = 114;
    public static final int TYPE_PICK_HOSTS_FILE = 117;

    private File current;
    private boolean pickFile;
    private TextView pathView;
    private ArrayAdapter<String> adapter;
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("type", 140);
        pickFile = type == TYPE_PICK_FILE || type == TYPE_PICK_HOSTS_FILE;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        pathView.setPadding(24, 24, 24, 24);
        root.addView(pathView);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntryClick(position));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        if (!pickFile) {
            Button select = new Button(this);
            select.setText(R.string.select_folder);
            select.setOnClickListener(v -> deliver(current));
            root.addView(select);
        }
        setContentView(root);

        String path = getIntent().getStringExtra("path");
        File start = path == null || path.isEmpty() ? null : new File(path);
        if (start == null || !start.isDirectory()) start = Environment.getExternalStorageDirectory();
        if (start == null || !start.isDirectory()) start = getFilesDir();
        show(start);
    }

    /** Lists folder: ".." first (when it has a parent), then its folders, then (for a file pick) its files, by name. */
    private void show(File folder) {
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        entries.clear();
        List<String> names = new ArrayList<>();
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File f : children) {
                if (f.isDirectory()) {
                    entries.add(f);
                    names.add(f.getName() + "/");
                }
            }
            if (pickFile) {
                for (File f : children) {
                    if (f.isFile()) {
                        entries.add(f);
                        names.add(f.getName());
                    }
                }
            }
        }
        adapter.clear();
        adapter.addAll(names);
        adapter.notifyDataSetChanged();
    }

    private void onEntryClick(int position) {
        File f = entries.get(position);
        if (f.isDirectory()) show(f);
        else deliver(f);
    }

    private void deliver(File picked) {
        // The caller of type 116 only reloads: the picked download folder is saved here.
        if (getIntent().getIntExtra("type", 140) == 116) {
            DbUtils2.getSettings(getApplicationContext()).setDownloadFolder(picked.getAbsolutePath());
            DbUtils2.getSettings(getApplicationContext()).putString("download_folder_new", picked.getAbsolutePath());
        }
        Intent data = new Intent().putExtra("result", picked.getAbsolutePath());
        String extra = getIntent().getStringExtra("extra_data");
        if (extra != null) data.putExtra("extra_data", extra);
        Serializable object = getIntent().getSerializableExtra("extra_return_object");
        if (object != null) data.putExtra("extra_return_object", object);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        if (getIntent().getBooleanExtra("ext_disable_finish_anim", false)) overridePendingTransition(0, 0);
    }
}
