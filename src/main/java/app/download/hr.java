package app.download;

/**
 * A dialog button under its obfuscated name; the buttons themselves are the Sentiment values.
 */
public interface hr {
    hr POSITIVE = Sentiment.POSITIVE;
    hr NEUTRAL = Sentiment.NEUTRAL;
    hr NEGATIVE = Sentiment.NEGATIVE;
}
