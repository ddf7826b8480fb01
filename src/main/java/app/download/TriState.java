package app.download;

/** A yes/no answer that can also be not known yet (for example whether a server supports resume). */
public enum TriState {
    YES,
    NO,
    UNKNOWN
}
