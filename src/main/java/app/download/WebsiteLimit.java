package app.download;

public class WebsiteLimit {
}
