package app.download;

public class LinkInfo {
}
