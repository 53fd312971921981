package app.chart;

/** Maps a palette index to an ARGB colour. */
public interface ColorMapper {
    int mapColor(int paletteIndex);
}
