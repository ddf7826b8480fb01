package app.download;

public class UrlAppMappingRecord {
}
