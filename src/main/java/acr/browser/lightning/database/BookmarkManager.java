package acr.browser.lightning.database;

public class BookmarkManager {
}
