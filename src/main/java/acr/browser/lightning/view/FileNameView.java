/*
 * A LinearLayout that splits a file name into a name field and an extension field and joins them
 * back with a dot. It captures its two MaterialEditText children by id as they are attached, so
 * both fields stay null until the matching children are added. The setters, setEnabled and
 * requestFocusName use the fields without null checks, so they must run after both children exist.
 * Text watchers on both fields turn the extension underline to the failure color while the name
 * has text and the extension is empty. They also pass the rejoined name to the listener.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

public class FileNameView extends LinearLayout {

    private MaterialEditText nameView;

    private MaterialEditText extensionView;

    private OnFileNameChangeListener listener;

    private int extensionUnderlineColor;

    public FileNameView(Context context) {
        super(context);
    }

    public FileNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FileNameView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Every addView overload, including the one used when children are inflated from XML, routes
     * to this one, so each child is checked here once.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof MaterialEditText) {
            if (child.getId() == R.id.file_name_view) {
                nameView = (MaterialEditText) child;
                nameView.addTextChangedListener(nameTextWatcher);
            } else if (child.getId() == R.id.file_extension_view) {
                extensionView = (MaterialEditText) child;
                // The extension's starting underline color is saved before any watcher changes it,
                // so the watchers can put it back when the error state clears.
                extensionUnderlineColor = extensionView.getUnderlineColor();
                extensionView.setTextColor(DbUtils2.getThemeTextColor(child.getContext()));
                extensionView.addTextChangedListener(extensionTextWatcher);
            }
        }
        super.addView(child, index, params);
    }

    public MaterialEditText getExtensionView() {
        return extensionView;
    }

    public String getFileExtension() {
        return DbUtils2.removeTrailingChars(DbUtils2.getText(extensionView), ".");
    }

    public String getFileName() {
        return DbUtils2.removeLeadingChars(DbUtils2.getText(nameView), ".");
    }

    public String getFileNameWithExtension() {
        // Only this getter lowercases the extension; getFileExtension returns it with its case
        // kept.
        String extension = DbUtils2.removeTrailingChars(DbUtils2.getText(extensionView).toLowerCase(), ".");
        String text = DbUtils2.removeLeadingChars(DbUtils2.getText(nameView), ".");
        // The dot is added only for a non-empty extension: name "report" and extension "PDF" give
        // "report.pdf", while an empty extension gives just "report".
        return (extension.length() > 0) ? TextUtils.concat(text, ".", extension).toString() : text;
    }

    public String getFileNameWithExtension(String oldFileName) {
        // Splitting at the last dot turns "a.b.txt" into old name "a.b" and old extension "txt";
        // with no dot the whole string is the name and the extension is empty.
        int index = oldFileName.lastIndexOf('.');
        String oldName = index == -1 ? oldFileName : oldFileName.substring(0, index);
        String oldExtension = index == -1 ? "" : oldFileName.substring(index + 1);
        // The field texts are passed to valueOrDefault with the matching part of oldFileName as
        // the fallback.
        String extension = DbUtils2.removeTrailingChars(DbUtils2.valueOrDefault(DbUtils2.getText(extensionView).toLowerCase(), oldExtension), ".");
        String text = DbUtils2.removeLeadingChars(DbUtils2.valueOrDefault(DbUtils2.getText(nameView), oldName), ".");
        return (extension.length() > 0) ? TextUtils.concat(text, ".", extension).toString() : text;
    }

    public MaterialEditText getNameView() {
        return nameView;
    }

    public boolean requestFocusName() {
        return nameView.requestFocus();
    }

    /**
     * Super is not called, so only the two fields change their enabled state and the layout keeps
     * its own.
     */
    @Override
    public void setEnabled(boolean enabled) {
        nameView.setEnabled(enabled);
        extensionView.setEnabled(enabled);
    }

    public void setError(CharSequence error) {
        nameView.setError(error);
    }

    public void setFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            nameView.setText("");
            extensionView.setText("");
        } else {
            // Only the last suffix is checked, so "archive.tar.gz" can split into name
            // "archive.tar" and extension "gz".
            int index = fileName.lastIndexOf('.');
            if (index != -1) {
                String extension = fileName.substring(index + 1).trim().toLowerCase();
                // Only split off the suffix when it is a recognized extension
                if (DbUtils2.isKnownExtension(extension) || DbUtils2.isListedExtension(extension)) {
                    nameView.setText(fileName.substring(0, index).trim());
                    extensionView.setText(extension);
                    // The cursor is moved to the end of each field after its text is replaced.
                    nameView.setSelection(nameView.length());
                    extensionView.setSelection(extensionView.length());
                } else {
                    // If the suffix is not recognized, the trimmed full name, dot included, stays
                    // in the name field and the extension field is cleared.
                    nameView.setText(fileName.trim());
                    extensionView.setText("");
                    nameView.setSelection(nameView.length());
                }
            } else {
                nameView.setText(fileName.trim());
                extensionView.setText("");
                nameView.setSelection(nameView.length());
            }
        }
    }

    /**
     * The text is set exactly as given, with no trimming, lowercasing or splitting, but the
     * watchers still fire.
     */
    public void setFileNameRaw(String fileName, String fileExtension) {
        nameView.setText(fileName);
        extensionView.setText(fileExtension);
    }

    public void setListener(OnFileNameChangeListener listener) {
        this.listener = listener;
    }

    public interface OnFileNameChangeListener {
        void afterFileNameChangeChanged(String fileName);
    }

    private final TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The name field can receive text before the extension child has been attached.
            if (extensionView != null) {
                // The underline is red when the name has non-blank text and the extension is
                // empty; in every other case the saved color is restored.
                extensionView.setUnderlineColor(!TextUtils.isEmpty(s.toString().trim()) && TextUtils.isEmpty(DbUtils2.getText(extensionView)) ?
                        ContextCompat.getColor(getContext(), R.color.failureColor) : extensionUnderlineColor);
            }
            if (listener != null) {
                // This runs after every change, including setText calls from the setters, so the
                // listener can be called more than once for one setFileName.
                listener.afterFileNameChangeChanged(getFileNameWithExtension());
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing
        }
    };

    private final TextWatcher extensionTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (extensionView != null) {
                // The name field is null-checked here because the extension field can be filled
                // before the name child is attached.
                extensionView.setUnderlineColor((nameView != null && !TextUtils.isEmpty(DbUtils2.getText(nameView)) && TextUtils.isEmpty(s.toString().trim())) ?
                        ContextCompat.getColor(getContext(), R.color.failureColor) : extensionUnderlineColor);
            }
            if (listener != null) {
                listener.afterFileNameChangeChanged(getFileNameWithExtension());
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing
        }
    };

}
