package app.download;

/** The JSON helper the server-settings loaders of DbUtils2 are handed. */
public class HolderBox extends JsonHelper {
}
