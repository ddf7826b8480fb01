package app.download;

public class IndexedRecord {
}
