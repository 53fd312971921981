package license;

/**
 * Verified state of the offline subscription clock: the last trusted wall and server times with
 * the elapsed reading and boot epoch they were taken at, and the floor set by a signed server time.
 */
public final class ClockState {
    public final long wallTime;
    public final long serverTime;
    public final long elapsedTime;
    public final int bootCount;
    public final long elapsedOffset;
    public final long floorWall;
    public final long floorElapsed;
    public final int floorBoot;
    public final long floorOffset;

    public ClockState(long wallTime, long serverTime, long elapsedTime, int bootCount, long elapsedOffset,
            long floorWall, long floorElapsed, int floorBoot, long floorOffset) {
        this.wallTime = wallTime;
        this.serverTime = serverTime;
        this.elapsedTime = elapsedTime;
        this.bootCount = bootCount;
        this.elapsedOffset = elapsedOffset;
        this.floorWall = floorWall;
        this.floorElapsed = floorElapsed;
        this.floorBoot = floorBoot;
        this.floorOffset = floorOffset;
    }
}
