/*
 * Gives one file API over two backends. RawNode wraps java.io.File and works on the file system
 * directly, while TreeNode holds a document Uri and asks the content resolver for every property
 * on each call, caching nothing. Nodes made by listChildren, createDirectory and createFile keep
 * the node they came from as parent; roots from fromFile or fromTreeUri have none. findFile works
 * on both by listing children and comparing names.
 */
package app.download;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder that is either a plain File or a document of a storage-access tree (a folder
 * the user granted through the system picker), with the same operations for both.
 */
public abstract class DocumentNode {
    public final DocumentNode parent;

    protected DocumentNode(DocumentNode parent) {
        this.parent = parent;
    }

    public static DocumentNode fromFile(File file) {
        return new RawNode(null, file);
    }

    /** The folder a granted tree Uri stands for; null before API 21. */
    public static DocumentNode fromTreeUri(Context context, Uri treeUri) {
        // A Uri that already names a document keeps its own id, while a bare tree Uri uses the
        // tree's root id. Either way the result is a document Uri inside the granted tree, which
        // listChildren needs.
        String documentId = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri) : DocumentsContract.getTreeDocumentId(treeUri);
        return new TreeNode(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    public DocumentNode getParentFile() {
        return parent;
    }

    public abstract Uri getUri();

    public abstract String getName();

    public abstract boolean isDirectory();

    public abstract boolean isFile();

    public abstract long length();

    public abstract long lastModified();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean exists();

    public abstract boolean delete();

    public abstract boolean renameTo(String displayName);

    public abstract DocumentNode[] listChildren();

    public abstract DocumentNode createDirectory(String displayName);

    public abstract DocumentNode createFile(String mimeType, String displayName);

    /** The child with this name, or null. */
    public DocumentNode findFile(String displayName) {
        // Lists every child and compares names exactly and case-sensitively, returning the first
        // match; for a tree folder each name costs one resolver query.
        for (DocumentNode child : listChildren()) {
            if (displayName.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    /** A plain file. */
    public static class RawNode extends DocumentNode {
        public File mFile;

        public RawNode(DocumentNode parent, File file) {
            super(parent);
            this.mFile = file;
        }

        @Override
        public Uri getUri() {
            return Uri.fromFile(mFile);
        }

        @Override
        public String getName() {
            return mFile.getName();
        }

        @Override
        public boolean isDirectory() {
            return mFile.isDirectory();
        }

        @Override
        public boolean isFile() {
            return mFile.isFile();
        }

        @Override
        public long length() {
            return mFile.length();
        }

        @Override
        public long lastModified() {
            return mFile.lastModified();
        }

        @Override
        public boolean canRead() {
            return mFile.canRead();
        }

        @Override
        public boolean canWrite() {
            return mFile.canWrite();
        }

        @Override
        public boolean exists() {
            return mFile.exists();
        }

        @Override
        public boolean delete() {
            // File.delete fails on a non-empty folder, so the contents go first; only the outcome
            // of deleting this file itself is returned.
            deleteContents(mFile);
            return mFile.delete();
        }

        private static void deleteContents(File dir) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Subfolders are emptied before their own delete; a failed child delete is not
                    // reported.
                    if (child.isDirectory()) {
                        deleteContents(child);
                    }
                    child.delete();
                }
            }
        }

        @Override
        public boolean renameTo(String displayName) {
            // The new name stays in the same parent folder, and mFile moves only on success, so
            // later calls use the new path.
            File target = new File(mFile.getParentFile(), displayName);
            if (mFile.renameTo(target)) {
                mFile = target;
                return true;
            }
            return false;
        }

        @Override
        public DocumentNode[] listChildren() {
            List<DocumentNode> list = new ArrayList<>();
            File[] files = mFile.listFiles();
            // listFiles gives null for a plain file or an unreadable folder, which yields an empty
            // array.
            if (files != null) {
                for (File file : files) {
                    list.add(new RawNode(this, file));
                }
            }
            return list.toArray(new DocumentNode[0]);
        }

        @Override
        public DocumentNode createDirectory(String displayName) {
            File target = new File(mFile, displayName);
            // An existing folder of that name is reused; the result is null when mkdir fails, for
            // instance because a plain file holds the name.
            return target.isDirectory() || target.mkdir() ? new RawNode(this, target) : null;
        }

        @Override
        public DocumentNode createFile(String mimeType, String displayName) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // Adds the MIME type's extension unless the name already ends with it: "image/png" and
            // "photo" give "photo.png". An unknown type leaves the name as it is.
            if (extension != null && !displayName.endsWith("." + extension)) {
                displayName += "." + extension;
            }
            File target = new File(mFile, displayName);
            try {
                // createNewFile returns false for a file that already exists, and that file is
                // still returned; only an IOException gives null.
                target.createNewFile();
                return new RawNode(this, target);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** A document of a storage-access tree, reached through DocumentsContract. */
    public static class TreeNode extends DocumentNode {
        public final Context mContext;
        /** The document's Uri (the field name is relied on by DownloadFile.nodeFromDocumentUri). */
        public Uri mUri;

        public TreeNode(DocumentNode parent, Context context, Uri uri) {
            super(parent);
            this.mContext = context;
            this.mUri = uri;
        }

        private String queryString(String column) {
            // One resolver query per call; a missing row, a null column or any exception gives
            // null.
            try (Cursor c = mContext.getContentResolver().query(mUri, new String[]{column}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) {
                    return c.getString(0);
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        private long queryLong(String column) {
            // Same as queryString, but it returns 0 when nothing can be read, so length and
            // lastModified of a missing document are 0.
            try (Cursor c = mContext.getContentResolver().query(mUri, new String[]{column}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) {
                    return c.getLong(0);
                }
            } catch (Exception ignored) {
            }
            return 0;
        }

        private String getType() {
            return queryString(DocumentsContract.Document.COLUMN_MIME_TYPE);
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public String getName() {
            return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        }

        @Override
        public boolean isDirectory() {
            return DocumentsContract.Document.MIME_TYPE_DIR.equals(getType());
        }

        @Override
        public boolean isFile() {
            String type = getType();
            // Any non-empty type other than the folder type counts as a file; a document the query
            // cannot read has no type and is neither file nor folder.
            return !DocumentsContract.Document.MIME_TYPE_DIR.equals(type) && !TextUtils.isEmpty(type);
        }

        @Override
        public long length() {
            return queryLong(DocumentsContract.Document.COLUMN_SIZE);
        }

        @Override
        public long lastModified() {
            return queryLong(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
        }

        @Override
        public boolean canRead() {
            // Readable here means only that the provider reports a MIME type.
            return !TextUtils.isEmpty(getType());
        }

        @Override
        public boolean canWrite() {
            long flags = queryLong(DocumentsContract.Document.COLUMN_FLAGS);
            String type = getType();
            // The checks run in order. No type means no access, and delete support allows writing
            // either kind. Otherwise folders need create support and files need write support.
            if (TextUtils.isEmpty(type)) {
                return false;
            }
            if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
                return true;
            }
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {
                return (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
            }
            return (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
        }

        @Override
        public boolean exists() {
            // The document exists when a query returns its id column.
            return queryString(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
        }

        @Override
        public boolean delete() {
            try {
                return DocumentsContract.deleteDocument(mContext.getContentResolver(), mUri);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean renameTo(String displayName) {
            try {
                // The provider may hand back a different Uri after a rename, so mUri is replaced;
                // a null result or any exception means failure and leaves mUri unchanged.
                Uri result = DocumentsContract.renameDocument(mContext.getContentResolver(), mUri, displayName);
                if (result != null) {
                    mUri = result;
                    return true;
                }
            } catch (Exception ignored) {
            }
            return false;
        }

        @Override
        public DocumentNode[] listChildren() {
            ContentResolver resolver = mContext.getContentResolver();
            // The children Uri is built from this node's own document id within its tree, and each
            // returned id becomes a child document Uri in the same tree. A failed query keeps the
            // list as far as it got, possibly empty.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(mUri, DocumentsContract.getDocumentId(mUri));
            List<DocumentNode> list = new ArrayList<>();
            try (Cursor c = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    list.add(new TreeNode(this, mContext, DocumentsContract.buildDocumentUriUsingTree(mUri, c.getString(0))));
                }
            } catch (Exception ignored) {
            }
            return list.toArray(new DocumentNode[0]);
        }

        @Override
        public DocumentNode createDirectory(String displayName) {
            // A folder is a document created with the folder MIME type.
            return createFile(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
        }

        @Override
        public DocumentNode createFile(String mimeType, String displayName) {
            try {
                // The result is null when the provider returns no Uri or throws.
                Uri result = DocumentsContract.createDocument(mContext.getContentResolver(), mUri, mimeType, displayName);
                return result != null ? new TreeNode(this, mContext, result) : null;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
