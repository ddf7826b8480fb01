package app.download;

/** Where text and items sit along a line: at its start, its centre or its end. */
public enum TextDirection {
    START, CENTER, END
}
