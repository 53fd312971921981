package app.fix;

/**
 * Неизменяемая группа курса: истинный и магнитный курс и скорость поворота с их временами.
 * headingTime is the newest of the true and magnetic heading times.
 */
public final class FixCoordinates {
    public final double trueHeading;
    public final double magneticHeading;
    public final double rateOfTurn;
    public final long trueHeadingTime;
    public final long magneticHeadingTime;
    public final long rateOfTurnTime;
    public final long headingTime;

    public FixCoordinates(double trueHeading, double magneticHeading, double rateOfTurn,
                          long trueHeadingTime, long magneticHeadingTime, long rateOfTurnTime,
                          long headingTime) {
        this.trueHeading = trueHeading;
        this.magneticHeading = magneticHeading;
        this.rateOfTurn = rateOfTurn;
        this.trueHeadingTime = trueHeadingTime;
        this.magneticHeadingTime = magneticHeadingTime;
        this.rateOfTurnTime = rateOfTurnTime;
        this.headingTime = headingTime;
    }
}
