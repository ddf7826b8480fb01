package app.download;

import java.util.HashSet;

/** Adds strings of its own to a set, according to its mode. */
public abstract class StringSetSource {
    public static final int DEFAULT_MODE = 0;

    public abstract void collect(HashSet<String> ids);
}
