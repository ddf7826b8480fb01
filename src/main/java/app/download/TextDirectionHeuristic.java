package app.download;

/** Decides whether a range of text reads right to left. */
public interface TextDirectionHeuristic {
    boolean isRtl(CharSequence text, int start, int length);
}
