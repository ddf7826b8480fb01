package app.download;

public enum Sentiment {

    /**
     * Declaration order fixes ordinal() and compareTo(); reordering changes both.
     */
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
