package app.track;

/** Latest heading and related readings with their timestamps. */
public final class HeadingState {
  public boolean hasSpeed;
  public float speed;
  public long speedTime;
  public boolean hasHeading;
  public float heading;
  public long headingTime;
  public boolean hasPressure;
  public float pressure;
  public long pressureTime;
  public float altitude;
  public long altitudeTime;
  public boolean hasPosition;
  public boolean hasAccuracy;
  public double latitude;
  public double longitude;
  public float accuracy;
  public long positionTime;

  /** Returns true when the heading sample is present and recent. */
  public final boolean isHeadingFresh(long now) {
    // Rejects timestamps later than now; 15000000000L is 15 s if times are nanoseconds.
    return hasHeading
        && now >= headingTime
        && now - headingTime <= 15000000000L;
  }

  /** Normalises an angle to the range 0..360 degrees. */
  public static float normalizeDegrees(float degrees) {
    // % keeps the sign of its input, so -90 becomes -90 here and 270 after the shift.
    float value = degrees % 360f;
    return value < 0f ? value + 360f : value;
  }

  /** Returns the smallest signed angular difference between two headings. */
  public static float angleDifference(float from, float to) {
    // From 350 to 10 the raw difference is -340, which wraps to +20.
    float delta = normalizeDegrees(to) - normalizeDegrees(from);
    if (delta > 180f) return delta - 360f;
    if (delta < -180f) return delta + 360f;
    return delta;
  }

  /** Returns true when a float value is finite. */
  public static boolean isFinite(float value) {
    return !Float.isNaN(value) && !Float.isInfinite(value);
  }

}
