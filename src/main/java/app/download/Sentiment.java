/*
 * Three constants, POSITIVE, NEUTRAL and NEGATIVE, typed as DialogAction, DialogButton and hr.
 */
package app.download;

public enum Sentiment implements DialogAction, DialogButton, hr {

    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
