package app.download;

public class DownloadEntry3 {
}
