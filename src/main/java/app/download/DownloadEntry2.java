package app.download;

public class DownloadEntry2 {
}
