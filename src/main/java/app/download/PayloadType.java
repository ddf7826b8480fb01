package app.download;

import java.nio.charset.Charset;
import java.util.Locale;

/** A content type of a request body: "type/subtype" with an optional charset parameter. */
public class PayloadType {
    private final String value;
    private final String type;
    private final String subtype;
    private final String charset;

    private PayloadType(String value, String type, String subtype, String charset) {
        this.value = value;
        this.type = type;
        this.subtype = subtype;
        this.charset = charset;
    }

    /** Parses "type/subtype; charset=x"; null when the text is not a content type. */
    public static PayloadType parse(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(";");
        String main = parts[0].trim();
        int slash = main.indexOf('/');
        if (slash <= 0 || slash == main.length() - 1) {
            return null;
        }
        String charset = null;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                charset = p.substring(8).replace("\"", "").trim();
            }
        }
        return new PayloadType(value.trim(), main.substring(0, slash).toLowerCase(Locale.ROOT),
                main.substring(slash + 1).toLowerCase(Locale.ROOT), charset);
    }

    public String type() {
        return type;
    }

    public String subtype() {
        return subtype;
    }

    public Charset charset(Charset defaultValue) {
        try {
            return charset == null ? defaultValue : Charset.forName(charset);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
