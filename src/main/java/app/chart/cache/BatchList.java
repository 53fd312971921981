/*
 * Builds a mutable list of batches held in the public batches field. The no-argument constructor
 * starts it empty and addBatch appends a fresh NmeaParser, while the four-array constructor
 * pre-fills it with empty ArrayLists.
 */
package app.chart.cache;

import app.route.NmeaParser;

import java.util.ArrayList;

public final class BatchList {

    public final ArrayList batches;

    public BatchList() {
        this.batches = new ArrayList();
    }

    public static void sample() {
        // All four arrays are empty, so count is 0 and the list starts with no entries.
        BatchList list = new BatchList(new int[0], new int[0], new int[0], new int[0]);
    }

    public void addBatch() {
        this.batches.add(new NmeaParser());
    }

    public BatchList(int[] first, int[] second, int[] third, int[] fourth) {
        // count is the shortest of the four lengths, so lengths 3, 5, 4 and 6 give three empty
        // inner lists; a null array throws NullPointerException.
        int count = Math.min(Math.min(first.length, second.length), Math.min(third.length, fourth.length));
        int[] scratch0 = new int[count];
        int[] scratch1 = new int[count];
        int[] scratch2 = new int[count];
        int[] scratch3 = new int[count];
        int[] scratch4 = new int[count];
        int[] scratch5 = new int[count];
        int[] scratch6 = new int[count];
        this.batches = new ArrayList(count);
        for (int i2 = 0; i2 < count; i2++) {
            this.batches.add(new ArrayList());
        }
    }
}
