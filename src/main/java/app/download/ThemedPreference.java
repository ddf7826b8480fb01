package app.download;

/**
 * A dialog preference that themes itself and the dialog it opens.
 */
public interface ThemedPreference extends ThemeAware {
}
