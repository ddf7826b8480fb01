/*
 * Each constant is one distinct bit, from 1 up to 64, so flags combine with OR and are tested with
 * AND on getValue().
 */
package app.download;

/**
 * The bits of a cosmetic rule's flags.
 */
public enum RuleFlag {
    unhide(1),
    scriptInject(1 << 1),
    isUnicode(1 << 2),
    isClassSelector(1 << 3),
    isIdSelector(1 << 4),
    isHrefSelector(1 << 5),
    htmlFiltering(1 << 6);

    private final int value;

    RuleFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
