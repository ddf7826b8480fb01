package app.download;

import com.google.gson.Gson;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the backup file of the settings export (".1dmbak"): a zip with one JSON entry a section
 * (read back by ImportSettingsTask) plus raw entries such as shortcut icons.
 */
public class ZipWriter implements Closeable {
    private final ZipOutputStream zip;

    public ZipWriter(StorageFile file) throws IOException {
        zip = new ZipOutputStream(file.openOutputStream());
    }

    /** One entry holding value as JSON, written with the app's Gson. */
    public void writeJson(String name, Object value) throws IOException {
        writeJsonWithKey(DbUtils2.getGson(), name, value);
    }

    /** One entry holding value as JSON, written with the given Gson (one that knows the value's type). */
    public void writeJsonWithKey(Gson gson, String name, Object value) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        OutputStreamWriter out = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
        gson.toJson(value, out);
        out.flush();
        zip.closeEntry();
    }

    public void putEntry(ZipEntry entry) throws IOException {
        zip.putNextEntry(entry);
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        zip.write(buffer, offset, length);
    }

    public void closeEntry() throws IOException {
        zip.closeEntry();
    }

    public void flush() throws IOException {
        zip.flush();
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
