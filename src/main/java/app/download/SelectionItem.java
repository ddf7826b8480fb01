package app.download;

public class SelectionItem {
}
