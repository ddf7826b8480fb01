package app.download;

/** API 28: as API 26. */
public class Api28FontBuilder extends Api26FontBuilder {
}
