/*
 * Builds content URIs under one of two base URIs, both resolved once from UriProvider when the
 * helper is constructed. A Builder collects an optional folder, file name, backup flag and mode,
 * and build() turns them into a Uri on the base that the flag selects.
 */
package app.download;

import android.content.Context;
import android.net.Uri;

public class BackupUriHelper {

    public final Uri backupUri;
    public Context context;
    public final Uri defaultInternalUri;

    public BackupUriHelper(Context context) {
        this.context = context;
        defaultInternalUri = UriProvider.getDefaultUri(context);
        backupUri = UriProvider.getBackupUri(context);
    }

    public Builder builder() {
        return new Builder(context);
    }

    public final class Builder {

        public String fileName;
        public String folder;
        public boolean backup;
        public BackupSource.Mode mode = BackupSource.Mode.UNDEFINED;

        public Builder(Context context) {
            // Replaces the outer helper's context, not a builder field, and prefers the
            // application context when one exists.
            BackupUriHelper.this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setMode(BackupSource.Mode mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Its like path in File system
         */
        public Builder setFolder(String folder) {
            this.folder = folder;
            return this;
        }

        public Builder setBackup(boolean backup) {
            this.backup = backup;
            return this;
        }

        public Uri build() {

            // When backup is true the path starts from backupUri, otherwise from
            // defaultInternalUri.
            Uri.Builder builder = (backup ? backupUri : defaultInternalUri).buildUpon();

            if (folder != null) {
                // appendPath adds each value as one encoded path segment, with folder placed
                // before fileName.
                builder.appendPath(folder);
            }
            if (fileName != null) {
                builder.appendPath(fileName);
            }

            // UNDEFINED adds no query, USER adds backup=true and any other mode adds backup=false.
            // For example, folder "a", file "b" and mode USER give base/a/b?backup=true.
            if (mode != BackupSource.Mode.UNDEFINED) {
                builder.appendQueryParameter("backup", BackupSource.Mode.USER.equals(mode) ? "true" : "false");
            }
            return builder.build();
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }
    }
}
