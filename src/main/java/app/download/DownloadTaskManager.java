/*
 * Keeps one process-wide registry of running downloads, keyed by tag, and passes record queries
 * through to DownloadDatabase. Each start method checks the tag with checkTaskNotRunning and wraps
 * the caller's listener in a DownloadEventDispatcher. It then registers a new DownloadTask4 under
 * the tag before starting it, passing this manager as the task's DownloadListener2, whose
 * onTaskFinished removes the tag. The plain delegating methods read the database field directly,
 * so initDatabase or getDatabase must have run first. The wrappers further down go through
 * getDatabase.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTaskManager implements DownloadControl.DownloadListener2 {
  /**
   * Created lazily by getInstance and shared by all callers.
   */
  public static DownloadTaskManager instance;
  /**
   * Tag to controller. Entries are added only by the three start methods, and removed by cancel,
   * pause, remove, onTaskFinished and stale checks in isDownloading.
   */
  public final ConcurrentHashMap<String, DownloadControl> tasks;
  /**
   * Null until initDatabase or getDatabase assigns it.
   */
  public DownloadDatabase database;

  public DownloadTaskManager() {
    tasks = new ConcurrentHashMap<>();
  }

  public static DownloadTaskManager getInstance() {
    // Double-checked: the unlocked test skips the lock once the instance exists, and the locked
    // test stops two threads that both saw null from creating two managers.
    if (DownloadTaskManager.instance == null) synchronized (DownloadTaskManager.class) {
      if (DownloadTaskManager.instance == null) {
        DownloadTaskManager.instance = new DownloadTaskManager();
      }
    }
    return DownloadTaskManager.instance;
  }

  /**
   * Returns -1 when no controller is registered under the tag or when its getFileSize throws.
   * Otherwise it returns the controller's value.
   */
  public long getFileSize(final String s) {
    long l = -1;
    long l2;
    try {
      final DownloadControl downloadControl = tasks.get(s);
      l2 = l;
      if(downloadControl == null) return l2;
      l2 = downloadControl.getFileSize();
    } catch (Throwable e) {
      l2 = -1;
    }
    return l2;
  }

  public List<DownloadInfo> getDownloadInfos(final Context context, final ArrayList<String> list) {
    return database.getDownloadInfos(context, list);
  }

  public List<DownloadInfo> loadDownloadInfos(final Context context) {
    return database.loadDownloadInfos(context);
  }

  /**
   * Has a side effect: a registered controller that is not running is destroyed and unregistered,
   * so the next call, and a later start under the same tag, sees no entry. If anything throws, it
   * falls back to whether the key is present.
   */
  public boolean isDownloading(final String s) {
    try {
      if (tasks.containsKey(s)) {
        DownloadControl downloadControl = tasks.get(s);
        if (downloadControl != null && downloadControl.isRunning()) {
          return true;
        } else {
          if(downloadControl != null) {
            downloadControl.destroy();
          }
          tasks.remove(s);
          return false;
        }
      } else {
        return false;
      }
    }catch (Throwable e){
      return tasks.containsKey(s);
    }
  }

  public List<DownloadInfo> getDownloadInfosByTags(final List<String> list) {
    return database.getDownloadInfosByTags(list);
  }

  public List<DownloadInfo> getDownloadInfosByIds(int[] ids, boolean flag) {
    return database.getDownloadInfosByIds(ids, flag);
  }

  public Set<Integer> getTaskIds(String url, String floderPath) {
    return database.getTaskIds(url, floderPath);
  }

  public DownloadInfo getDownloadInfo(final String s) {
    return database.getDownloadInfo(s);
  }

  public List<DownloadInfo> getDownloadInfosByState(final boolean flag) {
    return database.getDownloadInfosByState(flag);
  }

  public void removeDownloadInfo(final String s) {
    database.removeDownloadInfo(s);
  }

  public void removeDownloadInfos(final List<String> list) {
    database.removeDownloadInfos(list);
  }

  /**
   * A running task under the same tag makes this a no-op. A registered but stopped one makes
   * checkTaskNotRunning throw IllegalStateException. The entry is put in the map before
   * startFresh, so the tag is already registered while the task starts.
   */
  public void startTask(final Context context, final DownloadConfig taskConfig, final String tag, final DownloadEventListener eventDispatcher) {
    if (checkTaskNotRunning(tag, false)) {
      final DownloadEventDispatcher downloadEventDispatcher = new DownloadEventDispatcher(eventDispatcher);
      final DownloadTask4 downloadTask4;
      tasks.put(tag, downloadTask4 = new DownloadTask4(context, taskConfig, downloadEventDispatcher, database, tag, this));
      downloadTask4.startFresh();
    }
  }

  public List<TagLength> getDownloadItems(final String s) {
    return database.getDownloadItems(s);
  }

  public TreeMap<String, TagLength> getDownloadItemMap (String url, String saveFloderPath) {
    return database.getDownloadItemMap(url, saveFloderPath);
  }

  /**
   * b true turns a registered but stopped task into a silent no-op instead of an exception. The
   * task is begun with start rather than startFresh.
   */
  public void startTask(final Context context, final DownloadConfig taskConfig, final String tag, final DownloadEventListener eventDispatcher, final boolean b) {
    if (checkTaskNotRunning(tag, b)) {
      final DownloadEventDispatcher eventDispatcher2 = new DownloadEventDispatcher(eventDispatcher);
      final DownloadControl downloadControl;
      tasks.put(tag, downloadControl = new DownloadTask4(context, taskConfig, eventDispatcher2, database, tag, this));
      downloadControl.start();
    }
  }

  public DownloadDatabase getDatabase () {
    if (database == null) {
      database = DownloadDatabase.getInstance(DbUtils2.getAppContext());
    }
    return database;
  }

  /**
   * Returns true only when a controller was found and given cancel(b). The key is removed either
   * way.
   */
  public boolean cancelTask(final String tag, final boolean b) {
    boolean b2 = false;
    if (tasks.containsKey(tag)) {
      final DownloadControl downloadControl = tasks.get(tag);
      if (downloadControl != null) {
        b2 = true;
        downloadControl.cancel(b);
      }
      tasks.remove(tag);
    }
    return b2;
  }

  /** Cancels (interrupting it) the task running under tag; false when none runs. */
  public boolean cancelTask(final String tag) {
    return cancelTask(tag, true);
  }

  /** Cancels the task of the download with this id (the callers hold the download's id). */
  public boolean cancelTask(final int id) {
    // Scans every entry and checks only DownloadTask4 values with a record. It cancels just the
    // first match and returns false when none matches.
    for (java.util.Map.Entry<String, DownloadControl> e : tasks.entrySet()) {
      if (e.getValue() instanceof DownloadTask4 && ((DownloadTask4) e.getValue()).downloadInfo != null
              && ((DownloadTask4) e.getValue()).downloadInfo.getId() == id) {
        return cancelTask(e.getKey(), true);
      }
    }
    return false;
  }

  @Override
  public void onTaskFinished(final String s, final DownloadControl downloadControl) {
    tasks.remove(s);
  }

  /**
   * Returns true when the tag has no entry. Returns false when its controller is running, or when
   * b is true. Otherwise it throws. ConcurrentHashMap holds no null values, so get returns null
   * here only if the entry was removed after containsKey, which counts as not running. Example: a
   * paused task still registered with b false throws.
   */
  public final boolean checkTaskNotRunning(final String s, final boolean b) {
    if (tasks.containsKey(s)) {
      DownloadControl downloadControl = tasks.get(s);
      if (downloadControl != null) {
        if (downloadControl.isRunning() || b) {
          DebugLog.log("Task has been started!");
          return false;
        }
        throw new IllegalStateException("Downloader instance with same tag has not been destroyed!");
      }
    }
    return true;
  }

  public boolean hasDownloadInfo (final String hash) {
    return database.hasDownloadInfo(hash);
  }

  public void stopAll() {
    // Iterators of a ConcurrentHashMap view do not throw when finishing tasks remove entries
    // during the loop. None of the three bulk calls removes entries itself.
    for (final DownloadControl value : tasks.values()) {
      value.stop();
    }
  }

  public void cancelAll() {
    // Calls abort on each controller, not cancel, and leaves the entries in the map.
    final Iterator<DownloadControl> iterator = tasks.values().iterator();
    while (iterator.hasNext()) iterator.next().abort();
  }

  public void resumeAll() {
    final Iterator<DownloadControl> iterator = tasks.values().iterator();
    while (iterator.hasNext()) iterator.next().resume();
  }

  public void setPriority(final List<String> list, final int n) {
    database.setPriority(list, n);
  }

  public void setPriority(final String s, final int n) {
    database.setPriority(s, n);
  }

  /**
   * Returns true only if the controller was running and got pause. The tag is unregistered even
   * when it was not running.
   */
  public boolean pauseTask(final String s) {
    boolean b = false;
    if (tasks.containsKey(s)) {
      final DownloadControl downloadControl = tasks.get(s);
      if (downloadControl != null && downloadControl.isRunning()) {
        b = true;
        downloadControl.pause();
      }
      tasks.remove(s);
    }
    return b;
  }

  public void removeTask(String tag) {
      try {
          // ConcurrentHashMap.remove throws NullPointerException for a null key. The catch turns
          // that into a no-op.
          tasks.remove(tag);
      } catch (Exception e) {

      }

  }

  /** Unregisters the task of the download with this id (the callers hold the download's id). */
  public void removeTask(int id) {
      // Unlike cancelTask(int), this drops every matching entry and does not stop the tasks.
      // Removing during the entrySet loop is allowed on this map.
      for (java.util.Map.Entry<String, DownloadControl> e : tasks.entrySet()) {
          if (e.getValue() instanceof DownloadTask4 && ((DownloadTask4) e.getValue()).downloadInfo != null
                  && ((DownloadTask4) e.getValue()).downloadInfo.getId() == id) {
              tasks.remove(e.getKey());
          }
      }
  }

  public void initDatabase(Context context) {
    database = DownloadDatabase.getInstance(context);
  }

  public void startTaskWithOptions(final Context context, final DownloadConfig taskConfig, final boolean newMission, final boolean b, final String s, final DownloadEventListener eventDispatcher) {
    if (checkTaskNotRunning(s, false)) {
      final DownloadEventDispatcher eventDispatcher2 = new DownloadEventDispatcher(eventDispatcher);
      final DownloadControl downloadControl;
      tasks.put(s, downloadControl = new DownloadTask4(context, taskConfig, eventDispatcher2, database, s, this));
      ((DownloadTask4)downloadControl).startWithOptions(taskConfig.getInfo().isAlternateMode(true) ? taskConfig.getInfo().getAlternateValue() : taskConfig.getInfo().getDefaultValue() , newMission, b);
    }
  }

  // The same manager and database under the names the screens use.

  public static DownloadTaskManager get() {
    return getInstance();
  }

  public static DownloadTaskManager instance() {
    return getInstance();
  }

  public static DownloadTaskManager getComponent() {
    return getInstance();
  }

  public static AppComponent getAppComponent() {
    return AppComponent.get();
  }

  /**
   * One helper per manager. It always copies through the application context from DbUtils2.
   */
  private final ClipboardHelper clipboardHelper = new ClipboardHelper();

  /** Copies the screens' texts (links, suggestions) to the clipboard. */
  public ClipboardHelper getClipboardHelper() {
    return clipboardHelper;
  }

  public static class ClipboardHelper {
    public void copyText(String text) {
      DbUtils2.copyToClipboard(DbUtils2.getAppContext(), text);
    }
  }

  /** The per-site settings and the other stored settings: the download database. */
  public DownloadDatabase getSettings() {
    return getDatabase();
  }

  /** CRCs of the names of the other downloads in the folder (the one with this tag left out). */
  public java.util.Set<Integer> getFileNameCrcs(String folder, String tag) {
    java.util.Set<Integer> crcs = new java.util.HashSet<>();
    for (DownloadInfo info : getDatabase().getAllDownloads()) {
      if (folder != null && folder.equals(info.getFolder()) && (tag == null || !tag.equals(info.getTag()))) {
        crcs.add(DbUtils2.getNameCrc(info.getFileName()));
      }
    }
    return crcs;
  }

  public DownloadDatabase getStore() { return getDatabase(); }
  public DownloadDatabase getDao() { return getDatabase(); }
  public DownloadDatabase getRepository() { return getDatabase(); }
  public DownloadDatabase getDownloadDatabase() { return getDatabase(); }
  public DownloadDatabase getDownloadDao() { return getDatabase(); }
  public DownloadDatabase getManager() { return getDatabase(); }
  public DownloadDatabase getDownloadRecord() { return getDatabase(); }
  public DownloadDatabase getService() { return getDatabase(); }
  public DownloadDatabase getTasks() { return getDatabase(); }
  public DownloadDatabase getTaskManager() { return getDatabase(); }
  public DownloadDatabase getRecordDao() { return getDatabase(); }
  public DownloadDatabase getHostsDao() { return getDatabase(); }
  public DownloadDatabase getQueue() { return getDatabase(); }
  public DownloadDatabase getLimitStore() { return getDatabase(); }

  /** Downloads that are finished (true) or not (false). */
  public List<DownloadInfo> getDownloads(boolean finished) {
    return getDatabase().getDownloadInfosByState(finished);
  }

  /**
   * Takes tags and looks the records up with getDownloadInfosByTags.
   */
  public List<DownloadInfo> getInfosByIds(List<String> tags) {
    return getDatabase().getDownloadInfosByTags(tags);
  }

  /** Whether a download of this URL exists. */
  public boolean hasUrl(String url) {
    for (DownloadInfo info : getDatabase().getAllDownloads()) {
      if (url != null && url.equals(info.getUrl())) {
        return true;
      }
    }
    return false;
  }

  public boolean containsUrl(String url) {
    return hasUrl(url);
  }

  public boolean isDuplicate(String url) {
    return hasUrl(url);
  }

  public boolean containsDownload(String tag) {
    return getDatabase().getDownloadInfo(tag) != null;
  }

  /** Whether a download of this link is running. */
  public boolean isDownloadActive(String url) {
    for (DownloadInfo info : getDatabase().getAllDownloads()) {
      if (url != null && url.equals(info.getUrl()) && isDownloading(info.getTag())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Passes false to cancelTask, unlike the one-argument cancelTask, which passes true.
   */
  public boolean cancel(String tag) {
    return cancelTask(tag, false);
  }

  /** Stops the download and removes its row. */
  public void deleteDownload(String tag) {
    cancelTask(tag, false);
    getDatabase().delete(tag);
  }

  public void delete(String tag) {
    deleteDownload(tag);
  }

  /** Stops and removes the download with this id. */
  public void removeDownload(int id) {
    // Every record returned for the id is deleted by its tag. A null result does nothing.
    List<DownloadInfo> infos = getDatabase().getDownloadInfosByIds(new int[]{id}, true);
    if (infos != null) {
      for (DownloadInfo info : infos) {
        deleteDownload(info.getTag());
      }
    }
  }

  public void remove(int id) {
    removeDownload(id);
  }

  /** Puts the download in (1) or out of (0) the scheduled queue. */
  public void setScheduled(String tag, int scheduled) {
    DownloadInfo info = getDatabase().getDownloadInfo(tag);
    if (info != null) {
      info.setScheduled(scheduled == 1);
      getDatabase().update(info);
    }
  }
}
