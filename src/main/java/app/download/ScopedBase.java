package app.download;

/** Base class with no members of its own. */
public class ScopedBase {
}
