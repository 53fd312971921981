package app.fix;

/**
 * Неизменяемая группа из семи измерений с их временами. NmeaParser fills one group with water
 * values (depth below transducer, surface and keel, water temperature, speed through water, total
 * and trip distance) and one with sensor values (rudder, engine rpm, pressure, air temperature,
 * humidity, voltage, current). updateTime is the newest time of the group.
 */
public final class MeasurementData {
    public final double value1;
    public final double value2;
    public final double value3;
    public final double value4;
    public final double value5;
    public final double value6;
    public final double value7;
    public final long time1;
    public final long time2;
    public final long time3;
    public final long time4;
    public final long time5;
    public final long time6;
    public final long time7;
    public final long updateTime;

    public MeasurementData(double value1, double value2, double value3, double value4,
                           double value5, double value6, double value7,
                           long time1, long time2, long time3, long time4,
                           long time5, long time6, long time7, long updateTime) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.value6 = value6;
        this.value7 = value7;
        this.time1 = time1;
        this.time2 = time2;
        this.time3 = time3;
        this.time4 = time4;
        this.time5 = time5;
        this.time6 = time6;
        this.time7 = time7;
        this.updateTime = updateTime;
    }
}
