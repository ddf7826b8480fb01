package app.download;

public enum Sentiment implements DialogAction, DialogButton {

    /**
     * Declaration order fixes ordinal() and compareTo(); reordering changes both.
     */
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
