package app.download;

public class ManualFilter {
}
