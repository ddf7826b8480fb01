package app.download;

/**
 * Turns a name (a file name, a host) into what the caller looks it up as: the resolved file name
 * (ResolveNameTask) or a host's key (DownloadDao.getWhitelistedHosts).
 */
public interface NameResolver {
    <T> T resolve(String name);
}
