package app.download;

public interface DataSource {
    void write(ByteStream stream);

    int[][] getMatrix();

    boolean isReady();

    int getCount();
}
