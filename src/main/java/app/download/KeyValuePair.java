/*
 * Holds an immutable pair of strings; getFirst and getSecond return the same fields as getKey and
 * getValue.
 */
package app.download;

public class KeyValuePair {
    public final String key;
    public final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public String getKey() {
        return this.key;
    }

    public String getFirst() {
        return key;
    }

    public String getSecond() {
        return value;
    }
}
