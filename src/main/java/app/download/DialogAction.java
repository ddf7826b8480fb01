package app.download;

/**
 * A dialog button as some callers name it; the buttons themselves are the Sentiment values.
 */
public interface DialogAction {
    DialogAction POSITIVE = Sentiment.POSITIVE;
    DialogAction NEUTRAL = Sentiment.NEUTRAL;
    DialogAction NEGATIVE = Sentiment.NEGATIVE;
}
