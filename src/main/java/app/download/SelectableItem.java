package app.download;

public class SelectableItem {
}
