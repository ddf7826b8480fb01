package app.download;

public class DownloadItem2 {
}
