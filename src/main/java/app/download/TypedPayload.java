package app.download;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class TypedPayload {
    public final PayloadType type;
    public final byte[] data;
    /**
     * Neither constructor sets this, so getChunks returns null until a caller assigns it.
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
        // Encodes as UTF-8; a null string gives null data instead of throwing.
        return new TypedPayload(type, data != null ? data.getBytes("UTF-8") : null);
    }
}
