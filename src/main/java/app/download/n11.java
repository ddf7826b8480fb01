package app.download;

public class n11 {
}
