package app.download;

/**
 * A dialog button as some callers name it; the buttons themselves are the Sentiment values.
 */
public interface DialogButton {
    DialogButton POSITIVE = Sentiment.POSITIVE;
    DialogButton NEUTRAL = Sentiment.NEUTRAL;
    DialogButton NEGATIVE = Sentiment.NEGATIVE;
}
