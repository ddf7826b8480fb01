/*
 * Pairs a PayloadType with a byte array, built either from raw bytes or from text. The text
 * factories differ only in their charset. ofText always encodes as UTF-8, while fromString uses
 * the type's charset and falls back to UTF-8. create simply delegates to fromString. A null string
 * yields null data on both text paths.
 */
package app.download;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class TypedPayload {
    public final PayloadType type;
    public final byte[] data;
    /**
     * Public and not final; no constructor sets it, so it starts as null.
     */
    public List<byte[]> chunks;

    public TypedPayload(PayloadType type, byte[] data) {
        this.type = type;
        this.data = data;
    }


    public PayloadType getType() {
        return this.type;
    }

    public byte[] getData() {
        return this.data;
    }

    public List<byte[]> getChunks() {
        return this.chunks;
    }


    public static TypedPayload of(PayloadType type, byte[] data) {
        return new TypedPayload(type, data);
    }

    public static TypedPayload ofText(PayloadType type, String data) throws UnsupportedEncodingException {
        // The charset-name overload of getBytes declares UnsupportedEncodingException, which this
        // method passes on.
        return new TypedPayload(type, data != null ? data.getBytes("UTF-8") : null);
    }

    public static TypedPayload fromBytes(PayloadType type, byte[] data) {
        return new TypedPayload(type, data);
    }

    /** Text in the type's charset (UTF-8 when it names none). */
    public static TypedPayload fromString(PayloadType type, String data) {
        // A null type also falls back to UTF-8 rather than calling charset.
        java.nio.charset.Charset cs = type == null ? java.nio.charset.StandardCharsets.UTF_8 : type.charset(java.nio.charset.StandardCharsets.UTF_8);
        return new TypedPayload(type, data == null ? null : data.getBytes(cs));
    }

    public static TypedPayload create(PayloadType type, String data) {
        return fromString(type, data);
    }
}
