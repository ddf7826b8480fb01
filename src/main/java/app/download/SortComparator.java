package app.download;

import acr.browser.lightning.utils.RemoteFile;

import java.util.Comparator;

/**
 * Orders the grabber's links by size, name (ignoring case), the order they were found in, or file
 * type; ties keep the order they were found in.
 */
public class SortComparator implements Comparator<RemoteFile> {
    private final SortOrder order;

    public SortComparator(SortOrder order) {
        this.order = order;
    }

    @Override
    public int compare(RemoteFile a, RemoteFile b) {
        int result;
        switch (order) {
            case SIZE_ASC:
                result = Long.compare(a.getLengthOrApproxLength(), b.getLengthOrApproxLength());
                break;
            case SIZE_DESC:
                result = Long.compare(b.getLengthOrApproxLength(), a.getLengthOrApproxLength());
                break;
            case NAME_ASC:
                result = name(a).compareToIgnoreCase(name(b));
                break;
            case NAME_DESC:
                result = name(b).compareToIgnoreCase(name(a));
                break;
            case DETECTED_DESC:
                return Integer.compare(b.getOrder(), a.getOrder());
            case FILE_TYPE:
                result = Integer.compare(a.getTypeForSorting(), b.getTypeForSorting());
                break;
            default:
                result = 0;
        }
        return result != 0 ? result : Integer.compare(a.getOrder(), b.getOrder());
    }

    static String name(RemoteFile file) {
        String name = file.getFileName();
        return name == null ? "" : name;
    }
}
