package app.download;

public class SavedPage {
}
