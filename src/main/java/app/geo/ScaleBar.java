/*
 * Holds a scale bar's caption and pixel length, plus fixed ascending step lists in meters, with
 * captions, for metric, nautical and imperial units.
 */
package app.geo;

public final class ScaleBar {
    public final String text;
    public final float length;

    /**
     * Sixteen steps from 5 m to 500 km; captions switch to kilometres from 100 m.
     */
    public static final ScaleLevel[] METRIC_STEPS = {
            new ScaleLevel(5, "5 m"),
            new ScaleLevel(10, "10 m"),
            new ScaleLevel(20, "20 m"),
            new ScaleLevel(50, "50 m"),
            new ScaleLevel(100, "0.1 km"),
            new ScaleLevel(200, "0.2 km"),
            new ScaleLevel(500, "0.5 km"),
            new ScaleLevel(1000, "1 km"),
            new ScaleLevel(2000, "2 km"),
            new ScaleLevel(5000, "5 km"),
            new ScaleLevel(10000, "10 km"),
            new ScaleLevel(20000, "20 km"),
            new ScaleLevel(50000, "50 km"),
            new ScaleLevel(100000, "100 km"),
            new ScaleLevel(200000, "200 km"),
            new ScaleLevel(500000, "500 km")
    };

    /**
     * From 185.2 m the steps are tenths and multiples of the 1,852 m nautical mile, so each
     * caption matches its meters.
     */
    public static final ScaleLevel[] NAUTICAL_STEPS = {
            new ScaleLevel(5, "5 m"),
            new ScaleLevel(10, "10 m"),
            new ScaleLevel(20, "20 m"),
            new ScaleLevel(50, "50 m"),
            new ScaleLevel(100, "100 m"),
            new ScaleLevel(185.2, "0.1 NM"),
            new ScaleLevel(370.4, "0.2 NM"),
            new ScaleLevel(926, "0.5 NM"),
            new ScaleLevel(1852, "1 NM"),
            new ScaleLevel(3704, "2 NM"),
            new ScaleLevel(9260, "5 NM"),
            new ScaleLevel(18520, "10 NM"),
            new ScaleLevel(37040, "20 NM"),
            new ScaleLevel(92600, "50 NM"),
            new ScaleLevel(185200, "100 NM"),
            new ScaleLevel(370400, "200 NM")
    };

    /**
     * Feet steps are feet times 0.3048 (20 ft = 6.096 m); from a quarter mile on, mile() converts
     * miles to meters.
     */
    public static final ScaleLevel[] IMPERIAL_STEPS = {
            new ScaleLevel(6.096, "20 ft"),
            new ScaleLevel(15.24, "50 ft"),
            new ScaleLevel(30.48, "100 ft"),
            new ScaleLevel(60.96, "200 ft"),
            new ScaleLevel(152.4, "500 ft"),
            mile(0.25, "0.25 mi"),
            mile(0.5, "0.5 mi"),
            mile(1, "1 mi"),
            mile(2, "2 mi"),
            mile(5, "5 mi"),
            mile(10, "10 mi"),
            mile(20, "20 mi"),
            mile(50, "50 mi"),
            mile(100, "100 mi"),
            mile(200, "200 mi")
    };

    public ScaleBar(String text, float length) {
        this.text = text;
        this.length = length;
    }

    /**
     * Miles times 1,609.344 m, so 0.25 gives 402.336 m.
     */
    public static ScaleLevel mile(double miles, String label) {
        return new ScaleLevel(miles * 1609.344, label);
    }
}
