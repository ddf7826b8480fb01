package app.download;

public class TagLength {
}
