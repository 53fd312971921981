package app.chart;

/** Maps the one-byte pixel values of icon bitmaps to ARGB colours. */
public interface IconPalette {
    int mapIndex(int value);

    String label();
}
