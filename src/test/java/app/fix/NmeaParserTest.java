package app.fix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {
    private final NmeaParser parser = new NmeaParser();
    private long time = 1_700_000_000_000L;

    private boolean feed(String sentence) {
        time += 100L;
        return parser.parseSentence(sentence + "\r\n", time, time - 1_600_000_000_000L, false);
    }

    @Test
    public void sentencesBecomeFixHeadingWindAndDepth() {
        assertTrue(feed("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A"));
        assertTrue(feed("$GPGGA,123520,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*4D"));
        assertTrue(feed("$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48"));
        assertTrue(feed("$HEHDT,274.07,T*19"));
        assertTrue(feed("$WIMWV,214.8,R,12.4,N,A*1B"));
        assertTrue(feed("$WIMWV,030.0,T,10.0,M,A*14"));
        assertTrue(feed("$SDDBT,036.1,f,011.0,M,006.0,F*04"));
        // One flipped digit breaks the checksum: the sentence is refused and counted.
        assertFalse(feed("$HEHDT,275.07,T*19"));

        GpsState state = parser.snapshot();
        FixStatus fix = state.status;
        assertTrue(fix.active);
        assertEquals(48.1173, fix.source.lat, 1e-4);
        assertEquals(11.5167, fix.source.lng, 1e-4);
        assertEquals(8, fix.satellitesUsed);
        assertEquals(0.9, fix.hdop, 1e-9);
        assertEquals(545.4, fix.altitude, 1e-9);
        // VTG came after RMC, so its course and speed are the ones held.
        assertEquals(54.7, fix.course, 1e-9);
        assertEquals(5.5, fix.speed, 1e-9);
        assertEquals(274.07, state.coordinates.trueHeading, 1e-9);
        assertEquals(214.8, state.wind.apparentAngle, 1e-9);
        assertEquals(12.4, state.wind.apparentSpeed, 1e-9);
        assertEquals(30.0, state.wind.trueAngle, 1e-9);
        assertEquals(10.0 / 0.514444, state.wind.trueSpeed, 1e-6);
        assertEquals(11.0, state.measurement.value1, 1e-9);
        assertEquals(7L, state.updateCount);
        assertEquals(1L, state.errorCount);
    }

    @Test
    public void olderAndInvalidValuesLeaveTheHeldOnes() {
        assertTrue(feed("$HEHDT,274.07,T*19"));
        // Same sentence stamped earlier than the held heading: accepted, but the value stays.
        assertTrue(parser.parseSentence("$HEHDT,010.0,T", time - 50L, 0L, false));
        assertEquals(274.07, parser.snapshot().coordinates.trueHeading, 1e-9);
        // A void RMC keeps the last position but marks it inactive; a short one is refused.
        assertTrue(feed("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A"));
        assertTrue(feed("$GPRMC,123521,V,4900.000,N,01200.000,E,,,230394,,"));
        assertFalse(feed("$GPRMC,123521,A,4900.000,N"));
        FixStatus fix = parser.snapshot().status;
        assertFalse(fix.active);
        assertEquals(48.1173, fix.source.lat, 1e-4);
        // DPT with a positive offset gives a derived surface depth that a later DBT drops.
        assertTrue(feed("$SDDPT,011.0,0.5*52"));
        assertEquals(11.5, parser.snapshot().measurement.value2, 1e-9);
        assertTrue(feed("$SDDBT,036.1,f,011.0,M,006.0,F*04"));
        assertTrue(Double.isNaN(parser.snapshot().measurement.value2));
    }

    @Test
    public void xdrTemperatureIsAirTemperatureAndATachometerIsNot() {
        assertTrue(feed("$WIXDR,C,19.5,C,AIRTEMP"));
        assertEquals(19.5, parser.snapshot().lastMeasurement.value4, 1e-9);
        assertTrue(feed("$IIXDR,T,50,R,ENGINE#0"));
        assertEquals(19.5, parser.snapshot().lastMeasurement.value4, 1e-9);
    }
}
