/*
 * Supplies each snapshot's MMSI as the int key that VesselRegistry.publishSnapshot sorts by.
 */
package app.ais;

import java.util.function.ToIntFunction;

/** MMSI extraction. */
public final class MmsiExtractor implements ToIntFunction<VesselSnapshot> {
    @Override
    public int applyAsInt(VesselSnapshot snapshot) {
        return snapshot.mmsi;
    }
}
