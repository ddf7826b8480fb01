package app.download;

import acr.browser.lightning.utils.RemoteFile;

import java.util.Comparator;

/**
 * The grabber's default order: by file type (media first, as getTypeForSorting ranks them), the
 * larger file first within a type, then the order the links were found in.
 */
public class DefaultSortComparator implements Comparator<RemoteFile> {

    @Override
    public int compare(RemoteFile a, RemoteFile b) {
        int result = Integer.compare(a.getTypeForSorting(), b.getTypeForSorting());
        if (result == 0) {
            result = Long.compare(b.getLengthOrApproxLength(), a.getLengthOrApproxLength());
        }
        return result != 0 ? result : Integer.compare(a.getOrder(), b.getOrder());
    }
}
