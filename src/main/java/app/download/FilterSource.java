package app.download;

public class FilterSource {
}
