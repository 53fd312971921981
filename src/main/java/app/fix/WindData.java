package app.fix;

/**
 * Неизменяемая группа ветра: кажущийся угол и скорость, истинный угол, направление и скорость,
 * у каждого значения своё время. NaN и 0, пока значение не известно.
 */
public final class WindData {
    public final double apparentAngle;
    public final double apparentSpeed;
    public final double trueAngle;
    public final double trueDirection;
    public final double trueSpeed;
    public final long apparentAngleTime;
    public final long apparentSpeedTime;
    public final long trueAngleTime;
    public final long trueDirectionTime;
    public final long trueSpeedTime;
    /** Newest of the five times. */
    public final long updateTime;

    public WindData(double apparentAngle, double apparentSpeed, double trueAngle,
                    double trueDirection, double trueSpeed,
                    long apparentAngleTime, long apparentSpeedTime, long trueAngleTime,
                    long trueDirectionTime, long trueSpeedTime, long updateTime) {
        this.apparentAngle = apparentAngle;
        this.apparentSpeed = apparentSpeed;
        this.trueAngle = trueAngle;
        this.trueDirection = trueDirection;
        this.trueSpeed = trueSpeed;
        this.apparentAngleTime = apparentAngleTime;
        this.apparentSpeedTime = apparentSpeedTime;
        this.trueAngleTime = trueAngleTime;
        this.trueDirectionTime = trueDirectionTime;
        this.trueSpeedTime = trueSpeedTime;
        this.updateTime = updateTime;
    }
}
