package app.download;

import com.aspsine.multithreaddownload.core.MenuStripItem;

/** A toolbar entry of the menu strip (the download counter, saved tabs), built in code rather than stored. */
public class DownloadEntry2 extends MenuStripItem {
}
