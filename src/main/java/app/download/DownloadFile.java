/*
 * DownloadFile wraps a java.io path and gives downloads one set of file operations that still work
 * where plain java.io access fails. Each operation tries the File first. It then falls back to
 * Storage Access Framework document nodes, looked up through externalstorage tree and document
 * Uris built from the path, and finally to the stored content uri or a descriptor opener. Resolved
 * nodes are cached in DbUtils2.documentCache, keyed by getPathString, and deletes and renames drop
 * those entries. Static helpers map paths to volume roots and Uris, and map content Uris back to
 * paths.
 */
package app.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import idm.clone.internet.download.manager.pro.R;

import com.obmerix.jlibtorrent.TorrentInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class DownloadFile {
    /**
     * The path every operation starts from; when built from a content: string it holds the path
     * worked out from that Uri, and the Uri itself is kept in uri.
     */
    public final File file;
    /**
     * Passed to DescriptorOpener in the descriptor fallbacks of the read, write and open methods,
     * which run only when useDescriptor is true.
     */
    public final String descriptorName;
    public final boolean useDescriptor;
    /**
     * A name held for a later step; takePendingName hands it out once and clears it.
     */
    public String pendingName;
    /**
     * Set only by the String constructor for content: input; writeBytes, readBytes,
     * openInputStream2, openOutputStream, openFileDescriptor and computeDigest use it when neither
     * the File nor a resolved document node can be opened.
     */
    public Uri uri;

    public String getName() {
        return file.getName();
    }

    public DownloadFile(File file) {
        this.file = file;
        descriptorName = null;
        useDescriptor = false;
    }

    public DownloadFile(String path) {
        // A content: string keeps the parsed Uri and also turns it into a path through
        // getPathFromContentUri with the query fallback; if that gives null, new File throws
        // NullPointerException and no object is built.
        if (path.startsWith("content:")) {
            uri = Uri.parse(path);
            file = new File(getPathFromContentUri(DbUtils2.getAppContext(), uri));
        } else {
            file = new File(path);
        }
        descriptorName = null;
        useDescriptor = false;
    }

    public DownloadFile(String dir, String name) {
        this.file = new File(dir, name);
        descriptorName = null;
        useDescriptor = false;
    }

    public DownloadFile(File dir, String name) {
        this.file = new File(dir, name);
        descriptorName = null;
        useDescriptor = false;
    }

    /**
     * Child path under another wrapper's file; that wrapper's uri and pending name are not carried
     * over.
     */
    public DownloadFile(DownloadFile downloadFile, String name) {
        this.file = new File(downloadFile.getFile(), name);
        descriptorName = null;
        useDescriptor = false;
    }

    public File getFile() {
        return file;
    }

    public boolean isFile() {
        // A java.io hit answers without any tree lookup; only a path java.io sees as neither file
        // nor folder is asked of the document node, from the cache when present.
        if (file.isFile()) {
            return true;
        }
        if (file.isDirectory()) {
            return false;
        }
        DocumentNode documentNode = findNode(DbUtils2.getAppContext(), file, false);
        return (documentNode != null) && documentNode.isFile();
    }

    public boolean isDirectory() {
        // Mirror of isFile: java.io decides when it can, and the cached or looked-up document node
        // decides otherwise; no node means false.
        if (file.isDirectory()) {
            return true;
        }
        if (file.isFile()) {
            return false;
        }
        DocumentNode documentNode = findNode(DbUtils2.getAppContext(), file, false);
        return (documentNode != null) && documentNode.isDirectory();
    }

    public String takePendingName() {
        // Read-and-clear, so a second call without a new setPendingName returns null.
        String name = pendingName;
        pendingName = null;
        return name;
    }

    public DownloadFile setPendingName(String name) {
        pendingName = name;
        return this;
    }

    public String getParentPath() {
        return file.getParent();
    }

    public File getParentFile() {
        return file.getParentFile();
    }

    public String resolveSibling(String name) {
        // Builds the sibling path as a string only; nothing is created or checked on disk.
        return DbUtils2.joinPath(getParentPath(), name);
    }

    public String resolveChild(String name) {
        return DbUtils2.resolveChild(this, name);
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public boolean canWriteParent() {
        // The parent path goes through the String constructor and then ensureCanWrite; a file with
        // no parent passes null, and startsWith on it throws NullPointerException.
        String parentPath = file.getParent();
        DownloadFile downloadFile = new DownloadFile(parentPath);
        return downloadFile.ensureCanWrite();
    }

    public boolean canRead() {
        // java.io readability is enough; otherwise the document node's read flag decides, and no
        // node means false.
        if (file.canRead()) {
            return true;
        }
        DocumentNode documentNode = findNode(DbUtils2.getAppContext(), file, false);
        return (documentNode != null) && (documentNode.canRead());
    }

    public boolean ensureCanWrite() {
        // java.io write permission counts only inside the folders isScopedAccessible accepts, and
        // without emulated storage that is every path; elsewhere the document node's write flag
        // decides, so a path java.io can write still goes through the tree.
        if (file.canWrite() && isScopedAccessible(file)) {
            return true;
        }
        DocumentNode documentNode = findNode(DbUtils2.getAppContext(), file, false);
        return (documentNode != null) && documentNode.canWrite();
    }

    public long length(boolean ignoreResolve) {
        // With ignoreResolve the java.io length alone is returned, which is 0 for a missing path.
        if (ignoreResolve) return file.length();
        long len = file.length();
        // A zero length is not trusted, because java.io also reports 0 for a path it cannot reach;
        // the node length is used instead, so an empty file costs a lookup and still gives 0.
        if (len > 0) {
            return len;
        }
        DocumentNode documentNode = findNode(DbUtils2.getAppContext(), file, false);
        return documentNode != null ? documentNode.length() : 0;
    }

    public boolean ensureDir() {
        // The order of the short-circuit matters: an existing path counts as success even if it is
        // a file, then mkdirs is tried, then resolveNode with create true makes each missing
        // folder through the document tree.
        return exists() || file.mkdirs() || resolveNode(DbUtils2.getAppContext(), file, true, false) != null;
    }

    public boolean exists() {
        // Any Throwable raised during the lookup is reported as "does not exist" rather than
        // passed on.
        try {
            if (file.exists()) {
                return true;
            }
            DocumentNode documentNode = findNode(DbUtils2.getAppContext(), file, false);
            if (documentNode != null && documentNode.exists()) return true;
        } catch (Throwable e) {
            return false;
        }
        return false;
    }

    public boolean delete() {
        // The cache entry is dropped only after a delete succeeds, so later lookups cannot hand
        // back a node for the removed path.
        if (file.delete()) {
            try {
                DbUtils2.documentCache.remove(getPathString(file));
            } catch (Throwable ignored) {
            }
            return true;
        }
        DocumentNode documentNode = findNode(DbUtils2.getAppContext(), file, false);
        if (documentNode != null && documentNode.delete()) {
            try {
                DbUtils2.documentCache.remove(getPathString(file));
            } catch (Throwable ignored) {
            }
            return true;
        }
        return false;
    }

    public boolean moveTo(File dst) {
        return moveFile(file, dst);
    }

    public boolean moveFile(File src, File dst) {
        try {

            // Comparing canonical paths lets two spellings of one location, such as a symlinked
            // prefix, count as already moved with nothing touched.
            String srcPath = getCanonicalPathSafe(src);
            String dstPath = getCanonicalPathSafe(dst);
            if (srcPath.equals(dstPath)) return true;

            // Any Throwable from DbUtils2.moveFile falls through to the document copy below.
            DbUtils2.moveFile(src, dst);
            return true;

        } catch (Throwable e) {
            // The source is looked up without creating anything, while the target is created if
            // missing; the source is deleted only after copyNode has written every byte. If that
            // delete fails the result is false, even though the copy is already in place.
            DocumentNode sourceDocument = resolveDocumentNode(DbUtils2.getAppContext(), src, false, false);
            DocumentNode targetDocument = resolveDocumentNode(DbUtils2.getAppContext(), dst, true, false);
            return sourceDocument != null && (targetDocument != null && copyNode(DbUtils2.getAppContext(), sourceDocument, targetDocument))
                    && sourceDocument.delete();
        }
    }

    public boolean renameTo(String newName) {
        try {
            DbUtils2.documentCache.remove(getPathString(file));
            File newFile = null;
            // A leading "/" makes newName a full target path; any other value is a new name in the
            // same folder.
            boolean absolutePathInline = newName.startsWith("/");
            if (absolutePathInline) {
                newFile = new File(newName);
            }
            // First attempt: a plain java.io rename to the target path.
            if (file.renameTo(absolutePathInline ? newFile : new File(file.getParentFile(), newName))) {
                DbUtils2.documentCache.remove(getPathString(file));
                return true;
            }
            if (newFile == null || newFile.getParentFile().equals(file.getParentFile())) { // same parent: try renaming through the document node
                // forceRefresh true, so a node cached before the java.io attempt is not reused.
                DocumentNode dn = findNode(DbUtils2.getAppContext(), file, true);
                if (dn != null) {
                    if (newFile != null) {
                        // The target name is cleared through java.io before the document rename is
                        // tried.
                        newFile.delete();
                    } else {
                        new File(file.getParentFile(), newName).delete();
                    }
                    // A document rename takes only a display name, which is why a full path is
                    // reduced to its last element here.
                    if (dn.renameTo(newFile != null ? newFile.getName() : newName)) {
                        DbUtils2.documentCache.remove(getPathString(file));
                        return true;
                    }
                }
            }
            // Third attempt, only for a full path: after a document rename fails, or when the
            // folder changes, the document is moved to the new parent folder.
            if (absolutePathInline) {
                newFile.delete();
                // moveDocument needs the document, its current parent and the new parent as
                // document Uris; getUri(true) builds each from a fresh lookup rather than the
                // cache.
                Uri newUri = DocumentsContract.moveDocument(DbUtils2.getAppContext().getContentResolver(), getUri(true),
                        new DownloadFile(getParentFile()).getUri(true),
                        new DownloadFile(newFile.getParentFile()).getUri(true));
                if (newUri != null) {
                    DbUtils2.documentCache.remove(getPathString(file));
                    return true;
                }
                newFile.delete();
            }
        } catch (Throwable e) {
            // Every exit drops the cache entry for the old path, whether the rename succeeded or
            // not.
            DbUtils2.documentCache.remove(getPathString(file));
            return false;
        }
        DbUtils2.documentCache.remove(getPathString(file));
        return false;
    }

    public boolean deleteAll() {
        try {
            // A path that is already missing counts as deleted.
            if (!exists()) return true;
            if (isDirectory()) {
                // Folders are emptied first, because deleting a folder that still has children
                // fails under java.io.
                deleteRecursive(this);
            }
            return delete();
        } catch (Throwable e) {
            return false;
        }
    }

    public void deleteQuietly() {
        // Same steps as deleteAll, with every outcome ignored.
        if (!exists()) return;
        if (isDirectory()) {
            deleteRecursive(this);
        }
        delete();
    }

    public List<DownloadFile> listChildren() {
        // Stays null for paths inside the folders isScopedAccessible accepts; there java.io lists
        // first and the tree is resolved only in the second stage.
        AtomicReference<DocumentNode> rootAtomic = null;
        try {
            // Outside those folders the tree node is resolved first; when it resolves, the java.io
            // listing below is skipped entirely.
            if (!isScopedAccessible(file)) {
                rootAtomic = new AtomicReference<>(resolveNode(DbUtils2.getAppContext(), file, false, false));
            }
            if (rootAtomic == null || rootAtomic.get() == null) {
                // listFiles returns null for a missing path, a non-folder or an I/O error.
                File[] children = file.listFiles();
                if (children != null) {
                    List<DownloadFile> list = new ArrayList<>(children.length);
                    for (File child : children) {
                        list.add(new DownloadFile(child));
                    }

                    return list;
                } else if (file.canRead()) {
                    return new ArrayList<>(0);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            DocumentNode root;
            if (rootAtomic != null) {
                root = rootAtomic.get();
            } else {
                root = resolveNode(DbUtils2.getAppContext(), file, false, false);
            }
            if (root != null) {
                String parentPath = file.getAbsolutePath();
                DocumentNode[] children = root.listChildren();
                // Children are rebuilt as parent path plus display name, so callers get path
                // wrappers again, not document Uris.
                List<DownloadFile> list = new ArrayList<>(children.length);
                for (DocumentNode child : children) {
                    String name = child.getName();
                    // A document without a display name cannot be turned into a path and is
                    // skipped.
                    if (TextUtils.isEmpty(name)) continue;
                    list.add(new DownloadFile(parentPath, name));
                }

                return list;
            }
        } catch (Exception ignored) {

        }
        // null only when neither java.io nor the document tree could list the folder.
        return null;
    }

    public List<DownloadFile> listFilteredChildren(final FileFilter2 filter) {
        // Without a filter this is listChildren, whose null result is passed on.
        if (filter == null) {
            try {
                return listChildren();
            } catch (Exception ignored) {

            }
            return null;
        }
        AtomicReference<DocumentNode> rootAtomic = null;
        try {
            if (!isScopedAccessible(file)) {
                rootAtomic = new AtomicReference<>(resolveNode(DbUtils2.getAppContext(), file, false, false));
            }
            if (rootAtomic == null || rootAtomic.get() == null) {
                // Each java.io name is wrapped in a new DownloadFile before filtering, so the
                // filter sees the same kind of object as in the tree branch below.
                File[] children = file.listFiles((dir, name) -> accept(filter, dir, name));
                if (children != null) {
                    List<DownloadFile> list = new ArrayList<>(children.length);
                    for (File child : children) {
                        list.add(new DownloadFile(child));
                    }

                    return list;
                } else if (file.canRead()) {
                    return new ArrayList<>(0);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            DocumentNode root;
            if (rootAtomic != null) {
                root = rootAtomic.get();
            } else {
                root = resolveNode(DbUtils2.getAppContext(), file, false, false);
            }
            if (root != null) {
                String parentPath = file.getAbsolutePath();
                DocumentNode[] children = root.listChildren();
                List<DownloadFile> list = new ArrayList<>(children.length);
                for (DocumentNode child : children) {
                    String name = child.getName();
                    if (TextUtils.isEmpty(name)) continue;
                    DownloadFile df = new DownloadFile(parentPath, name);
                    // The same filter runs on the rebuilt child path, so both branches accept the
                    // same names.
                    if (filter.accept(df)) list.add(df);
                }

                return list;
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    public long lastModified(boolean ignoreResolve) {
        // With ignoreResolve the java.io time alone is returned; 0 means unknown or missing.
        if (ignoreResolve) return file.lastModified();
        long lm = file.lastModified();
        // Only a zero time is treated as unknown and sent to the document node; no node gives 0.
        if (lm > 0) return lm;
        DocumentNode documentNode = findNode(DbUtils2.getAppContext(), file, false);
        return documentNode != null ? documentNode.lastModified() : 0;
    }

    public long computeSize(Cancelable cancelable) {
        // Folder sizes are summed recursively from file lengths; a folder holding a 10-byte file
        // and a subfolder with a 5-byte file gives 10 + 5 = 15.
        if (isDirectory()) {
            long size = 0;
            List<DownloadFile> children = listChildren();
            if (children != null) for (DownloadFile child : children) {
                // Cancellation is checked before each child at every depth and yields 0, not a
                // partial total, so one cancelled subtree makes every enclosing level return 0 as
                // well.
                if (cancelable != null && cancelable.isCancelled()) return 0;
                size += child.computeSize(cancelable);
            }
            return size;
        }
        return length(false);
    }

    public Set<Integer> listChildIds() {
        // Same two-stage listing as listChildren, but names become ids through DbUtils2.parseId,
        // duplicates collapse in the set, and the result is an empty set rather than null when
        // nothing can be listed.
        AtomicReference<DocumentNode> rootAtomic = null;
        try {
            if (!isScopedAccessible(file)) {
                rootAtomic = new AtomicReference<>(resolveNode(DbUtils2.getAppContext(), file, false, false));
            }
            if (rootAtomic == null || rootAtomic.get() == null) {
                File[] children = file.listFiles();
                if (children != null) {
                    Set<Integer> list = new HashSet<>(children.length);
                    for (File child : children) {
                        list.add(DbUtils2.parseId(child.getName()));
                    }
                    return list;
                } else if (file.canRead()) {
                    return new HashSet<>(0);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            DocumentNode root;
            if (rootAtomic != null) {
                root = rootAtomic.get();
            } else {
                root = resolveNode(DbUtils2.getAppContext(), file, false, false);
            }
            if (root != null) {
                DocumentNode[] children = root.listChildren();
                Set<Integer> list = new HashSet<>(children.length);
                for (DocumentNode dn : children) {
                    // Null entries and documents without a name contribute no id.
                    if (dn == null) continue;
                    if (dn.getName() != null) {
                        list.add(DbUtils2.parseId(dn.getName()));
                    }
                }
                return list;
            }
            return new HashSet<>(0);
        } catch (Exception e) {

        }
        return new HashSet<>(0);
    }

    public synchronized FileResponse openRandomAccess(Context context, boolean writable) throws DownloadException {
        // Synchronized on this wrapper only, so opens through one instance never interleave;
        // separate wrappers for the same path are not serialized against each other.
        return doOpenRandomAccess(context, writable);
    }

    public FileResponse doOpenRandomAccess(Context context, boolean writable) throws DownloadException {
        try {
            // Mode "rw" creates a missing file and "r" fails on one, which sends a missing
            // read-only path to the document fallback.
            RandomAccessFile raf = new RandomAccessFile(file.getAbsolutePath(), writable ? "rw" : "r");
            return new FileResponse(raf);
        } catch (Exception ignored) {
            // The document node is created when writable, so a write open can make the file
            // through the tree.
            DocumentNode dn = resolveDocumentNode(DbUtils2.getAppContext(), file, writable, false);
            if (dn != null) {
                try {
                    // detachFd takes the descriptor away from the resolver's ParcelFileDescriptor
                    // and adoptFd gives it to a new one, which becomes its only owner and closes
                    // it.
                    ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(
                            context.getContentResolver().openFileDescriptor(dn.getUri(), writable ? "rw" : "r").detachFd());
                    // The channel is built on an FdOutputStream in both read and write modes.
                    return new FileResponse(new DescriptorChannel(new FdOutputStream(pfd)));
                } catch (Exception r) {
                    throw new DownloadException(119, context.getString(R.string.error_no_access));
                }
            } else {
                // Error 119 means the parent cannot be written; when the parent is writable or
                // there is no parent, code 120 below reports not found.
                if (getParentFile() != null && !new DownloadFile(getParentFile()).ensureCanWrite()) {
                    throw new DownloadException(119, context.getString(R.string.error_no_access));
                }
            }
        }
        // Reached when no document node exists and the parent is writable, or when there is no
        // parent at all.
        throw new DownloadException(120, context.getString(R.string.error_not_found));
    }

    public boolean writeBytes(byte[] bytes) {
        // A null array is refused before anything is created.
        if (bytes == null) return false;
        try {
            DownloadFile parent = new DownloadFile(getParentFile());
            // The parent folder is made first, and its result is ignored; a failure shows up as
            // the IOException from writeFile.
            parent.ensureDir();
            DbUtils2.writeFile(file, bytes);
            return true;
        } catch (IOException e1) {
            DocumentNode dn = resolveDocumentNode(DbUtils2.getAppContext(), file, true, false);
            if (dn != null) {
                return writeUri(DbUtils2.getAppContext(), dn.getUri(), bytes);
            } else if (uri != null) {
                return writeUri(DbUtils2.getAppContext(), uri, bytes);
            } else if (useDescriptor) {
                try {
                    return writeDescriptor(DbUtils2.getAppContext(), new DescriptorOpener(DbUtils2.getAppContext(), descriptorName, file), bytes);
                } catch (Throwable ignored) {

                }
            }
        }
        return false;
    }

    public int writeAndCount(byte[] bytes) {
        // The ternary evaluates bytes.length only after a successful write, so a null array gives
        // -1 rather than an exception.
        return writeBytes(bytes) ? bytes.length : -1;
    }

    public byte[] readBytes() {
        InputStream in = null;
        try {
            // The buffer is sized from length(false) before the stream opens; a length above
            // Integer.MAX_VALUE wraps in the int cast, and a negative size throws inside the try,
            // which returns null.
            byte[] bytes = new byte[(int) length(false)];
            try {
                in = new FileInputStream(file.getAbsolutePath());
            } catch (Exception err) {
                // The document node is preferred and the stored uri comes second; when the
                // descriptor is enabled it is tried last and replaces whichever stream was opened.
                DocumentNode dn = resolveDocumentNode(DbUtils2.getAppContext(), file, false, false);
                if (dn != null) {
                    in = openUriStream(DbUtils2.getAppContext(), dn.getUri());
                } else if (uri != null) {
                    in = openUriStream(DbUtils2.getAppContext(), uri);
                }
                if (useDescriptor) {
                    try {
                        in = new SyncInputStream(ParcelFileDescriptor.adoptFd(new DescriptorOpener(DbUtils2.getAppContext(), descriptorName, file).open(DbUtils2.getAppContext(), "r")));
                    } catch (Throwable ignored) {

                    }
                }
            }
            if (in != null) {
                int off = 0;
                int n;
                // The loop fills the buffer exactly: for a 10-byte file a first read of 6 leaves
                // off at 6, and the next read asks for the remaining 4. A short stream leaves the
                // tail zeroed, and a longer one is cut at the buffer size.
                while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) != -1) {
                    off += n;
                }
                return bytes;
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                // Closing here covers every route, including the SyncInputStream from a document
                // or descriptor, which syncs before it closes.
                DbUtils2.closeQuietly(in);
            }
        }
    }

    public InputStream openInputStream2() {
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (Exception ignored) {
            DocumentNode dn = resolveDocumentNode(DbUtils2.getAppContext(), file, false, false);
            if (dn != null) {
                in = openUriStream(DbUtils2.getAppContext(), dn.getUri());
            } else if (uri != null) {
                in = openUriStream(DbUtils2.getAppContext(), uri);
            } else {
                in = null;
            }
            // When enabled, the descriptor opener is tried last and its stream replaces any opened
            // above.
            if (useDescriptor) {
                try {
                    in = new SyncInputStream(ParcelFileDescriptor.adoptFd(new DescriptorOpener(DbUtils2.getAppContext(), descriptorName, file).open(DbUtils2.getAppContext(), "r")));
                } catch (Throwable ignored2) {

                }
            }
        }
        return in;
    }

    public OutputStream openOutputStream() throws FileNotFoundException {
        OutputStream os;
        try {
            // FileOutputStream creates or truncates the file; any failure moves to the document
            // node (created if missing), the stored uri and then the descriptor, all opened in "w"
            // mode.
            os = new FileOutputStream(file);
        } catch (Exception ignored) {
            DocumentNode dn = resolveDocumentNode(DbUtils2.getAppContext(), file, true, false);
            if (dn != null) {
                os = openUriOutput(DbUtils2.getAppContext(), dn.getUri(), "w");
            } else if (uri != null) {
                os = openUriOutput(DbUtils2.getAppContext(), uri, "w");
            } else {
                os = null;
            }
            if (useDescriptor) {
                try {
                    os = new FdOutputStream(ParcelFileDescriptor.adoptFd(new DescriptorOpener(DbUtils2.getAppContext(), descriptorName, file).open(DbUtils2.getAppContext(), "w")));
                } catch (Throwable ignored2) {

                }
            }
        }
        // null when no route could open an output; a failing openUriOutput throws
        // FileNotFoundException instead.
        return os;
    }

    public int openFd(String mode) {
        try {
            // Mode mapping: "w" is write-only with create, "rw" is read-write with create, and any
            // other string is read-only. An unknown mode is opened read-only here but gets none of
            // the fallbacks below.
            int m = "w".equals(mode) ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE :
                    "rw".equals(mode) ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE : // "r"
                            ParcelFileDescriptor.MODE_READ_ONLY;
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, m);
            if (pfd != null) {
                // The raw descriptor is detached, so the caller owns it and must close it.
                return pfd.detachFd();
            }
        } catch (Throwable ignored) {

        }
        if ("r".equals(mode) || "w".equals(mode) || "rw".equals(mode)) {
            // The document node is created only for the two write modes.
            DocumentNode dn = resolveDocumentNode(DbUtils2.getAppContext(), file, "w".equals(mode) || "rw".equals(mode), false);
            if (dn != null) {
                try {
                    ParcelFileDescriptor pfd = DbUtils2.getAppContext().getContentResolver().openFileDescriptor(dn.getUri(), mode);
                    return pfd.detachFd();
                } catch (Throwable ignored) {
                }
            }
            if (useDescriptor) {
                try {
                    return new DescriptorOpener(DbUtils2.getAppContext(), descriptorName, file).open(DbUtils2.getAppContext(), mode);
                } catch (Throwable ignored) {
                    // -1 is the failure value throughout, so callers must test for it before using
                    // the descriptor.
                    return -1;
                }
            }
        }

        return -1;
    }

    public Bitmap decodeBitmap() {
        try {
            // Only the java.io path is decoded; document-only files give null, as does any file
            // BitmapFactory cannot decode.
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        } catch (Throwable ignored) {

        }
        return null;
    }

    public final boolean writeUri(Context context, Uri uri, byte[] bytes) {
        InputStream is = null;
        OutputStream os = null;
        // The bytes are copied in 16 KiB chunks to a "w" descriptor on the Uri; any Throwable, a
        // null array included, gives false, and both streams are closed either way.
        try {
            is = new ByteArrayInputStream(bytes);
            os = openUriOutput(context, uri, "w");
            byte[] buffer = new byte[16384];
            int readed;
            while ((readed = is.read(buffer)) != -1) {
                os.write(buffer, 0, readed);
            }
        } catch (Throwable e) {
            return false;
        } finally {
            DbUtils2.closeQuietly(is);
            DbUtils2.closeQuietly(os);
        }
        return true;
    }

    public final boolean writeDescriptor(Context context, DescriptorOpener opener, byte[] bytes) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new ByteArrayInputStream(bytes);
            // The opener's raw descriptor is adopted, so closing the FdOutputStream also closes
            // that descriptor.
            os = new FdOutputStream(ParcelFileDescriptor.adoptFd(opener.open(context, "w")));
            byte[] buffer = new byte[16384];
            int readed;
            while ((readed = is.read(buffer)) != -1) {
                os.write(buffer, 0, readed);
            }
        } catch (Throwable e) {
            return false;
        } finally {
            DbUtils2.closeQuietly(is);
            DbUtils2.closeQuietly(os);
        }
        return true;
    }

    public final OutputStream openUriOutput(Context context, Uri uri, String mode) throws FileNotFoundException {
        // The resolver's descriptor is detached and adopted so that the returned stream is its
        // only owner.
        return new FdOutputStream(ParcelFileDescriptor.adoptFd(context.getContentResolver().openFileDescriptor(uri, mode).detachFd()));
    }

    public final boolean copyNode(Context context, DocumentNode srcDn, DocumentNode dstDn) {
        InputStream is = null;
        OutputStream os = null;
        int readed;
        try {
            is = openUriStream(DbUtils2.getAppContext(), srcDn.getUri());
            os = openUriOutput(context, dstDn.getUri(), "w");
            byte[] buffer = new byte[16384];
            while ((readed = is.read(buffer)) != -1) {
                os.write(buffer, 0, readed);
            }
        } catch (Throwable e) {
            return false;
        } finally {
            DbUtils2.closeQuietly(is);
            DbUtils2.closeQuietly(os);
        }
        return true;
    }

    public final InputStream openUriStream(Context context, Uri uri) {
        try {
            // Read-only descriptor wrapped in SyncInputStream, which syncs it before closing; the
            // FileNotFoundException is passed on unchanged, not wrapped.
            return new SyncInputStream(ParcelFileDescriptor.adoptFd(context.getContentResolver().openFileDescriptor(uri, "r").detachFd()));
        } catch (FileNotFoundException e) {
            // rethrown unchecked, callers treat it like any other failure
            throw sneakyThrow(e);
        }
    }

    public final void deleteRecursive(DownloadFile file) {
        try {
            // Files are deleted at once; for a folder only its contents are removed depth first,
            // and the folder itself is left for deleteAll or deleteQuietly to delete afterwards.
            if (file.isFile()) {
                file.delete();
            } else {
                List<DownloadFile> children = file.listChildren();
                if (children != null) for (DownloadFile child : children) {
                    if (child.isDirectory()) {
                        deleteRecursive(child);
                    }
                    // delete runs on a subfolder too, after its recursion has emptied it.
                    child.delete();
                }
            }
        } catch (Exception ex) {
        }
    }

    public ParcelFileDescriptor openFileDescriptor(boolean writable) throws IOException {
        try {
            // The caller owns the returned descriptor; the writable mode creates a missing file.
            return ParcelFileDescriptor.open(file, writable ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE :
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception ignored) {
            // The fallbacks run in order: document node (created when writable), then the stored
            // uri, then the descriptor. A resolver FileNotFoundException propagates as the
            // declared IOException, and null means no route applied.
            DocumentNode dn = resolveDocumentNode(DbUtils2.getAppContext(), file, writable, false);
            if (dn != null) {
                return DbUtils2.getAppContext().getContentResolver().openFileDescriptor(dn.getUri(), writable ? "rw" : "r");
            } else if (uri != null) {
                return DbUtils2.getAppContext().getContentResolver().openFileDescriptor(uri, writable ? "rw" : "r");
            } else if (useDescriptor) {
                return ParcelFileDescriptor.adoptFd(new DescriptorOpener(DbUtils2.getAppContext(), descriptorName, file).open(DbUtils2.getAppContext(), writable ? "rw" : "r"));
            }
        }
        return null;
    }

    @SuppressLint("SdCardPath")
    public Uri getLocalUri() {
        try {
            // FileProvider Uris use the authority package name + ".provider" for paths under the
            // app's data folder or the app folder checked by DbUtils2.isInAppDir; getUriForFile
            // throws IllegalArgumentException for a path outside its configured roots, which the
            // outer catch turns into null.
            String path = getCanonicalPath();
            try {
                if (DbUtils2.isSubPath(path, new DownloadFile(DbUtils2.getAppContext().getDataDir()).getCanonicalPath())) {
                    return FileProvider.getUriForFile(DbUtils2.getAppContext(), DbUtils2.getAppContext().getPackageName() + ".provider", file);
                }
            } catch (Throwable ignored) {
            }
            if (DbUtils2.isInAppDir(DbUtils2.getAppContext(), path)) {
                return FileProvider.getUriForFile(DbUtils2.getAppContext(), DbUtils2.getAppContext().getPackageName() + ".provider", file);
            }
            DocumentNode dn = findNode(DbUtils2.getAppContext(), file, false);
            if (dn != null) {
                // A file-scheme node is replaced by the bare path, and so is the case where no
                // node exists; Uri.parse of an absolute path gives a Uri with no scheme.
                if (dn.getUri().getScheme() != null && dn.getUri().getScheme().equals("file")) {
                    return Uri.parse(file.getAbsolutePath());
                }
                return dn.getUri();
            }
            return Uri.parse(file.getAbsolutePath());
        } catch (Exception ignored) {
            return null;
        }
    }

    public Uri getDefaultUri() {
        // Uses cached nodes, with no forced refresh.
        return getUri(false);
    }

    @SuppressLint("SdCardPath")
    public Uri getUri(boolean forceUpToDateCache) {
        try {
            // Same app-folder rules as getLocalUri, but later cases differ: paths on a listed
            // volume get a built tree Uri, and file-scheme or unknown nodes get a FileProvider Uri
            // instead of a bare path.
            String path = getCanonicalPath();
            try {
                if (DbUtils2.isSubPath(path, new DownloadFile(DbUtils2.getAppContext().getDataDir()).getCanonicalPath())) {
                    return FileProvider.getUriForFile(DbUtils2.getAppContext(), DbUtils2.getAppContext().getPackageName() + ".provider", file);
                }
            } catch (Throwable ignored) {
            }
            if (DbUtils2.isInAppDir(DbUtils2.getAppContext(), path)) {
                return FileProvider.getUriForFile(DbUtils2.getAppContext(), DbUtils2.getAppContext().getPackageName() + ".provider", file);
            } else if (DbUtils2.hasEmulatedStorage()) {
                if (isOnStorageVolume(file)) {
                    // On emulated storage the tree Uri is built from the path alone, without
                    // checking that the document exists.
                    return buildTreeUri(DbUtils2.getAppContext(), findVolumeRoot(DbUtils2.getAppContext(), file), file);
                }
            }
            // forceUpToDateCache is passed on as forceRefresh, so true skips the cache.
            DocumentNode dn = findNode(DbUtils2.getAppContext(), file, forceUpToDateCache);
            if (dn != null) {
                if (dn.getUri().getScheme() != null && dn.getUri().getScheme().equals("file")) {
                    return FileProvider.getUriForFile(DbUtils2.getAppContext(), DbUtils2.getAppContext().getPackageName() + ".provider", file);
                }
                return dn.getUri();
            }
            return FileProvider.getUriForFile(DbUtils2.getAppContext(), DbUtils2.getAppContext().getPackageName() + ".provider", file);
        } catch (Exception ignored) {

        }
        return null;
    }

    public void scanFile() {
        try {
            List<String> paths = new ArrayList<>();
            // DbUtils2.collectScanPaths fills the list, and the media scan runs only when it gave
            // at least one path.
            DbUtils2.collectScanPaths(file, paths);
            if (paths.size() > 0) {
                MediaScanner.scanFiles(DbUtils2.getAppContext(), paths);
            }
        } catch (Throwable ignored) {

        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (o instanceof DownloadFile) {
            return file.equals(((DownloadFile) o).file);
        } else if (o instanceof File) {
            return file.equals(o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    public InputStream openEncodedStream(String encoding) throws IOException {
        if ("gzip".equalsIgnoreCase(encoding)) {
            // The encoding name is matched without case; GZIPInputStream reads the gzip header in
            // its constructor, so data that is not gzip fails here with an IOException, and a null
            // stream from openInputStream2 throws NullPointerException.
            return new GZIPInputStream(openInputStream2());
        } else if ("deflate".equalsIgnoreCase(encoding)) {
            // Inflater() expects zlib-wrapped deflate data with a header and checksum.
            return new InflaterInputStream(openInputStream2(), new Inflater());
        }
        // Any other encoding, including null, returns the raw stream.
        return openInputStream2();
    }

    public String getCanonicalPath() {
        try {
            // Falls back to the absolute path when canonicalisation fails, the same rule as
            // getCanonicalPathSafe.
            return file.getCanonicalPath();
        } catch (Exception e) {
            return file.getAbsolutePath();
        }
    }

    public String computeDigest(String digest, final AtomicBoolean interrupt) {
        // "N/A" is returned for folders, for an interrupt, for an unknown algorithm name and for
        // files that cannot be read.
        String hashDigest = "N/A";
        if (!isDirectory()) {
            InputStream is = null;
            try {
                try {
                    is = new FileInputStream(file);
                } catch (Exception e) {
                    throw e;
                }
                byte[] buffer = new byte[8192];
                MessageDigest complete = MessageDigest.getInstance(digest);
                int n;
                while ((n = is.read(buffer)) != -1) {
                    // The interrupt is checked after each read and before the update; returning
                    // from here still runs the finally block that closes the stream.
                    if (interrupt.get()) return "N/A";
                    complete.update(buffer, 0, n);
                }
                byte[] b = complete.digest();
                StringBuilder result = new StringBuilder(32);
                for (byte aB : b) {
                    // Each byte becomes two table lookups, high nibble first: 0xA5 (-91) gives
                    // (-91 >> 4) & 15 = 10, then -91 & 15 = 5.
                    result.append(DbUtils2.HEX_DIGITS[(aB >> 4) & 15]);
                    result.append(DbUtils2.HEX_DIGITS[aB & 15]);
                }
                hashDigest = result.toString();
            } catch (Exception ignored) {
                try {
                    // The tree fallback runs only when the FileInputStream never opened; a failure
                    // partway through a read leaves "N/A".
                    if (is == null) {
                        DocumentNode dn = resolveDocumentNode(DbUtils2.getAppContext(), file, false, false);
                        if (dn != null) {
                            is = openUriStream(DbUtils2.getAppContext(), dn.getUri());
                        } else if (uri != null) {
                            is = openUriStream(DbUtils2.getAppContext(), uri);
                        }
                        if (is != null) {
                            byte[] buffer = new byte[8192];
                            MessageDigest complete = MessageDigest.getInstance(digest);
                            int n;
                            while ((n = is.read(buffer)) != -1) {
                                if (interrupt.get()) return "N/A";
                                complete.update(buffer, 0, n);
                            }
                            byte[] b = complete.digest();
                            StringBuilder result = new StringBuilder(32);
                            for (byte aB : b) {
                                result.append(DbUtils2.HEX_DIGITS[(aB >> 4) & 15]);
                                result.append(DbUtils2.HEX_DIGITS[aB & 15]);
                            }
                            hashDigest = result.toString();
                        }
                    }
                } catch (Exception ignored2) {

                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable th2) {
                    }
                }
            }
        }
        return hashDigest;
    }

    public static DocumentNode resolveNode(Context context, File file, boolean create, boolean forceRefresh) {
        try {
            // Folder lookup; a cached entry is used only if it is a folder, so a file node cached
            // for the same path cannot be returned here.
            String path = getPathString(file);
            if (!forceRefresh) {
                DocumentNode cached = DbUtils2.documentCache.get(path);
                if (cached != null && cached.isDirectory()) {
                    return cached;
                }
            }
            String volumeRoot = findVolumeRoot(context, file);
            if (volumeRoot == null) {
                // Paths outside every volume root are handled by java.io alone and wrapped with
                // DocumentNode.fromFile.
                return (create ? file.mkdirs() : file.isDirectory()) ? DocumentNode.fromFile(file) : null;
            }
            String fullPath = getPathString(file);
            // The part of the path below the root, split on "/": with root "/storage/emulated/0"
            // (19 characters) and file "/storage/emulated/0/Download/a", substring(20) gives
            // ["Download", "a"]. The root itself yields [""], so the walk below stays on the root
            // node.
            String[] parts = (volumeRoot.length() < fullPath.length() ? fullPath.substring(volumeRoot.length() + 1) : "").split("/");
            DocumentNode node = DocumentNode.fromTreeUri(context, buildRootTreeUri(context, volumeRoot, new File(volumeRoot)));
            if (node != null) {
                // For a root ending in "1DMP" whose tree node does not exist yet, with create set,
                // the node is looked up by that name in the tree built on the root minus its last
                // five characters; no match gives null.
                if (create && volumeRoot.endsWith("1DMP") && !node.exists()) {
                    node = DocumentNode.fromTreeUri(context, buildRootTreeUri(context, volumeRoot,
                            new File(volumeRoot.substring(0, volumeRoot.length() - 5)))).findFile("1DMP");
                    if (node == null) {
                        return null;
                    }
                }
                if (parts.length > 0 && !TextUtils.isEmpty(parts[0])) {
                    // A document Uri built straight from the path is tried first, which avoids
                    // walking the tree; it is accepted only if it is a folder.
                    DocumentNode direct = nodeFromDocumentUri(context, volumeRoot, file);
                    if (direct != null && direct.isDirectory()) {
                        DbUtils2.documentCache.put(path, direct);
                        return direct;
                    }
                }
                // Otherwise the walk goes one part at a time from the volume root; with create,
                // each missing folder is made at its own level, and without it the first gap gives
                // null.
                for (String part : parts) {
                    if (!DbUtils2.isEmpty(part)) {
                        DocumentNode child = node.findFile(part);
                        if (child != null) {
                            node = child;
                        } else {
                            if (!create) {
                                return null;
                            }
                            node = node.createDirectory(part);
                            if (node == null) {
                                return null;
                            }
                        }
                    }
                }
                // If a file sits at the final path the result is null and nothing is cached.
                if (!node.isDirectory()) {
                    node = null;
                }
                if (node != null) {
                    DbUtils2.documentCache.put(path, node);
                }
            }
            return node;
        } catch (Throwable e) {
            return null;
        }
    }

    public static DocumentNode findNode(Context context, File file, boolean forceRefresh) {
        try {
            String path = getPathString(file);
            if (!forceRefresh) {
                DocumentNode cached = DbUtils2.documentCache.get(path);
                // Unlike resolveNode, any cached node is returned, whether file or folder.
                if (cached != null) {
                    return cached;
                }
            }
            String volumeRoot = findVolumeRoot(context, file);
            if (volumeRoot == null) {
                // Outside every volume root, java.io existence decides whether a plain file node
                // is returned.
                return file.exists() ? DocumentNode.fromFile(file) : null;
            }
            String fullPath = getPathString(file);
            String[] parts = (volumeRoot.length() < fullPath.length() ? fullPath.substring(volumeRoot.length() + 1) : "").split("/");
            if (parts.length > 0 && !TextUtils.isEmpty(parts[0])) {
                DocumentNode direct = nodeFromDocumentUri(context, volumeRoot, file);
                // The direct document node is used only if it exists; otherwise the tree is walked
                // from the volume root without creating anything.
                if (direct != null && direct.exists()) {
                    DbUtils2.documentCache.put(path, direct);
                    return direct;
                }
            }
            DocumentNode node = DocumentNode.fromTreeUri(context, buildRootTreeUri(context, volumeRoot, new File(volumeRoot)));
            if (node != null) {
                for (String part : parts) {
                    if (!DbUtils2.isEmpty(part)) {
                        node = node.findFile(part);
                        if (node == null) {
                            return null;
                        }
                    }
                }
                // A null node has already returned above, so only a node that was found is cached.
                DbUtils2.documentCache.put(path, node);
            }
            return node;
        } catch (Throwable e) {
            return null;
        }
    }

    public static DocumentNode lookupNode(File file) {
        return findNode(DbUtils2.getAppContext(), file, false);
    }

    public static byte[] readAll(InputStream stream) throws IOException {
        // Reads to end of stream in 1 KiB chunks; only the in-memory output is closed, and the
        // input stream is left to the caller.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    return out.toByteArray();
                }
                out.write(buffer, 0, read);
            }
        } finally {
            DbUtils2.closeQuietly(out);
        }
    }

    public static Method getVolumePathMethod(Class<?> volumeClass) throws NoSuchMethodException {
        Method method;
        // From API 30 getDirectory is tried first and getPath is the fallback; callers pass the
        // result through toStringOrNull, since getDirectory returns a File. NoSuchMethodException
        // escapes only if getPath is missing too.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                method = volumeClass.getMethod("getDirectory");
            } catch (Exception e) {
                method = volumeClass.getMethod("getPath");
            }
        } else {
            method = volumeClass.getMethod("getPath");
        }
        return method;
    }

    public static String findVolumeRoot(Context context, File file) {
        // Canonical paths are compared against the listed volume roots, then the extra ones, and
        // the first match wins. Requiring equality or a following "/" keeps "/storage/emulated/0"
        // from matching "/storage/emulated/01".
        String path = getCanonicalPathSafe(file);
        for (String root : DbUtils2.getVolumePaths(context, false)) {
            if (!path.equals(root) && !path.startsWith(root + "/")) {
                continue;
            }
            return root;
        }
        for (String root : DbUtils2.getExtraVolumePaths(context, false)) {
            if (!path.equals(root) && !path.startsWith(root + "/")) {
                continue;
            }
            return root;
        }
        // When no listed root matches, a "/storage/" path for which DbUtils2.countChar reports two
        // '/' characters is treated as a root of its own.
        if (path.startsWith("/storage/") && DbUtils2.countChar(path, '/') == 2) {
            return path;
        }
        return null;
    }

    public static DocumentNode resolveDocumentNode(Context context, File file, boolean create, boolean forceRefresh) {
        try {
            String path = getPathString(file);
            if (!forceRefresh) {
                // File lookup; a cached entry is used only if it is a file.
                DocumentNode cached = DbUtils2.documentCache.get(path);
                if (cached != null && cached.isFile()) {
                    return cached;
                }
            }
            File parentFile = file.getParentFile();
            if (parentFile == null) {
                // A path with no parent cannot be placed in a tree and gets a plain file node.
                return DocumentNode.fromFile(file);
            }
            String name = file.getName();
            String volumeRoot = findVolumeRoot(context, file);
            // First the direct document Uri is tried: an existing file is returned, and a missing
            // one, with create set, is created as application/octet-stream in the directly built
            // parent document.
            DocumentNode node = nodeFromDocumentUri(context, volumeRoot, file);
            if (node != null) {
                if (node.isFile()) {
                    DbUtils2.documentCache.put(path, node);
                    return node;
                }
                if (!node.exists() && create) {
                    DocumentNode parentDocument = nodeFromDocumentUri(context, volumeRoot, file.getParentFile());
                    if (parentDocument != null && parentDocument.exists()) {
                        DocumentNode created = parentDocument.createFile("application/octet-stream", name);
                        if (created != null) {
                            DbUtils2.documentCache.put(path, created);
                            return created;
                        }
                    }
                }
            }
            // Next the parent folder is resolved without creating anything; missing folders are
            // made only on the second call, when create is set.
            DocumentNode result = resolveNode(context, parentFile, false, forceRefresh);
            if (result == null && create) {
                result = resolveNode(context, parentFile, create, forceRefresh);
            }
            if (result != null) {
                DocumentNode child = result.findFile(name);
                if (child != null) {
                    // A folder with the wanted name gives null rather than a folder node.
                    if (child.isFile()) {
                        result = child;
                    } else {
                        result = null;
                    }
                } else if (create) {
                    // A missing child is created only with create set; otherwise the result is
                    // null.
                    result = result.createFile("application/octet-stream", name);
                } else {
                    result = null;
                }
            }
            if (result != null) {
                DbUtils2.documentCache.put(path, result);
            }
            return result;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Uri buildTreeUri(Context context, String volumeRoot, File file) {
        try {
            if (DbUtils2.isEmpty(volumeRoot)) {
                return null;
            }
            String path = getPathString(file);
            // split with -1 keeps trailing empty parts, so a path ending in "/" keeps its final
            // empty element.
            String[] parts = DbUtils2.stripStart(path, "/").split("/", -1);
            ValuePair<String, String> volume = findStorageVolume(context, volumeRoot, parts);
            // With no volume id known, "/storage/<x>" paths fall back to x as the id with mount
            // path "/storage/x". On emulated storage "primary" and "emulated" become ("emulated",
            // "/storage/emulated/0"); without it those two names get no fallback.
            if ((volume == null || DbUtils2.isEmpty(volume.first))
                    && (parts.length >= 2 && !DbUtils2.isEmpty(parts[0]) && !DbUtils2.isEmpty(parts[1]) && parts[0].equals("storage"))) {
                if (DbUtils2.hasEmulatedStorage()) {
                    if (!parts[1].equals("primary") && !parts[1].equals("emulated")) {
                        volume = new ValuePair<>(parts[1], "/" + parts[0] + "/" + parts[1]);
                    } else {
                        volume = new ValuePair<>("emulated", "/storage/emulated/0");
                    }
                } else if (!parts[1].equals("primary") && !parts[1].equals("emulated")) {
                    volume = new ValuePair<>(parts[1], "/" + parts[0] + "/" + parts[1]);
                }
            }
            if (volume != null && !DbUtils2.isEmpty(volume.first)) {
                StringBuilder documentPath = new StringBuilder();
                StringBuilder treePath = new StringBuilder();
                // The document path is the path relative to the mount path; when the mount path is
                // unknown or not a prefix, it is taken from the parts after the segment equal to
                // the volume id. With parts [storage, emulated, 0, Download] and id "emulated",
                // the user id "0" is skipped and "Download" remains.
                if (TextUtils.isEmpty(volume.second) || !path.equals(volume.second)) {
                    if (!TextUtils.isEmpty(volume.second) && path.startsWith(volume.second + "/")) {
                        documentPath.append(path.replaceFirst(volume.second + "/", ""));
                    } else {
                        boolean found = false;
                        for (int i = 0; i < parts.length; i++) {
                            String part = parts[i];
                            if (!found && part.equals(volume.first)) {
                                // the emulated volume is followed by its user id
                                if (part.equals("emulated")) {
                                    i++;
                                }
                                found = true;
                            } else if (found) {
                                if (documentPath.length() > 0) {
                                    documentPath.append("/");
                                }
                                documentPath.append(part);
                            }
                        }
                    }
                }
                // The tree path is worked out the same way, but from volumeRoot, so the tree is
                // granted on the root while the document part names the file.
                if (TextUtils.isEmpty(volume.second) || !volumeRoot.equals(volume.second)) {
                    if (!TextUtils.isEmpty(volume.second) && volumeRoot.startsWith(volume.second + "/")) {
                        treePath.append(volumeRoot.replaceFirst(volume.second + "/", ""));
                    } else {
                        String[] rootParts = DbUtils2.stripStart(volumeRoot, "/").split("/", -1);
                        boolean found = false;
                        for (int i = 0; i < rootParts.length; i++) {
                            String part = rootParts[i];
                            if (!found && part.equals(volume.first)) {
                                if (part.equals("emulated")) {
                                    i++;
                                }
                                found = true;
                            } else if (found) {
                                if (treePath.length() > 0) {
                                    treePath.append("/");
                                }
                                treePath.append(part);
                            }
                        }
                    }
                }
                if (volume.first.equals("emulated")) {
                    // The Uri uses the id "primary" where the lookup said "emulated".
                    volume = new ValuePair<>("primary", volume.second);
                }
                // Only "/" is escaped as %2F and space as %20, with %3A between id and path. If
                // the volume lookup gives no id on emulated storage, root "/storage/emulated/0"
                // and file "/storage/emulated/0/Download/My File" give
                // tree/primary%3A/document/primary%3ADownload%2FMy%20File.
                return Uri.parse("content://com.android.externalstorage.documents/tree/" + volume.first + "%3A"
                        + treePath.toString().replace("/", "%2F").replace(" ", "%20") + "/document/"
                        + volume.first + "%3A" + documentPath.toString().replace("/", "%2F").replace(" ", "%20"));
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPathString(File file) {
        String absolutePath = file.getAbsolutePath();
        // Only paths under /sdcard on emulated storage are canonicalised, so both spellings of
        // that folder give the same cache key; every other path keeps its absolute form.
        if (DbUtils2.hasEmulatedStorage() && (absolutePath.equals("/sdcard") || absolutePath.startsWith("/sdcard/"))) {
            try {
                absolutePath = file.getCanonicalPath();
            } catch (IOException ignored) {
            }
        }
        return absolutePath;
    }

    public static DocumentNode nodeFromDocumentUri(Context context, String volumeRoot, File file) {
        try {
            // The node is built on the volume root's tree, and its private mUri field is then set
            // by reflection to the file's document Uri; this works only if the node's runtime
            // class itself declares mUri, and any failure gives null.
            Uri documentUri = buildTreeUri(context, volumeRoot, file);
            if (documentUri != null) {
                DocumentNode node = DocumentNode.fromTreeUri(context, buildRootTreeUri(context, volumeRoot, new File(volumeRoot)));
                if (node != null) {
                    Field declaredField = node.getClass().getDeclaredField("mUri");
                    declaredField.setAccessible(true);
                    declaredField.set(node, documentUri);
                }
                // Nothing here checks that the document exists; callers test exists, isFile or
                // isDirectory themselves.
                return node;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static Uri buildRootTreeUri(Context context, String volumeRoot, File file) {
        try {
            if (DbUtils2.isEmpty(volumeRoot)) {
                return null;
            }
            // Resolves the volume the same way as buildTreeUri but returns only the tree part for
            // the given path: root "/storage/emulated/0" with id "emulated" gives tree/primary%3A
            // with an empty path.
            String path = getPathString(file);
            String[] parts = DbUtils2.stripStart(path, "/").split("/", -1);
            ValuePair<String, String> volume = findStorageVolume(context, volumeRoot, parts);
            if ((volume == null || DbUtils2.isEmpty(volume.first)) && parts.length >= 2 && !DbUtils2.isEmpty(parts[0])
                    && !DbUtils2.isEmpty(parts[1]) && parts[0].equals("storage")) {
                if (DbUtils2.hasEmulatedStorage()) {
                    if (!parts[1].equals("primary") && !parts[1].equals("emulated")) {
                        volume = new ValuePair<>(parts[1], "/" + parts[0] + "/" + parts[1]);
                    } else {
                        volume = new ValuePair<>("emulated", "/storage/emulated/0");
                    }
                } else if (!parts[1].equals("primary") && !parts[1].equals("emulated")) {
                    volume = new ValuePair<>(parts[1], "/" + parts[0] + "/" + parts[1]);
                }
            }
            if (volume != null && !DbUtils2.isEmpty(volume.first)) {
                StringBuilder treePath = new StringBuilder();
                if (TextUtils.isEmpty(volume.second) || !path.equals(volume.second)) {
                    if (!TextUtils.isEmpty(volume.second) && path.startsWith(volume.second + "/")) {
                        treePath.append(path.replaceFirst(volume.second + "/", ""));
                    } else {
                        boolean found = false;
                        for (int i = 0; i < parts.length; i++) {
                            String part = parts[i];
                            if (!found && part.equals(volume.first)) {
                                if (part.equals("emulated")) {
                                    i++;
                                }
                                found = true;
                            } else if (found) {
                                if (treePath.length() > 0) {
                                    treePath.append("/");
                                }
                                treePath.append(part);
                            }
                        }
                    }
                }
                // The ValuePair is built inline only to swap the id "emulated" for "primary".
                return Uri.parse("content://com.android.externalstorage.documents/tree/"
                        + (volume.first.equals("emulated") ? new ValuePair<>("primary", volume.second) : volume).first
                        + "%3A" + treePath.toString().replace("/", "%2F").replace(" ", "%20"));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static boolean isScopedAccessible(File file) {
        try {
            // Without emulated storage every path counts as accessible, and so does any path whose
            // check throws.
            if (DbUtils2.hasEmulatedStorage()) {
                String path = getPathString(file);
                String primaryRoot = DbUtils2.getStorageRoot(DbUtils2.getAppContext(), true);
                // Download and Documents match only as exact paths, while everything below
                // Android/ matches. With root "/storage/emulated/0", ".../Download" is true,
                // ".../Download/x" is false and ".../Android/data/p" is true.
                if (!TextUtils.isEmpty(primaryRoot)
                        && (path.equals(primaryRoot + "/Download") || path.equals(primaryRoot + "/Documents") || path.startsWith(primaryRoot + "/Android/"))) {
                    return true;
                }
                String secondaryRoot = DbUtils2.getStorageRoot(DbUtils2.getAppContext(), false);
                // The secondary root gets the same test; when that root is empty the answer is
                // false.
                if (!TextUtils.isEmpty(secondaryRoot)) {
                    return path.equals(secondaryRoot + "/Download") || path.equals(secondaryRoot + "/Documents")
                            || path.startsWith(secondaryRoot + "/Android/");
                }
                return false;
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    public static boolean accept(FileFilter2 filter, File dir, String name) {
        // Adapts the java.io name filter to FileFilter2 by wrapping each name as a child
        // DownloadFile.
        return filter.accept(new DownloadFile(dir, name));
    }

    public static boolean isSameVolume(DownloadFile first, DownloadFile second) {
        try {
            // If the first path is on the primary or secondary volume, that volume test alone
            // decides; otherwise the tree volume ids must both be known and equal.
            if (DbUtils2.isOnPrimaryVolume(DbUtils2.getAppContext(), first.getAbsolutePath())) {
                return DbUtils2.isOnPrimaryVolume(DbUtils2.getAppContext(), second.getAbsolutePath());
            }
            if (DbUtils2.isOnSecondaryVolume(DbUtils2.getAppContext(), first.getAbsolutePath())) {
                return DbUtils2.isOnSecondaryVolume(DbUtils2.getAppContext(), second.getAbsolutePath());
            }
            String volumeId = getVolumeId(first.file);
            if (!TextUtils.isEmpty(volumeId)) {
                String otherVolumeId = getVolumeId(second.file);
                if (!TextUtils.isEmpty(otherVolumeId) && volumeId.equals(otherVolumeId)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getVolumeId(File file) {
        DocumentNode node = lookupNode(file);
        if (node != null) {
            String uriString = node.getUri().toString();
            if (uriString.startsWith("content://com.android.externalstorage.documents/tree/")) {
                // strip the tree uri prefix
                String treeId = uriString.substring(53);
                int indexOf = treeId.indexOf("%3A");
                if (indexOf != -1) {
                    String volumeId = treeId.substring(0, indexOf);
                    if (!volumeId.contains("%")) {
                        return volumeId;
                    }
                }
            }
        }
        return null;
    }

    public static String getVolumeIdFromUri(Uri uri) {
        // getPathSegments gives decoded segments, so the tree id has a real ':';
        // "primary:Download" gives "primary". An id of ":" splits into an empty array and gives
        // null, and a non-tree Uri throws IllegalArgumentException.
        String[] parts = getTreeDocumentId(uri).split(":");
        if (parts.length > 0) {
            return parts[0];
        }
        return null;
    }

    public static ValuePair<String, String> findStorageVolume(Context context, String volumeRoot, String[] parts) {
        try {
            // "storage" is the value of Context.STORAGE_SERVICE; the volume list, UUIDs and paths
            // are read by reflection.
            StorageManager storageManager = (StorageManager) context.getSystemService("storage");
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getUuid = volumeClass.getMethod("getUuid");
            Method getPath = getVolumePathMethod(volumeClass);
            Object volumes = getVolumeList.invoke(storageManager);
            int length = Array.getLength(volumes);
            for (int i = 0; i < length; i++) {
                Object volume = Array.get(volumes, i);
                String volumePath = toStringOrNull(getPath.invoke(volume));
                if (volumePath != null) {
                    // A volume matches when its path equals volumeRoot or the first two path
                    // parts; the UUID it returns may be null, which callers treat as no id.
                    if (volumePath.equals(volumeRoot)) {
                        return new ValuePair<>((String) getUuid.invoke(volume), volumePath);
                    }
                    if (parts.length > 1 && volumePath.equals("/" + parts[0] + "/" + parts[1])) {
                        return new ValuePair<>((String) getUuid.invoke(volume), volumePath);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String getVolumePath(StorageManager manager, String volumeId) {
        try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = manager.getClass().getMethod("getVolumeList");
            Method getUuid = volumeClass.getMethod("getUuid");
            Method getPath = getVolumePathMethod(volumeClass);
            Method isPrimary = volumeClass.getMethod("isPrimary");
            Object volumes = getVolumeList.invoke(manager);
            int length = Array.getLength(volumes);
            for (int i = 0; i < length; i++) {
                Object volume = Array.get(volumes, i);
                // "primary" matches the volume flagged primary; any other id must equal a volume's
                // UUID.
                if ("primary".equals(volumeId) && (Boolean) isPrimary.invoke(volume)) {
                    String primaryPath = toStringOrNull(getPath.invoke(volume));
                    if (!TextUtils.isEmpty(primaryPath)) {
                        return primaryPath;
                    }
                }
                String uuid = (String) getUuid.invoke(volume);
                if (uuid != null && uuid.equals(volumeId)) {
                    String volumePath = toStringOrNull(getPath.invoke(volume));
                    if (!TextUtils.isEmpty(volumePath)) {
                        return volumePath;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        boolean empty = TextUtils.isEmpty(volumeId);
        String result = null;
        if (!empty) {
            // Fallback without a match: any other id maps to "/storage/<id>", "primary" or
            // "emulated" maps to "/storage/emulated/0" on emulated storage, and anything else
            // gives null.
            if (!volumeId.equals("primary") && !volumeId.equals("emulated")) {
                return new File("/storage", volumeId).getAbsolutePath();
            }
            if (DbUtils2.hasEmulatedStorage()) {
                result = "/storage/emulated/0";
            }
        }
        return result;
    }

    public static boolean isOnStorageVolume(File file) {
        try {
            // true when the canonical path equals a listed volume root or lies below it; the extra
            // volume paths are not consulted.
            String path = getCanonicalPathSafe(file);
            for (String root : DbUtils2.getVolumePaths(DbUtils2.getAppContext(), false)) {
                if (!path.equals(root) && !path.startsWith(root + "/")) {
                    continue;
                }
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static String resolveUriPath(Context context, Uri uri) {
        try {
            // A readable path is returned at once, and an unreadable one is still returned (null
            // included) unless the Uri or path ends in ".torrent".
            String path = getPathFromUri(context, uri, true);
            if (path != null && new DownloadFile(path).canRead()) {
                return path;
            }
            if (!uri.toString().toLowerCase().endsWith(".torrent")
                    && (path == null || !path.toLowerCase().endsWith(".torrent"))) {
                return path;
            }
            // an unreadable torrent is copied next to the app's torrent files
            byte[] bytes;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bytes = readAll(in);
            }
            // The torrent bytes are parsed to get the info hash that names the copy; invalid data
            // throws and gives null. The copy's path is returned whether or not writeBytes
            // succeeded.
            DownloadFile torrentFile = new DownloadFile(DbUtils2.getTorrentPath(context, new TorrentInfo(bytes).infoHash().toString()));
            torrentFile.writeBytes(bytes);
            return torrentFile.getAbsolutePath();
        } catch (Throwable e) {
            return null;
        }
    }

    public static String queryUriPath(Context context, Uri uri) {
        Cursor cursor = null;
        String path = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // An empty or null cursor gives null; any failure closes the cursor and is rethrown.
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignored) {
                    }
                }
                return null;
            }
            cursor.moveToFirst();
            int dataIndex = cursor.getColumnIndex("_data");
            if (dataIndex != -1) {
                path = cursor.getString(dataIndex);
            }
            if (!TextUtils.isEmpty(path)) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
                return path;
            }
            // Without a _data value the display name is used; a missing column throws
            // IllegalArgumentException, which is rethrown.
            path = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
        } catch (Throwable e) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
            throw e;
        }
        String result = path;
        try {
            // A bare display name is rebuilt into a path from the document id:
            // "primary:Download/a.txt" becomes the primary root + "/Download/a.txt", and
            // "XXXX-YYYY:x" becomes "/storage/XXXX-YYYY/x".
            if (!path.contains("/")) {
                int idIndex;
                if (Build.VERSION.SDK_INT >= 29) {
                    idIndex = cursor.getColumnIndex("document_id");
                } else {
                    idIndex = -1;
                }
                String documentId;
                if (idIndex != -1) {
                    documentId = cursor.getString(idIndex);
                } else {
                    // Before API 29 the Uri path stands in for the id, and only the text after the
                    // last '/' before the colon counts: "document/primary:Download/a" gives volume
                    // "primary".
                    documentId = DbUtils2.stripStart(uri.getPath(), "/");
                }
                int colonIndex = documentId.lastIndexOf(':');
                if (colonIndex != -1) {
                    String volume = documentId.substring(0, colonIndex);
                    String relativePath = DbUtils2.stripStart(documentId.substring(colonIndex + 1), "/");
                    int slashIndex = volume.lastIndexOf('/');
                    if (slashIndex != -1) {
                        volume = volume.substring(slashIndex + 1);
                    }
                    if ("primary".equals(volume)) {
                        String primaryRoot = DbUtils2.getStorageRoot(context, true);
                        if (!TextUtils.isEmpty(primaryRoot)) {
                            result = primaryRoot + "/" + relativePath;
                        }
                    } else {
                        result = "/storage/" + volume + "/" + relativePath;
                    }
                }
            }
        } catch (Throwable ignored) {
            result = path;
        }
        try {
            cursor.close();
        } catch (Throwable ignored) {
        }
        return result;
    }

    public static String getTreeDocumentId(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        // Only tree Uris are accepted; the returned id is the decoded second segment.
        if (pathSegments.size() < 2 || !"tree".equals(pathSegments.get(0))) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        return pathSegments.get(1);
    }

    public static String getPathFromUri(Context context, Uri uri, boolean queryFallback) {
        if (uri != null) {
            try {
                // Only content Uris are mapped; any other scheme, or a thrown error, gives null.
                if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("content")) {
                    String volumePath;
                    try {
                        // A Uri without a tree segment makes getTreeDocumentId throw, which leads
                        // to the query fallback when it is allowed.
                        volumePath = getVolumePath((StorageManager) context.getSystemService("storage"), getVolumeIdFromUri(uri));
                    } catch (Throwable e) {
                        return queryFallback ? queryUriPath(context, uri) : null;
                    }
                    if (DbUtils2.isEmpty(volumePath)) {
                        return queryFallback ? queryUriPath(context, uri) : null;
                    }
                    String path = DbUtils2.stripEnd(volumePath, File.separator);
                    List<String> pathSegments = uri.getPathSegments();
                    int size = pathSegments.size();
                    int index = 4;
                    // A document Uri maps from its document id:
                    // tree/primary%3ADownload/document/primary%3ADownload%2Fa.txt gives the
                    // primary volume path + "/Download/a.txt". An id with nothing after the colon
                    // gives null.
                    if (size >= 4 && "document".equals(pathSegments.get(2))) {
                        String[] parts = pathSegments.get(3).split(":");
                        if (parts.length >= 2 && !DbUtils2.isEmpty(parts[1])) {
                            String relativePath = parts[1];
                            for (; index < pathSegments.size(); index++) {
                                relativePath = relativePath + File.separator + pathSegments.get(index);
                            }
                            String separator = File.separator;
                            return path + separator + DbUtils2.stripStart(relativePath, separator);
                        }
                        return null;
                    }
                    if (pathSegments.size() >= 2) {
                        // A tree-only Uri such as tree/primary%3ADownload maps to the volume path
                        // + "/Download"; "primary:" alone gives the volume path.
                        if ("tree".equals(pathSegments.get(0))) {
                            String[] parts = pathSegments.get(1).split(":");
                            if (parts.length > 1) {
                                String relativePath = "";
                                String[] names = parts[1].split("/");
                                for (String name : names) {
                                    relativePath = relativePath + File.separator + name;
                                }
                                String separator = File.separator;
                                path = path + separator + DbUtils2.stripStart(relativePath, separator);
                            }
                        }
                    }
                    return path;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getPathFromContentUri(Context context, Uri uri) {
        // Always allows the content query fallback when the volume mapping fails.
        return getPathFromUri(context, uri, true);
    }

    public static String getCanonicalPathSafe(File file) {
        // Never throws: the absolute path stands in when canonicalisation fails.
        try {
            return file.getCanonicalPath();
        } catch (Exception e) {
            return file.getAbsolutePath();
        }
    }

    public static String toStringOrNull(Object o) {
        return o == null ? null : o.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so the checked exception is thrown as it is, neither wrapped
        // nor declared; the RuntimeException return type lets callers write "throw sneakyThrow(e)"
        // to end a branch.
        throw (T) thrown;
    }

    public static final class SyncInputStream extends ParcelFileDescriptor.AutoCloseInputStream {
        public SyncInputStream(ParcelFileDescriptor fd) {
            // AutoCloseInputStream closes the ParcelFileDescriptor when the stream closes.
            super(fd);
        }

        @Override
        public void close() throws IOException {
            // The descriptor is synced before it closes, and any sync failure is ignored so that
            // close still runs.
            sync();
            super.close();
        }

        public final void sync() {
            try {
                getFD().sync();
            } catch (Throwable ignored) {

            }
        }
    }

    // The same operations under the names other classes call them by.

    public Uri getUri() {
        // Default form: cached nodes, no forced refresh.
        return getUri(false);
    }

    /** The whole file (readBytes). */
    public byte[] readData() {
        return readBytes();
    }

    /** The folder this names: itself when it is a folder, else the folder it is in. */
    public DownloadFile getDirectory() {
        // A path with no parent gives null.
        if (isDirectory()) return this;
        File parent = getParentFile();
        return parent == null ? null : new DownloadFile(parent);
    }

    public boolean mkdirs() {
        return ensureDir();
    }

    public String getPath() {
        return getAbsolutePath();
    }

    public boolean isFolder() {
        return isDirectory();
    }

    public List<DownloadFile> listFiles(FileFilter2 filter) {
        return listFilteredChildren(filter);
    }

    public Context getContext() {
        return DbUtils2.getAppContext();
    }

    /** A readable file that a viewer can be given. */
    public boolean isOpenable() {
        // Readability is checked with java.io only, so a file that can be read only through a
        // document node reports false.
        return isFile() && file.canRead();
    }

    /** A usable path: the file, or at least its folder, exists. */
    public boolean isValid() {
        if (TextUtils.isEmpty(file.getPath())) {
            return false;
        }
        // An existing parent is enough, checked with java.io only, so a new download target counts
        // as valid before it is created.
        return exists() || (getParentFile() != null && getParentFile().exists());
    }

    /** The path and, when known, the document Uri, as JSON. */
    public String toJson() {
        try {
            org.json.JSONObject json = new org.json.JSONObject();
            // The uri key is left out when no content Uri was given, and a JSONException gives
            // null.
            json.put("path", getAbsolutePath());
            if (uri != null) {
                json.put("uri", uri.toString());
            }
            return json.toString();
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** The file path a content or file Uri stands for. */
    public static String getFilePath(Context context, Uri uri) {
        // Delegates to StorageFile.getPathFromUri, not to this class's getPathFromUri.
        return StorageFile.getPathFromUri(context, uri);
    }
}
