/*
 * Turns NMEA 0183 text sentences into per-metric values, each with its own arrival timestamp, and
 * packs them into immutable GpsState snapshots. parseSentence checks framing and checksum through
 * parsePrimarySentence, switches on the three-letter sentence type, and reads fields through
 * shared helpers that turn blank or malformed text into NaN, -1 or an empty string. A stored value
 * is replaced only when the value passes its range check and the new arrival time is not older
 * than that value's own timestamp, after which the group timestamps are recomputed. After each
 * accepted sentence a new snapshot is published if 250 ms of arrival time have passed, and
 * snapshot() rebuilds one on demand when the counters have moved since the last build. A wall
 * clock that runs backwards while the elapsed clock advances clears all state through reset().
 */
package app.fix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.geo.LatLng;
import app.util.Tuple;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Reduces NMEA 0183 sentences into an immutable {@link GpsState} snapshot.
 *
 * <p>Impossible values and sentences older than the stored value are ignored;
 * every metric keeps its last valid value together with its own timestamp.</p>
 */
public final class NmeaParser {
    /**
     * Longest trimmed sentence parsePrimarySentence accepts; anything longer is rejected before
     * any checksum work is done.
     */
    private static final int MAX_SENTENCE_LENGTH = 512;
    /**
     * Upper bound for distances, trip logs and cross-track magnitudes; a larger value is dropped
     * and the stored one is kept.
     */
    private static final double MAX_LINEAR_VALUE = 1_000_000_000.0d;
    /**
     * Deepest accepted depth in metres, applied by isValidDepth both to metre fields and to values
     * converted from feet or fathoms.
     */
    private static final double MAX_DEPTH_METERS = 12_000.0d;
    /**
     * Satellite counts above this from GGA, GNS or GSV are ignored rather than clamped.
     */
    private static final int MAX_SAT_COUNT = 256;
    /**
     * Divisor that turns metres per second into knots in parseSpeedWithUnit: 5 m/s divided by
     * 0.514444 gives about 9.72 knots.
     */
    private static final double METERS_PER_KNOT = 0.514444d;
    /**
     * Used by parseDepth when only the feet field is usable: 10 ft becomes 3.048 m.
     */
    private static final double METERS_PER_FOOT = 0.3048d;
    /**
     * Used by parseDepth for the fathom field: 2 fathoms becomes 3.6576 m.
     */
    private static final double METERS_PER_FATHOM = 1.8288d;
    /**
     * Upper bound for HDOP, PDOP and VDOP through isValidDop; zero is allowed.
     */
    private static final double MAX_DOP = 1_000.0d;

    /**
     * Insertion-ordered set of accepted sentence types, trimmed to 64 after each accepted sentence
     * by removing the earliest inserted entry. Adding a type that is already present does not move
     * it, so eviction follows first arrival rather than latest use. This set is handed into each
     * snapshot.
     */
    public final LinkedHashSet<String> recentSentenceTypes = new LinkedHashSet<>();
    /**
     * Last published snapshot; volatile so a thread reading the field directly sees the most
     * recently assigned reference without taking the lock.
     */
    public volatile GpsState snapshot = GpsState.empty();

    // Position, fix-quality, heading and dynamics.
    public LatLng position;
    /**
     * Follows the newest position-bearing sentence, so it can be false while position still holds
     * the last good fix.
     */
    public boolean positionValid;
    /**
     * Stays -1 until GGA, GNS or GSA provides a count; GSA writes its own count of used-satellite
     * fields into the same slot.
     */
    public int satelliteCount = -1;
    /**
     * Stays -1 until a GSV sentence carries a count within range.
     */
    public int satellitesInView = -1;
    /**
     * NaN means no valid value yet, the same convention as every double metric in this class; GGA,
     * GNS and GSA all write here.
     */
    public double hdop = Double.NaN;
    /**
     * Holds whichever arrived last: GST's larger error axis or the HDOP-based estimate from
     * updateHorizontalError.
     */
    public double horizontalError = Double.NaN;
    /**
     * Accepted only within -20000 to 100000, from GGA or GNS field 9.
     */
    public double altitude = Double.NaN;
    /**
     * Taken as written from RMC field 7 or VTG field 5, limited by isValidSpeed to 0 to 1000.
     */
    public double speedOverGround = Double.NaN;
    /**
     * Bearing wrapped into 0 to 360 by parseBearing, from RMC field 8 or VTG field 1.
     */
    public double courseOverGround = Double.NaN;
    /**
     * Written by HDT, by HDG when a magnetic variation with direction is present, and by VHW.
     */
    public double trueHeading = Double.NaN;
    /**
     * Written by HDM, HDG and VHW, wrapped into 0 to 360.
     */
    public double magneticHeading = Double.NaN;
    /**
     * From ROT field 1, limited to -36000 to 36000 and only when the status field is blank or "A".
     */
    public double rateOfTurn = Double.NaN;

    // Timestamp of the last accepted value of each metric.
    public long positionTime;
    /**
     * Advanced by every GGA and GNS that is not older, whatever the fix quality.
     */
    public long fixTime;
    public long satelliteCountTime;
    public long satellitesInViewTime;
    public long hdopTime;
    public long pdopTime;
    public long vdopTime;
    public long horizontalErrorTime;
    public long altitudeTime;
    public long speedOverGroundTime;
    public long courseOverGroundTime;
    public long trueHeadingTime;
    public long magneticHeadingTime;
    public long headingTime; // newest of the true and magnetic heading times
    public long rateOfTurnTime;
    public long bearingAuxTime;
    /**
     * Set to the arrival time of GLL, RMC, GGA, GNS and ZDA sentences through setUtcTime.
     */
    public long utcTime;

    // Each measurement group keeps its latest values, their timestamps and the
    // newest timestamp of the group.
    public double relativeWindSpeed = Double.NaN;
    public double relativeWindAngle = Double.NaN;
    public double trueWindSpeed = Double.NaN;
    public double trueWindAngle = Double.NaN;
    public double windDirection = Double.NaN;
    /**
     * Newest of the five wind timestamps, recomputed by updateWindTime after each wind sentence.
     */
    public long windTime;
    public long relativeWindSpeedTime;
    public long relativeWindAngleTime;
    public long trueWindSpeedTime;
    public long trueWindAngleTime;
    public long windDirectionTime;

    /**
     * Written by DBT and by the depth field of DPT.
     */
    public double depthBelowTransducer = Double.NaN;
    /**
     * Either measured by DBS or derived from a DPT depth plus a non-negative offset;
     * surfaceDepthDerived tells which.
     */
    public double depthBelowSurface = Double.NaN;
    /**
     * Either measured by DBK or derived from a DPT depth plus a negative offset; keelDepthDerived
     * tells which.
     */
    public double depthBelowKeel = Double.NaN;
    public double waterTemperature = Double.NaN;
    public double waterSpeed = Double.NaN;
    public double totalDistance = Double.NaN;
    public double tripDistance = Double.NaN;
    /**
     * Newest of all depth and water timestamps, including depthTime, recomputed by
     * updateDepthTime.
     */
    public long depthGroupTime;
    // True when the value was derived from a DPT offset rather than measured
    // directly.
    public boolean surfaceDepthDerived;
    public boolean keelDepthDerived;
    public long depthBelowTransducerTime;
    public long depthBelowSurfaceTime;
    public long depthBelowKeelTime;
    public long waterTemperatureTime;
    public long waterSpeedTime;
    public long totalDistanceTime;
    public long tripDistanceTime;
    // Time of the last DBT or DPT sentence; derived depths not newer than it
    // are dropped.
    public long depthTime;

    /**
     * Starboard rudder from RSA, or port when the starboard reading is not taken; limited to -180
     * to 180.
     */
    public double rudderAngle = Double.NaN;
    public double engineRpm = Double.NaN;
    /**
     * Kept in the units produced by parseBarPressure, so a bar reading of 1.013 is stored as 1013.
     */
    public double barometricPressure = Double.NaN;
    public double airTemperature = Double.NaN;
    public double relativeHumidity = Double.NaN;
    public double voltage = Double.NaN;
    public double current = Double.NaN;
    /**
     * Newest of the seven sensor timestamps, recomputed by updateSensorTime.
     */
    public long sensorGroupTime;
    public long rudderAngleTime;
    public long engineRpmTime;
    public long barometricPressureTime;
    public long airTemperatureTime;
    public long relativeHumidityTime;
    public long voltageTime;
    public long currentTime;

    /**
     * Signed by the steer direction: "L" makes it negative, "R" positive.
     */
    public double crossTrackError = Double.NaN;
    public double bearingToWaypoint = Double.NaN;
    public double distanceToWaypoint = Double.NaN;
    /**
     * Overwritten by any newer APB, RMB, BWC, BWR or BOD, even when the ID field is blank.
     */
    public String destinationId = "";
    /**
     * Space-joined non-empty fields of the last TXT, AIT or ALR sentence.
     */
    public String textMessage = "";
    /**
     * Newest of the waypoint and text timestamps, recomputed by updateWaypointTime.
     */
    public long waypointTime;
    public long bearingToWaypointTime;
    public long crossTrackErrorTime;
    public long distanceToWaypointTime;
    public long destinationIdTime;
    public long textMessageTime;

    /**
     * Newest arrival time among accepted sentences; it never moves backwards except through reset.
     */
    public long lastSentenceTime;
    /**
     * Counts only accepted sentences; it and the rejected counter are compared with their snapshot
     * copies by snapshot().
     */
    public long acceptedSentenceCount;
    /**
     * Counts only sentences that parsePrimarySentence refuses; unknown types and types filtered
     * out in headings-only mode are not counted anywhere.
     */
    public long rejectedSentenceCount;
    /**
     * Elapsed-clock reading of the last accepted sentence that carried a positive elapsed time;
     * paired with lastArrivalTime for clock-jump detection.
     */
    public long lastSourceTime;
    /**
     * Wall-clock arrival time recorded together with lastSourceTime, so the two always describe
     * the same sentence.
     */
    public long lastArrivalTime;
    /**
     * Publish time of the current snapshot, used by the 250 ms throttle in
     * publishFrequentSnapshotIfDue.
     */
    public long lastSnapshotTime;
    /**
     * Counter values captured by the last publish; when they differ from the live counters,
     * snapshot() rebuilds before returning.
     */
    public long snapshotAcceptedCount;
    public long snapshotRejectedCount;

    /**
     * Restores every field to the value its declaration gives and installs an empty snapshot. The
     * counters and their snapshot copies both return to zero, so snapshot() returns the empty
     * state until new sentences arrive. parseSentence calls this when it detects a wall-clock jump
     * backwards.
     */
    public synchronized void reset() {
        recentSentenceTypes.clear();
        position = null;
        positionValid = false;
        satelliteCount = -1;
        satellitesInView = -1;
        hdop = Double.NaN;
        horizontalError = Double.NaN;
        altitude = Double.NaN;
        speedOverGround = Double.NaN;
        courseOverGround = Double.NaN;
        trueHeading = Double.NaN;
        magneticHeading = Double.NaN;
        rateOfTurn = Double.NaN;

        positionTime = 0L;
        fixTime = 0L;
        satelliteCountTime = 0L;
        satellitesInViewTime = 0L;
        hdopTime = 0L;
        pdopTime = 0L;
        vdopTime = 0L;
        horizontalErrorTime = 0L;
        altitudeTime = 0L;
        speedOverGroundTime = 0L;
        courseOverGroundTime = 0L;
        trueHeadingTime = 0L;
        magneticHeadingTime = 0L;
        headingTime = 0L;
        rateOfTurnTime = 0L;
        bearingAuxTime = 0L;
        utcTime = 0L;

        relativeWindSpeed = Double.NaN;
        relativeWindAngle = Double.NaN;
        trueWindSpeed = Double.NaN;
        trueWindAngle = Double.NaN;
        windDirection = Double.NaN;
        windTime = 0L;
        relativeWindSpeedTime = 0L;
        relativeWindAngleTime = 0L;
        trueWindSpeedTime = 0L;
        trueWindAngleTime = 0L;
        windDirectionTime = 0L;

        depthBelowTransducer = Double.NaN;
        depthBelowSurface = Double.NaN;
        depthBelowKeel = Double.NaN;
        waterTemperature = Double.NaN;
        waterSpeed = Double.NaN;
        totalDistance = Double.NaN;
        tripDistance = Double.NaN;
        depthGroupTime = 0L;
        surfaceDepthDerived = false;
        keelDepthDerived = false;
        depthBelowTransducerTime = 0L;
        depthBelowSurfaceTime = 0L;
        depthBelowKeelTime = 0L;
        waterTemperatureTime = 0L;
        waterSpeedTime = 0L;
        totalDistanceTime = 0L;
        tripDistanceTime = 0L;
        depthTime = 0L;

        rudderAngle = Double.NaN;
        engineRpm = Double.NaN;
        barometricPressure = Double.NaN;
        airTemperature = Double.NaN;
        relativeHumidity = Double.NaN;
        voltage = Double.NaN;
        current = Double.NaN;
        sensorGroupTime = 0L;
        rudderAngleTime = 0L;
        engineRpmTime = 0L;
        barometricPressureTime = 0L;
        airTemperatureTime = 0L;
        relativeHumidityTime = 0L;
        voltageTime = 0L;
        currentTime = 0L;

        crossTrackError = Double.NaN;
        bearingToWaypoint = Double.NaN;
        distanceToWaypoint = Double.NaN;
        destinationId = "";
        textMessage = "";
        waypointTime = 0L;
        bearingToWaypointTime = 0L;
        crossTrackErrorTime = 0L;
        distanceToWaypointTime = 0L;
        destinationIdTime = 0L;
        textMessageTime = 0L;
        lastSentenceTime = 0L;
        acceptedSentenceCount = 0L;
        rejectedSentenceCount = 0L;
        lastSourceTime = 0L;
        lastArrivalTime = 0L;
        lastSnapshotTime = 0L;
        snapshotAcceptedCount = 0L;
        snapshotRejectedCount = 0L;
        // Installing the empty snapshot at the end means readers of the field never see a snapshot
        // built from data that has just been cleared.
        snapshot = GpsState.empty();
    }

    /**
     * Returns the latest snapshot, rebuilding it first when sentences were
     * counted since it was built.
     */
    public synchronized @NonNull GpsState snapshot() {
        // Rejected sentences never publish from parseSentence, and accepted ones publish at most
        // once per 250 ms, so the counters can run ahead of the snapshot. For example, three
        // rejects after the last build leave rejectedSentenceCount at 3 against
        // snapshotRejectedCount at 0, which forces a rebuild.
        if (snapshotAcceptedCount != acceptedSentenceCount
                || snapshotRejectedCount != rejectedSentenceCount) {
            // Uses the newest data time as the publish time, so the throttle keeps measuring from
            // sentence arrival times rather than from when a reader asked.
            publishSnapshot(lastSentenceTime);
        }
        return snapshot;
    }

    /**
     * Parses one sentence received at the given wall-clock and elapsed times and returns true only
     * when its type is handled. Every stored timestamp comes from receivedWallMillis;
     * receivedElapsedMillis only feeds clock-jump detection. A handled type returns true even when
     * none of its fields passed validation, because acceptance depends on the type and not on the
     * values.
     */
    public boolean parseSentence(
            @Nullable String sentence,
            long receivedWallMillis,
            long receivedElapsedMillis,
            boolean headingsOnly) {
        // A null result means bad framing, a bad length, a checksum mismatch or too few fields for
        // a position sentence; only this case counts as rejected.
        Tuple parsed = parsePrimarySentence(sentence);
        if (parsed == null) {
            rejectedSentenceCount++;
            return false;
        }

        // The type is the last three letters of the header, so "GPRMC" and "GNRMC" both reach the
        // "RMC" case.
        String type = (String) parsed.first;
        // In headings-only mode every other type returns here, before the clock check and before
        // any counting.
        if (headingsOnly && !"VHW".equals(type)) return false;

        // Clock-jump test. Suppose the last accepted sentence came at wall 10_000 and elapsed
        // 5_000, and a new one comes at wall 9_000 and elapsed 6_000. Elapsed time advanced but
        // the wall clock went back, so every stored timestamp would be newer than the new data and
        // isNotOlder would block all updates; reset clears them. The other conditions skip the
        // test when either reference was never recorded or the new wall time is missing.
        if (receivedWallMillis > 0L
                && receivedElapsedMillis > lastSourceTime
                && lastSourceTime > 0L
                && lastArrivalTime > 0L
                && receivedWallMillis < lastArrivalTime) {
            reset();
        }

        // f[0] is the header, so NMEA field n sits at f[n].
        String[] f = (String[]) parsed.second;
        boolean accepted;
        // In headings-only mode a VHW sentence updates only water speed; its heading fields are
        // not read on this path.
        if (headingsOnly) {
            accepted = "VHW".equals(type);
            if (accepted) {
                updateWaterSpeed(f, receivedWallMillis);
            }
        } else {
            switch (type) {
            // GLL layout: latitude and hemisphere in fields 1 and 2, longitude and hemisphere in 3
            // and 4, time in 5, and status in 6, where "A" means the fix is usable.
            case "GLL": {
                accepted = true;
                setUtcTime(getTrimmedField(f, 5), receivedWallMillis);
                updatePosition(f, 1, 2, 3, 4,
                        "A".equalsIgnoreCase(getTrimmedField(f, 6)),
                        receivedWallMillis);
                break;
            }

            case "RMC": {
                accepted = true;
                setUtcTime(getTrimmedField(f, 1), receivedWallMillis);
                // RMC status sits in field 2; coordinates are in fields 3 to 6.
                boolean active = "A".equalsIgnoreCase(getTrimmedField(f, 2));
                // Speed and course are taken only when this sentence carried a valid fix, so a
                // void RMC leaves them untouched. updatePosition reports that validity even when
                // its own timestamp check kept the stored position.
                if (updatePosition(f, 3, 4, 5, 6, active, receivedWallMillis)) {
                    double course;
                    // Field 7 is speed and field 8 is course; each has its own timestamp, so one
                    // can update while the other is blank.
                    double speed = parseDoubleField(f, 7);
                    if (isValidSpeed(speed)
                            && isNotOlder(receivedWallMillis, speedOverGroundTime)) {
                        speedOverGround = speed;
                        speedOverGroundTime = receivedWallMillis;
                    }
                    course = parseBearing(f, 8);
                    if (isFiniteNumber(course)
                            && isNotOlder(receivedWallMillis, courseOverGroundTime)) {
                        courseOverGround = course;
                        courseOverGroundTime = receivedWallMillis;
                    }
                }
                break;
            }

            case "GGA": {
                accepted = true;
                setUtcTime(getTrimmedField(f, 1), receivedWallMillis);
                // Field 6 is fix quality. A blank field, text or a value outside 0 to 9 becomes
                // -1, so only values 1 to 9 count as a fix: "1" gives a fix, while "0" or "" do
                // not.
                int quality = parseIntField(f, 6);
                if (quality < 0 || quality > 9) {
                    quality = -1;
                }
                // fixTime advances even for quality 0, so it marks the last GGA or GNS and not the
                // last good fix.
                if (isNotOlder(receivedWallMillis, fixTime)) {
                    fixTime = receivedWallMillis;
                }

                // Field 7 is the number of satellites in use; a blank field yields -1 and fails
                // the range test.
                int satellites = parseIntField(f, 7);
                if (satellites >= 0 && satellites <= MAX_SAT_COUNT
                        && isNotOlder(receivedWallMillis, satelliteCountTime)) {
                    satelliteCount = satellites;
                    satelliteCountTime = receivedWallMillis;
                }

                // Field 8 HDOP; each accepted value also refreshes the HDOP-based horizontal error
                // estimate.
                double gpsHdop = parseDoubleField(f, 8);
                if (isValidDop(gpsHdop)
                        && isNotOlder(receivedWallMillis, hdopTime)) {
                    hdop = gpsHdop;
                    hdopTime = receivedWallMillis;
                    updateHorizontalError(receivedWallMillis);
                }

                // Field 9 is altitude; the wide range only removes impossible values.
                double gpsAltitude = parseDoubleField(f, 9);
                if (isInRange(gpsAltitude, -20_000.0d, 100_000.0d)
                        && isNotOlder(receivedWallMillis, altitudeTime)) {
                    altitude = gpsAltitude;
                    altitudeTime = receivedWallMillis;
                }

                // quality > 0 is the active flag, so quality 0 or a bad quality field marks the
                // position invalid while keeping the old coordinates.
                updatePosition(f, 2, 3, 4, 5, quality > 0, receivedWallMillis);
                break;
            }

            case "GNS": {
                accepted = true;
                setUtcTime(getTrimmedField(f, 1), receivedWallMillis);
                // GNS field 6 holds one mode letter per constellation. The fix counts as active
                // when any letter is not "N": "AN" is active, "NN" is not, and a blank field is
                // not.
                String modes = getTrimmedField(f, 6)
                        .toUpperCase(Locale.US);
                boolean active = false;
                for (int i = 0; i < modes.length(); i++) {
                    if (modes.charAt(i) != 'N' && modes.charAt(i) != ' ') {
                        active = true;
                        break;
                    }
                }

                if (isNotOlder(receivedWallMillis, fixTime)) {
                    fixTime = receivedWallMillis;
                }

                // Fields 7 to 9 share the GGA meaning of satellites used, HDOP and altitude, and
                // write the same slots.
                int satellites = parseIntField(f, 7);
                if (satellites >= 0 && satellites <= MAX_SAT_COUNT
                        && isNotOlder(receivedWallMillis, satelliteCountTime)) {
                    satelliteCount = satellites;
                    satelliteCountTime = receivedWallMillis;
                }

                double mixedHdop = parseDoubleField(f, 8);
                if (isValidDop(mixedHdop)
                        && isNotOlder(receivedWallMillis, hdopTime)) {
                    hdop = mixedHdop;
                    hdopTime = receivedWallMillis;
                    updateHorizontalError(receivedWallMillis);
                }

                double mixedAltitude = parseDoubleField(f, 9);
                if (isInRange(mixedAltitude, -20_000.0d, 100_000.0d)
                        && isNotOlder(receivedWallMillis, altitudeTime)) {
                    altitude = mixedAltitude;
                    altitudeTime = receivedWallMillis;
                }

                updatePosition(f, 2, 3, 4, 5, active, receivedWallMillis);
                break;
            }

            case "GSA": {
                accepted = true;
                // Fields 3 to 14 list the satellites used in the fix.
                int usedSatellites = 0;
                // The loop stops at the array end, so a short GSA counts only the fields it
                // carries; at most 12 satellites can be counted.
                for (int index = 3; index <= 14 && index < f.length; index++) {
                    if (getTrimmedField(f, index).length() > 0) {
                        usedSatellites++;
                    }
                }
                // The count is written even when zero, and it shares its slot and timestamp with
                // GGA and GNS, so whichever sentence is newest sets satelliteCount.
                if (isNotOlder(receivedWallMillis, satelliteCountTime)) {
                    satelliteCount = usedSatellites;
                    satelliteCountTime = receivedWallMillis;
                }

                // Field 15 is PDOP, 16 is HDOP and 17 is VDOP; PDOP and VDOP only advance their
                // timestamps.
                double gsaPdop = parseDoubleField(f, 15);
                if (isValidDop(gsaPdop)
                        && isNotOlder(receivedWallMillis, pdopTime)) {
                    pdopTime = receivedWallMillis;
                }
                // GSA HDOP shares hdop and hdopTime with GGA and GNS and re-estimates the
                // horizontal error the same way.
                double gsaHdop = parseDoubleField(f, 16);
                if (isValidDop(gsaHdop)
                        && isNotOlder(receivedWallMillis, hdopTime)) {
                    hdop = gsaHdop;
                    hdopTime = receivedWallMillis;
                    updateHorizontalError(receivedWallMillis);
                }
                double gsaVdop = parseDoubleField(f, 17);
                if (isValidDop(gsaVdop)
                        && isNotOlder(receivedWallMillis, vdopTime)) {
                    vdopTime = receivedWallMillis;
                }
                break;
            }

            case "GST": {
                accepted = true;
                // Keeps the larger of the two error values; a missing one
                // counts as zero.
                double major = parseDoubleField(f, 6);
                double minor = parseDoubleField(f, 7);
                // Fields 6 and 7 are the two error axes. Each must lie between 0 and 10000000;
                // with major 2.5 and a blank minor the stored error is 2.5, and with both invalid
                // nothing changes.
                boolean majorValid = isInRange(major, 0.0d, 10_000_000.0d);
                boolean minorValid = isInRange(minor, 0.0d, 10_000_000.0d);
                if ((majorValid || minorValid)
                        && isNotOlder(receivedWallMillis, horizontalErrorTime)) {
                    // A later HDOP with a newer time replaces this through updateHorizontalError,
                    // and the reverse also holds.
                    horizontalError = Math.max(
                            majorValid ? major : 0.0d,
                            minorValid ? minor : 0.0d);
                    horizontalErrorTime = receivedWallMillis;
                }
                break;
            }

            case "GSV": {
                accepted = true;
                // Field 3 is satellites in view, repeated in every part of a multi-part GSV, so
                // each part refreshes the count.
                int gsvSatellites = parseIntField(f, 3);
                if (gsvSatellites >= 0 && gsvSatellites <= MAX_SAT_COUNT
                        && isNotOlder(receivedWallMillis, satellitesInViewTime)) {
                    satellitesInView = gsvSatellites;
                    satellitesInViewTime = receivedWallMillis;
                }
                break;
            }

            case "VTG": {
                accepted = true;
                // VTG field 1 is the true track and field 5 the speed; the magnetic track and the
                // km/h speed are not read.
                double trackTrue = parseBearing(f, 1);
                if (isFiniteNumber(trackTrue)
                        && isNotOlder(receivedWallMillis, courseOverGroundTime)) {
                    courseOverGround = trackTrue;
                    courseOverGroundTime = receivedWallMillis;
                }
                double vtgSpeed = parseDoubleField(f, 5);
                if (isValidSpeed(vtgSpeed)
                        && isNotOlder(receivedWallMillis, speedOverGroundTime)) {
                    speedOverGround = vtgSpeed;
                    speedOverGroundTime = receivedWallMillis;
                }
                break;
            }

            case "ZDA": {
                accepted = true;
                // ZDA only advances utcTime; its date fields are not stored.
                setUtcTime(getTrimmedField(f, 1), receivedWallMillis);
                break;
            }

            case "HDT": {
                accepted = true;
                // headingTime becomes the newer of this HDT and the last magnetic heading.
                double trueBearing = parseBearing(f, 1);
                if (isFiniteNumber(trueBearing)
                        && isNotOlder(receivedWallMillis, trueHeadingTime)) {
                    trueHeading = trueBearing;
                    trueHeadingTime = receivedWallMillis;
                    headingTime = Math.max(receivedWallMillis, magneticHeadingTime);
                }
                break;
            }

            case "HDM": {
                accepted = true;
                double magneticBearing = parseBearing(f, 1);
                if (isFiniteNumber(magneticBearing)
                        && isNotOlder(receivedWallMillis, magneticHeadingTime)) {
                    magneticHeading = magneticBearing;
                    magneticHeadingTime = receivedWallMillis;
                    headingTime = Math.max(trueHeadingTime, receivedWallMillis);
                }
                break;
            }

            case "HDG": {
                accepted = true;
                // HDG field 1 is the magnetic heading, field 4 the variation magnitude and field 5
                // its direction.
                double magnetic = parseBearing(f, 1);
                double variationMagnitude = parseDoubleField(f, 4);
                String variationDirection = getTrimmedField(f, 5);
                double magneticVariation = Double.NaN;
                // "W" makes the variation negative and "E" positive, whatever sign field 4 had;
                // any other direction leaves it NaN, so no true heading is derived.
                if (isFiniteNumber(variationMagnitude)) {
                    String direction = variationDirection == null
                            ? ""
                            : variationDirection.toUpperCase(Locale.US);
                    if ("W".equals(direction)) {
                        magneticVariation = -Math.abs(variationMagnitude);
                    } else if ("E".equals(direction)) {
                        magneticVariation = Math.abs(variationMagnitude);
                    }
                }

                boolean updated = false;
                if (isFiniteNumber(magnetic)
                        && isNotOlder(receivedWallMillis, magneticHeadingTime)) {
                    magneticHeading = magnetic;
                    magneticHeadingTime = receivedWallMillis;
                    updated = true;
                }

                // The true heading is the magnetic heading plus the variation, wrapped into 0 to
                // 360: 350 with 15 E gives 365, which wraps to 5, and 10 with 15 W gives -5, which
                // becomes 355.
                double trueValue = Double.NaN;
                if (isFiniteNumber(magnetic)
                        && isFiniteNumber(magneticVariation)) {
                    double sum = magnetic + magneticVariation;
                    if (isFiniteNumber(sum)) {
                        trueValue = sum % 360.0d;
                        if (trueValue < 0.0d) {
                            trueValue += 360.0d;
                        }
                    }
                }
                if (isFiniteNumber(trueValue)
                        && isNotOlder(receivedWallMillis, trueHeadingTime)) {
                    trueHeading = trueValue;
                    trueHeadingTime = receivedWallMillis;
                    updated = true;
                }
                // headingTime is recomputed only when at least one of the two headings changed.
                if (updated) {
                    headingTime = Math.max(trueHeadingTime, magneticHeadingTime);
                }
                break;
            }

            case "ROT": {
                accepted = true;
                // Field 2 is the status, where a blank field also counts as active; field 1 is the
                // rate.
                boolean active = isActiveStatus(f, 2);
                if (active) {
                    double turn = parseDoubleField(f, 1);
                    if (isInRange(turn, -36_000.0d, 36_000.0d)
                            && isNotOlder(receivedWallMillis, rateOfTurnTime)) {
                        rateOfTurn = turn;
                        rateOfTurnTime = receivedWallMillis;
                        // headingTime is rebuilt from the two heading times only, so a ROT
                        // sentence does not advance it by itself.
                        headingTime = Math.max(trueHeadingTime, magneticHeadingTime);
                    }
                }
                break;
            }

            // Waypoint navigation sentences.
            case "APB": {
                accepted = true;
                // parseSpeedKnots reads fixed field 3 as the cross-track magnitude and field 5 as
                // its unit, dividing by 1.852 when the unit is "K". Field 4 signs it: 0.5 with "L"
                // becomes -0.5, and an unknown direction gives NaN, which leaves the stored value
                // unchanged.
                double xteDistance = parseSpeedKnots(f);
                double xteSigned = isInRange(xteDistance, 0.0d, MAX_LINEAR_VALUE)
                        ? signByLeftRight(xteDistance, getTrimmedField(f, 4))
                        : Double.NaN;
                if (isFiniteNumber(xteSigned)
                        && isNotOlder(receivedWallMillis, crossTrackErrorTime)) {
                    crossTrackError = xteSigned;
                    crossTrackErrorTime = receivedWallMillis;
                }
                // Field 10 replaces the destination ID on every APB that is not older, even when
                // the field is blank.
                if (isNotOlder(receivedWallMillis, destinationIdTime)) {
                    destinationId = getTrimmedField(f, 10);
                    destinationIdTime = receivedWallMillis;
                }
                // Field 11 is the bearing to the destination and shares its slot with RMB, BWC,
                // BWR and BOD.
                double waypointBearing = parseBearing(f, 11);
                if (isFiniteNumber(waypointBearing)
                        && isNotOlder(receivedWallMillis, bearingToWaypointTime)) {
                    bearingToWaypoint = waypointBearing;
                    bearingToWaypointTime = receivedWallMillis;
                }
                // Field 13 only refreshes the auxiliary bearing timestamp; its
                // value is not stored.
                double destinationBearing = parseBearing(f, 13);
                if (isFiniteNumber(destinationBearing)
                        && isNotOlder(receivedWallMillis, bearingAuxTime)) {
                    bearingAuxTime = receivedWallMillis;
                }
                // Recomputed whether or not anything changed; it is a pure maximum, so extra calls
                // are harmless.
                updateWaypointTime();
                break;
            }

            case "RMB": {
                accepted = true;
                // RMB field 1 status must be blank or "A"; otherwise no field is read but the
                // waypoint time is still recomputed.
                if (isActiveStatus(f, 1)) {
                    // Field 2 is the cross-track magnitude, field 3 its L or R direction, field 5
                    // the destination ID, field 10 the range and field 11 the bearing.
                    double magnitude = parseDoubleField(f, 2);
                    double signed = isInRange(magnitude, 0.0d, MAX_LINEAR_VALUE)
                            ? signByLeftRight(magnitude, getTrimmedField(f, 3))
                            : Double.NaN;
                    if (isFiniteNumber(signed)
                            && isNotOlder(receivedWallMillis, crossTrackErrorTime)) {
                        crossTrackError = signed;
                        crossTrackErrorTime = receivedWallMillis;
                    }
                    if (isNotOlder(receivedWallMillis, destinationIdTime)) {
                        destinationId = getTrimmedField(f, 5);
                        destinationIdTime = receivedWallMillis;
                    }
                    double waypointDistance = parseDoubleField(f, 10);
                    if (isInRange(waypointDistance, 0.0d, MAX_LINEAR_VALUE)
                            && isNotOlder(receivedWallMillis, distanceToWaypointTime)) {
                        distanceToWaypoint = waypointDistance;
                        distanceToWaypointTime = receivedWallMillis;
                    }
                    double waypointBearing = parseBearing(f, 11);
                    if (isFiniteNumber(waypointBearing)
                            && isNotOlder(receivedWallMillis, bearingToWaypointTime)) {
                        bearingToWaypoint = waypointBearing;
                        bearingToWaypointTime = receivedWallMillis;
                    }
                }
                updateWaypointTime();
                break;
            }

            case "BWC":
            case "BWR": {
                accepted = true;
                // BWC and BWR share a layout: field 6 is the true bearing, field 10 the distance
                // and field 12 the waypoint ID.
                double waypointBearing = parseBearing(f, 6);
                if (isFiniteNumber(waypointBearing)
                        && isNotOlder(receivedWallMillis, bearingToWaypointTime)) {
                    bearingToWaypoint = waypointBearing;
                    bearingToWaypointTime = receivedWallMillis;
                }
                double waypointDistance = parseDoubleField(f, 10);
                if (isInRange(waypointDistance, 0.0d, MAX_LINEAR_VALUE)
                        && isNotOlder(receivedWallMillis, distanceToWaypointTime)) {
                    distanceToWaypoint = waypointDistance;
                    distanceToWaypointTime = receivedWallMillis;
                }
                if (isNotOlder(receivedWallMillis, destinationIdTime)) {
                    destinationId = getTrimmedField(f, 12);
                    destinationIdTime = receivedWallMillis;
                }
                updateWaypointTime();
                break;
            }

            case "XTE": {
                accepted = true;
                // Both XTE status fields must be blank or "A". The magnitude comes from field 3
                // with its unit in field 5, and the direction from field 4.
                if (isActiveStatus(f, 1) && isActiveStatus(f, 2)) {
                    double distance = parseSpeedKnots(f);
                    double signed = isInRange(distance, 0.0d, MAX_LINEAR_VALUE)
                            ? signByLeftRight(distance, getTrimmedField(f, 4))
                            : Double.NaN;
                    if (isFiniteNumber(signed)
                            && isNotOlder(receivedWallMillis, crossTrackErrorTime)) {
                        crossTrackError = signed;
                        crossTrackErrorTime = receivedWallMillis;
                    }
                }
                updateWaypointTime();
                break;
            }

            case "BOD": {
                accepted = true;
                // BOD field 1 is the true bearing and field 5 the destination ID; both share slots
                // with the other waypoint sentences.
                double trueBearing = parseBearing(f, 1);
                if (isFiniteNumber(trueBearing)
                        && isNotOlder(receivedWallMillis, bearingToWaypointTime)) {
                    bearingToWaypoint = trueBearing;
                    bearingToWaypointTime = receivedWallMillis;
                }
                if (isNotOlder(receivedWallMillis, destinationIdTime)) {
                    destinationId = getTrimmedField(f, 5);
                    destinationIdTime = receivedWallMillis;
                }
                updateWaypointTime();
                break;
            }

            // Accepted, but nothing from these sentences is stored.
            case "WPL":
            case "RTE":
            case "ACA":
            case "ACS":
            case "HSC":
            case "ABK":
            case "VDM":
            case "VDO":
                accepted = true;
                break;

            case "TXT":
            case "AIT": {
                accepted = true;
                // Joins the non-empty fields from field 1 on: "$GPTXT,01,01,02,ANTENNA OK" stores
                // "01 01 02 ANTENNA OK".
                if (isNotOlder(receivedWallMillis, textMessageTime)) {
                    textMessage = joinFields(f, 1);
                    textMessageTime = receivedWallMillis;
                    updateWaypointTime();
                }
                break;
            }

            case "ALR": {
                accepted = true;
                // ALR text starts at field 2, so the alarm time in field 1 is left out.
                if (isNotOlder(receivedWallMillis, textMessageTime)) {
                    textMessage = joinFields(f, 2);
                    textMessageTime = receivedWallMillis;
                    updateWaypointTime();
                }
                break;
            }

            // Depth, water and sensor measurements. Each stored value carries
            // its own timestamp.
            case "MDA": {
                accepted = true;
                // MDA field 3 is always scaled as bar regardless of its unit field, so 1.013
                // becomes 1013; values outside 100 to 2000 after scaling are dropped.
                double barometricBar = parseBarPressure(parseDoubleField(f, 3), "B");
                if (isFiniteNumber(barometricBar)
                        && isNotOlder(receivedWallMillis, barometricPressureTime)) {
                    barometricPressure = barometricBar;
                    barometricPressureTime = receivedWallMillis;
                }
                // Field 5 is air temperature, field 9 relative humidity from 0 to 100, field 13
                // true wind direction and field 17 wind speed, taken as written.
                double airTemperatureCelsius = parseDoubleField(f, 5);
                if (isInRange(airTemperatureCelsius, -100.0d, 200.0d)
                        && isNotOlder(receivedWallMillis, airTemperatureTime)) {
                    airTemperature = airTemperatureCelsius;
                    airTemperatureTime = receivedWallMillis;
                }
                double humidity = parseDoubleField(f, 9);
                if (isInRange(humidity, 0.0d, 100.0d)
                        && isNotOlder(receivedWallMillis, relativeHumidityTime)) {
                    relativeHumidity = humidity;
                    relativeHumidityTime = receivedWallMillis;
                }
                double trueWindDirection = parseBearing(f, 13);
                if (isFiniteNumber(trueWindDirection)
                        && isNotOlder(receivedWallMillis, windDirectionTime)) {
                    windDirection = trueWindDirection;
                    windDirectionTime = receivedWallMillis;
                }
                double trueWind = parseDoubleField(f, 17);
                if (isValidSpeed(trueWind)
                        && isNotOlder(receivedWallMillis, trueWindSpeedTime)) {
                    trueWindSpeed = trueWind;
                    trueWindSpeedTime = receivedWallMillis;
                }
                // Both group times are recomputed even when no value in this MDA passed its
                // checks.
                updateSensorTime();
                updateWindTime();
                break;
            }

            case "MTW": {
                accepted = true;
                // Field 1 is water temperature; an accepted value also advances the depth group
                // time.
                double temperature = parseDoubleField(f, 1);
                if (isInRange(temperature, -100.0d, 200.0d)
                        && isNotOlder(receivedWallMillis, waterTemperatureTime)) {
                    waterTemperature = temperature;
                    waterTemperatureTime = receivedWallMillis;
                    updateDepthTime();
                }
                break;
            }

            case "MWD": {
                accepted = true;
                // MWD field 1 is the true wind direction. Speed comes from field 5 as written, or,
                // when that is blank or not numeric, from field 7 with the unit in field 8: 5.0
                // with "M" becomes about 9.72.
                double trueDirection = parseBearing(f, 1);
                double trueSpeed = parseDoubleField(f, 5);
                if (!isFiniteNumber(trueSpeed)) {
                    trueSpeed = parseSpeedWithUnit(f, 7, 8);
                }
                if (isFiniteNumber(trueDirection)
                        && isNotOlder(receivedWallMillis, windDirectionTime)) {
                    windDirection = trueDirection;
                    windDirectionTime = receivedWallMillis;
                }
                if (isValidSpeed(trueSpeed)
                        && isNotOlder(receivedWallMillis, trueWindSpeedTime)) {
                    trueWindSpeed = trueSpeed;
                    trueWindSpeedTime = receivedWallMillis;
                }
                updateWindTime();
                break;
            }

            case "MWV": {
                accepted = true;
                // Field 5 is the status, field 1 the angle, field 2 the reference, and fields 3
                // and 4 the speed and unit. References other than "R" or "T" store nothing but
                // still refresh windTime.
                boolean active = isActiveStatus(f, 5);
                if (active) {
                    double angle = parseBearing(f, 1);
                    double windSpeed = parseSpeedWithUnit(f, 3, 4);
                    String reference = getTrimmedField(f, 2);
                    if ("R".equalsIgnoreCase(reference)) {
                        if (isFiniteNumber(angle)
                                && isNotOlder(receivedWallMillis, relativeWindAngleTime)) {
                            relativeWindAngle = angle;
                            relativeWindAngleTime = receivedWallMillis;
                        }
                        if (isValidSpeed(windSpeed)
                                && isNotOlder(receivedWallMillis, relativeWindSpeedTime)) {
                            relativeWindSpeed = windSpeed;
                            relativeWindSpeedTime = receivedWallMillis;
                        }
                    } else if ("T".equalsIgnoreCase(reference)) {
                        if (isFiniteNumber(angle)
                                && isNotOlder(receivedWallMillis, trueWindAngleTime)) {
                            trueWindAngle = angle;
                            trueWindAngleTime = receivedWallMillis;
                        }
                        if (isValidSpeed(windSpeed)
                                && isNotOlder(receivedWallMillis, trueWindSpeedTime)) {
                            trueWindSpeed = windSpeed;
                            trueWindSpeedTime = receivedWallMillis;
                        }
                    }
                    updateWindTime();
                }
                break;
            }

            case "VHW": {
                accepted = true;
                // VHW field 1 is the true heading, field 3 magnetic, and water speed is read by
                // updateWaterSpeed; headingTime is recomputed even when neither heading changed.
                double trueValue = parseBearing(f, 1);
                double magneticValue = parseBearing(f, 3);
                if (isFiniteNumber(trueValue)
                        && isNotOlder(receivedWallMillis, trueHeadingTime)) {
                    trueHeading = trueValue;
                    trueHeadingTime = receivedWallMillis;
                }
                if (isFiniteNumber(magneticValue)
                        && isNotOlder(receivedWallMillis, magneticHeadingTime)) {
                    magneticHeading = magneticValue;
                    magneticHeadingTime = receivedWallMillis;
                }
                updateWaterSpeed(f, receivedWallMillis);
                headingTime = Math.max(trueHeadingTime, magneticHeadingTime);
                break;
            }

            case "VBW": {
                accepted = true;
                // Fields 1 and 2 are the longitudinal and transverse water speeds, combined into
                // one speed by Math.hypot.
                double longitudinal = parseDoubleField(f, 1);
                double transverse = parseDoubleField(f, 2);
                boolean longitudinalValid =
                        isInRange(longitudinal, -1_000.0d, 1_000.0d);
                boolean transverseValid =
                        isInRange(transverse, -1_000.0d, 1_000.0d);
                // A blank component counts as absent; a non-blank one must be
                // in range.
                boolean longitudinalActive =
                        longitudinalValid
                                || getTrimmedField(f, 1).length() == 0;
                boolean transverseActive =
                        transverseValid
                                || getTrimmedField(f, 2).length() == 0;
                // 3 and 4 give 5, 3 with a blank second field gives 3, 3 with a non-numeric second
                // field updates nothing, and two blank fields update nothing.
                double water = Double.NaN;
                if (longitudinalActive && transverseActive
                        && (longitudinalValid || transverseValid)) {
                    double linearSum = Math.hypot(
                            longitudinalValid ? longitudinal : 0.0d,
                            transverseValid ? transverse : 0.0d);
                    if (isValidSpeed(linearSum)) {
                        water = linearSum;
                    }
                }
                if (isValidSpeed(water)
                        && isNotOlder(receivedWallMillis, waterSpeedTime)) {
                    waterSpeed = water;
                    waterSpeedTime = receivedWallMillis;
                    updateDepthTime();
                }
                break;
            }

            case "VLW": {
                accepted = true;
                // Field 1 is the total log and field 3 the trip log; the depth group time is
                // recomputed whether or not either value was kept.
                double total = parseDoubleField(f, 1);
                if (isInRange(total, 0.0d, MAX_LINEAR_VALUE)
                        && isNotOlder(receivedWallMillis, totalDistanceTime)) {
                    totalDistance = total;
                    totalDistanceTime = receivedWallMillis;
                }
                double trip = parseDoubleField(f, 3);
                if (isInRange(trip, 0.0d, MAX_LINEAR_VALUE)
                        && isNotOlder(receivedWallMillis, tripDistanceTime)) {
                    tripDistance = trip;
                    tripDistanceTime = receivedWallMillis;
                }
                updateDepthTime();
                break;
            }

            case "DBK": {
                accepted = true;
                // parseDepth prefers metres in field 3, then feet in field 1, then fathoms in
                // field 5. A measured keel depth clears the derived flag, so later expiries leave
                // it alone.
                double depth = parseDepth(f);
                if (isValidDepth(depth)
                        && isNotOlder(receivedWallMillis, depthBelowKeelTime)) {
                    depthBelowKeel = depth;
                    depthBelowKeelTime = receivedWallMillis;
                    keelDepthDerived = false;
                    updateDepthTime();
                }
                break;
            }

            case "DBS": {
                accepted = true;
                // A measured surface depth clears its derived flag in the same way, protecting it
                // from expireSurfaceDepth.
                double depth = parseDepth(f);
                if (isValidDepth(depth)
                        && isNotOlder(receivedWallMillis, depthBelowSurfaceTime)) {
                    depthBelowSurface = depth;
                    depthBelowSurfaceTime = receivedWallMillis;
                    surfaceDepthDerived = false;
                    updateDepthTime();
                }
                break;
            }

            case "DBT": {
                accepted = true;
                double depth = parseDepth(f);
                // The transducer depth and depthTime have separate timestamps, so an older DBT can
                // still be refused for one while the other moves.
                if (isValidDepth(depth)) {
                    if (isNotOlder(receivedWallMillis, depthBelowTransducerTime)) {
                        depthBelowTransducer = depth;
                        depthBelowTransducerTime = receivedWallMillis;
                    }
                    if (isNotOlder(receivedWallMillis, depthTime)) {
                        depthTime = receivedWallMillis;
                        // Derived surface and keel depths no newer than this measurement came from
                        // an earlier DPT offset, so they are cleared rather than left beside a
                        // fresher depth.
                        expireSurfaceDepth(receivedWallMillis);
                        expireKeelDepth(receivedWallMillis);
                    }
                    updateDepthTime();
                }
                break;
            }

            case "DPT": {
                accepted = true;
                // DPT field 1 is depth below the transducer and field 2 the offset. A non-negative
                // offset derives a depth below the surface and a negative one a depth below the
                // keel.
                double depth = parseDoubleField(f, 1);
                double offset = parseDoubleField(f, 2);
                if (isValidDepth(depth)) {
                    if (isNotOlder(receivedWallMillis, depthBelowTransducerTime)) {
                        depthBelowTransducer = depth;
                        depthBelowTransducerTime = receivedWallMillis;
                    }
                    // A non-blank offset outside -1000 to 1000 skips the depthTime and
                    // derived-depth updates, so only the transducer depth is stored.
                    boolean blankOffset = getTrimmedField(f, 2).length() == 0;
                    boolean validOffset = isInRange(offset, -1_000.0d, 1_000.0d);
                    // A blank offset still counts as a depth measurement.
                    if ((blankOffset || validOffset)
                            && isNotOlder(receivedWallMillis, depthTime)) {
                        // An offset of 0 goes down this branch: depth 10 with offset 1.5 gives
                        // 11.5 below the surface, flagged as derived, and any derived keel depth
                        // expires.
                        if (validOffset && offset >= 0.0d) {
                            double belowSurface = depth + offset;
                            if (!isInRange(belowSurface, 0.0d, 13_000.0d)) {
                                updateDepthTime();
                                break;
                            }
                            depthTime = receivedWallMillis;
                            if (isNotOlder(receivedWallMillis, depthBelowSurfaceTime)) {
                                depthBelowSurface = belowSurface;
                                depthBelowSurfaceTime = receivedWallMillis;
                                surfaceDepthDerived = true;
                            }
                            expireKeelDepth(receivedWallMillis);
                        } else if (validOffset) {
                            // Depth 10 with offset -1.2 gives 8.8 below the keel; depth 0.5 with
                            // offset -1 would be -0.5 and is clamped to 0.
                            double belowKeel = Math.max(0.0d, depth + offset);
                            if (!isInRange(belowKeel, 0.0d, 13_000.0d)) {
                                updateDepthTime();
                                break;
                            }
                            depthTime = receivedWallMillis;
                            if (isNotOlder(receivedWallMillis, depthBelowKeelTime)) {
                                depthBelowKeel = belowKeel;
                                depthBelowKeelTime = receivedWallMillis;
                                keelDepthDerived = true;
                            }
                            expireSurfaceDepth(receivedWallMillis);
                        } else {
                            // With a blank offset the depth still counts as a measurement, so both
                            // older derived depths expire and neither is refreshed.
                            depthTime = receivedWallMillis;
                            expireSurfaceDepth(receivedWallMillis);
                            expireKeelDepth(receivedWallMillis);
                        }
                    }
                    updateDepthTime();
                }
                break;
            }

            case "RSA": {
                accepted = true;
                // The starboard angle is in field 1 with its status in field 2. The port angle in
                // field 3, with status in field 4, is tried only when the starboard reading was
                // not taken because it was inactive, out of range or older.
                double starboard = parseDoubleField(f, 1);
                if (isActiveStatus(f, 2)
                        && isInRange(starboard, -180.0d, 180.0d)
                        && isNotOlder(receivedWallMillis, rudderAngleTime)) {
                    rudderAngle = starboard;
                    rudderAngleTime = receivedWallMillis;
                } else if (isActiveStatus(f, 4)) {
                    double port = parseDoubleField(f, 3);
                    if (isInRange(port, -180.0d, 180.0d)
                            && isNotOlder(receivedWallMillis, rudderAngleTime)) {
                        rudderAngle = port;
                        rudderAngleTime = receivedWallMillis;
                    }
                }
                // The sensor group time is recomputed even when no rudder angle was stored.
                updateSensorTime();
                break;
            }

            case "RPM": {
                accepted = true;
                // Field 5 is the status, blank or "A", and field 3 the revolutions, limited to 0
                // to 1000000.
                boolean active = isActiveStatus(f, 5);
                if (active) {
                    double rpm = parseDoubleField(f, 3);
                    if (isInRange(rpm, 0.0d, 1_000_000.0d)
                            && isNotOlder(receivedWallMillis, engineRpmTime)) {
                        engineRpm = rpm;
                        engineRpmTime = receivedWallMillis;
                    }
                }
                updateSensorTime();
                break;
            }

            case "VWR":
            case "VWT": {
                accepted = true;
                // Field 1 is the angle and field 2 its side: 30 with "L" becomes -30, and a
                // missing side gives NaN, so the stored angle stays. Speed comes from field 3 as
                // written, or else from field 5 with the unit in field 6.
                double signedAngle = signByLeftRightIgnoreCase(
                        parseDoubleField(f, 1), getTrimmedField(f, 2));
                double windSpeed = parseDoubleField(f, 3);
                if (!isFiniteNumber(windSpeed)) {
                    windSpeed = parseSpeedWithUnit(f, 5, 6);
                }
                // VWR writes the relative wind slots and VWT the true wind slots; both share the
                // same field layout.
                boolean relative = type.equals("VWR");
                if (isInRange(signedAngle, -360.0d, 360.0d)) {
                    if (relative) {
                        if (isNotOlder(receivedWallMillis, relativeWindAngleTime)) {
                            relativeWindAngle = signedAngle;
                            relativeWindAngleTime = receivedWallMillis;
                        }
                    } else if (isNotOlder(receivedWallMillis, trueWindAngleTime)) {
                        trueWindAngle = signedAngle;
                        trueWindAngleTime = receivedWallMillis;
                    }
                }
                if (isValidSpeed(windSpeed)) {
                    if (relative) {
                        if (isNotOlder(receivedWallMillis, relativeWindSpeedTime)) {
                            relativeWindSpeed = windSpeed;
                            relativeWindSpeedTime = receivedWallMillis;
                        }
                    } else if (isNotOlder(receivedWallMillis, trueWindSpeedTime)) {
                        trueWindSpeed = windSpeed;
                        trueWindSpeedTime = receivedWallMillis;
                    }
                }
                updateWindTime();
                break;
            }

            case "XDR": {
                accepted = true;
                // XDR carries quadruplets of transducer type, value, unit and
                // name; the latest value of each known measurement is kept.
                for (int index = 1; index + 3 < f.length; index += 4) {
                    String transducer = getTrimmedField(f, index)
                            .toUpperCase(Locale.US);
                    double value = parseDoubleField(f, index + 1);
                    String unit = getTrimmedField(f, index + 2)
                            .toUpperCase(Locale.US);
                    String name = getTrimmedField(f, index + 3)
                            .toUpperCase(Locale.US);
                    if (!isFiniteNumber(value)) {
                        continue;
                    }
                    // Pressure uses the group's own unit: "B" is scaled by 1000, and any other
                    // unit is kept as written and must fall within 100 to 2000.
                    if ("P".equals(transducer)) {
                        double bar = parseBarPressure(value, unit);
                        if (isFiniteNumber(bar)
                                && isNotOlder(receivedWallMillis, barometricPressureTime)) {
                            barometricPressure = bar;
                            barometricPressureTime = receivedWallMillis;
                        }
                    } else if ("C".equals(transducer)
                            && isInRange(value, -100.0d, 200.0d)
                            && isNotOlder(receivedWallMillis, airTemperatureTime)) {
                        airTemperature = value;
                        airTemperatureTime = receivedWallMillis;
                    } else if ("H".equals(transducer)
                            && isInRange(value, 0.0d, 100.0d)
                            && isNotOlder(receivedWallMillis, relativeHumidityTime)) {
                        relativeHumidity = value;
                        relativeHumidityTime = receivedWallMillis;
                    } else if ("U".equals(transducer)
                            || name.contains("VOLT")
                            || "V".equals(unit)) {
                        if (isInRange(value, -100_000.0d, 100_000.0d)
                                && isNotOlder(receivedWallMillis, voltageTime)) {
                            voltage = value;
                            voltageTime = receivedWallMillis;
                        }
                    } else if ("I".equals(transducer)
                            || name.contains("AMP")
                            || "A".equals(unit)) {
                        if (isInRange(value, -10_000_000.0d, 10_000_000.0d)
                                && isNotOlder(receivedWallMillis, currentTime)) {
                            current = value;
                            currentTime = receivedWallMillis;
                        }
                    }
                }
                updateSensorTime();
                break;
            }

            default:
                // An unknown type returns false without counting as rejected.
                accepted = false;
                break;
            }
        }

        if (!accepted) {
            return false;
        }

        // Counting, clock references and the type set are touched only for accepted sentences.
        acceptedSentenceCount++;
        // Taking the maximum keeps an out-of-order arrival from moving lastSentenceTime backwards.
        lastSentenceTime = Math.max(lastSentenceTime, receivedWallMillis);
        // A non-positive elapsed time leaves both clock-jump references as they were, so the jump
        // test stays tied to the last sentence that carried both clocks.
        if (receivedElapsedMillis > 0L) {
            lastArrivalTime = receivedWallMillis;
            lastSourceTime = receivedElapsedMillis;
        }
        recentSentenceTypes.add(type);
        // Keep only the 64 most recently added sentence types.
        while (recentSentenceTypes.size() > 64) {
            // Removes the earliest inserted type; each call adds at most one type, so this
            // normally runs once.
            Iterator<String> iterator = recentSentenceTypes.iterator();
            if (!iterator.hasNext()) break;
            iterator.next();
            iterator.remove();
        }
        // Published on the newest data time, which the throttle compares against lastSnapshotTime.
        publishFrequentSnapshotIfDue(lastSentenceTime);
        return true;
    }

    /**
     * Parses the coordinates at the given field indices and stores them if this sentence is not
     * older than the stored position. The return value reports only whether this sentence held an
     * active, finite fix, even when the timestamp check kept the stored position; RMC relies on
     * that to gate speed and course.
     */
    public boolean updatePosition(
            @Nullable String[] fields,
            int latIndex,
            int latHemisphereIndex,
            int lonIndex,
            int lonHemisphereIndex,
            boolean receiverActive,
            long receivedWallMillis) {
        double latitude = parseCoordinate(fields, latIndex, latHemisphereIndex, true);
        double longitude = parseCoordinate(fields, lonIndex, lonHemisphereIndex, false);
        boolean valid = receiverActive
                && isFiniteNumber(latitude)
                && isFiniteNumber(longitude);

        // The last position is kept when a newer sentence reports no fix.
        if (isNotOlder(receivedWallMillis, positionTime)) {
            positionTime = receivedWallMillis;
            // positionValid follows the newest sentence, so a no-fix report turns it false while
            // position keeps the last good coordinates.
            positionValid = valid;
            if (valid) {
                position = new LatLng(latitude, longitude);
            }
        }
        return valid;
    }

    /**
     * Advances utcTime to the arrival time when that is not older; utcTime always holds an arrival
     * time.
     */
    public void setUtcTime(@Nullable String rawTime, long receivedWallMillis) {
        if (isNotOlder(receivedWallMillis, utcTime)) {
            utcTime = receivedWallMillis;
        }
    }

    /**
     * Uses the VHW layout: speed in field 5 as written, or else field 7 with the unit in field 8,
     * so 18.52 with "K" becomes 10. The depth group time is recomputed on every call, including
     * calls that stored nothing.
     */
    public void updateWaterSpeed(
            @Nullable String[] fields,
            long receivedWallMillis) {
        double knots = parseDoubleField(fields, 5);
        if (!isFiniteNumber(knots)) {
            knots = parseSpeedWithUnit(fields, 7, 8);
        }
        if (isValidSpeed(knots)
                && isNotOlder(receivedWallMillis, waterSpeedTime)) {
            waterSpeed = knots;
            waterSpeedTime = receivedWallMillis;
        }
        updateDepthTime();
    }

    /**
     * Copies the live fields into locals and builds six group objects plus the type set and
     * counters, then installs them as one new GpsState. The argument only becomes lastSnapshotTime
     * for the throttle; the counts captured here let snapshot() tell whether this build is
     * current.
     */
    public void publishSnapshot(long receivedWallMillis) {
        LatLng receiverPosition = position;
        boolean receiverPositionValid = positionValid;
        int receiverSatelliteCount = satelliteCount;
        int receiverSatellitesInView = satellitesInView;
        double receiverHdop = hdop;
        double receiverHorizontalError = horizontalError;
        double receiverAltitude = altitude;
        double receiverSpeedOverGround = speedOverGround;
        double receiverCourseOverGround = courseOverGround;
        long receiverSpeedTime = speedOverGroundTime;
        long receiverCourseTime = courseOverGroundTime;
        long receiverSatelliteTime = satelliteCountTime;
        long receiverSatellitesInViewTime = satellitesInViewTime;
        long receiverPositionTime = positionTime;

        double receiverTrueHeading = trueHeading;
        double receiverMagneticHeading = magneticHeading;
        double receiverRateOfTurn = rateOfTurn;
        long receiverTrueHeadingTime = trueHeadingTime;
        long receiverMagneticHeadingTime = magneticHeadingTime;
        long receiverRateOfTurnTime = rateOfTurnTime;
        long receiverHeadingTime = headingTime;

        double receiverRelativeWindAngle = relativeWindAngle;
        double receiverRelativeWindSpeed = relativeWindSpeed;
        double receiverTrueWindAngle = trueWindAngle;
        double receiverWindDirection = windDirection;
        double receiverTrueWindSpeed = trueWindSpeed;
        long receiverRelativeWindAngleTime = relativeWindAngleTime;
        long receiverRelativeWindSpeedTime = relativeWindSpeedTime;
        long receiverTrueWindAngleTime = trueWindAngleTime;
        long receiverWindDirectionTime = windDirectionTime;
        long receiverTrueWindSpeedTime = trueWindSpeedTime;
        long receiverWindTime = windTime;

        double receiverDepthBelowTransducer = depthBelowTransducer;
        double receiverDepthBelowSurface = depthBelowSurface;
        double receiverDepthBelowKeel = depthBelowKeel;
        double receiverWaterTemperature = waterTemperature;
        double receiverWaterSpeed = waterSpeed;
        double receiverTotalDistance = totalDistance;
        double receiverTripDistance = tripDistance;
        long receiverDepthBelowTransducerTime = depthBelowTransducerTime;
        long receiverDepthBelowSurfaceTime = depthBelowSurfaceTime;
        long receiverDepthBelowKeelTime = depthBelowKeelTime;
        long receiverWaterTemperatureTime = waterTemperatureTime;
        long receiverWaterSpeedTime = waterSpeedTime;
        long receiverTotalDistanceTime = totalDistanceTime;
        long receiverTripDistanceTime = tripDistanceTime;
        long receiverDepthGroupTime = depthGroupTime;

        double receiverRudderAngle = rudderAngle;
        double receiverEngineRpm = engineRpm;
        double receiverBarometricPressure = barometricPressure;
        double receiverAirTemperature = airTemperature;
        double receiverRelativeHumidity = relativeHumidity;
        double receiverVoltage = voltage;
        double receiverCurrent = current;
        long receiverRudderAngleTime = rudderAngleTime;
        long receiverEngineRpmTime = engineRpmTime;
        long receiverBarometricPressureTime = barometricPressureTime;
        long receiverAirTemperatureTime = airTemperatureTime;
        long receiverRelativeHumidityTime = relativeHumidityTime;
        long receiverVoltageTime = voltageTime;
        long receiverCurrentTime = currentTime;
        long receiverSensorGroupTime = sensorGroupTime;

        double receiverCrossTrackError = crossTrackError;
        double receiverBearingToWaypoint = bearingToWaypoint;
        double receiverDistanceToWaypoint = distanceToWaypoint;
        String receiverDestinationId = destinationId;
        String receiverTextMessage = textMessage;
        long receiverWaypointTime = waypointTime;

        // Arguments are positional: the values come first, then speed, course, satellite,
        // satellites-in-view and position times, and the order must match the constructor.
        FixStatus nextState = new FixStatus(
                receiverPosition,
                receiverPositionValid,
                receiverSatelliteCount,
                receiverSatellitesInView,
                receiverHdop,
                receiverHorizontalError,
                receiverAltitude,
                receiverSpeedOverGround,
                receiverCourseOverGround,
                receiverSpeedTime,
                receiverCourseTime,
                receiverSatelliteTime,
                receiverSatellitesInViewTime,
                receiverPositionTime);

        FixCoordinates nextHeadingState = new FixCoordinates(
                receiverTrueHeading,
                receiverMagneticHeading,
                receiverRateOfTurn,
                receiverTrueHeadingTime,
                receiverMagneticHeadingTime,
                receiverRateOfTurnTime,
                receiverHeadingTime);

        WindData nextWindState = new WindData(
                receiverRelativeWindAngle,
                receiverRelativeWindSpeed,
                receiverTrueWindAngle,
                receiverWindDirection,
                receiverTrueWindSpeed,
                receiverRelativeWindAngleTime,
                receiverRelativeWindSpeedTime,
                receiverTrueWindAngleTime,
                receiverWindDirectionTime,
                receiverTrueWindSpeedTime,
                receiverWindTime);

        // The water group and the sensor group share the MeasurementData type, each taking seven
        // values, seven matching timestamps and then the group time, in that order.
        MeasurementData nextWaterState = new MeasurementData(
                receiverDepthBelowTransducer,
                receiverDepthBelowSurface,
                receiverDepthBelowKeel,
                receiverWaterTemperature,
                receiverWaterSpeed,
                receiverTotalDistance,
                receiverTripDistance,
                receiverDepthBelowTransducerTime,
                receiverDepthBelowSurfaceTime,
                receiverDepthBelowKeelTime,
                receiverWaterTemperatureTime,
                receiverWaterSpeedTime,
                receiverTotalDistanceTime,
                receiverTripDistanceTime,
                receiverDepthGroupTime);

        MeasurementData nextSensorState = new MeasurementData(
                receiverRudderAngle,
                receiverEngineRpm,
                receiverBarometricPressure,
                receiverAirTemperature,
                receiverRelativeHumidity,
                receiverVoltage,
                receiverCurrent,
                receiverRudderAngleTime,
                receiverEngineRpmTime,
                receiverBarometricPressureTime,
                receiverAirTemperatureTime,
                receiverRelativeHumidityTime,
                receiverVoltageTime,
                receiverCurrentTime,
                receiverSensorGroupTime);

        NmeaFix nextAuxiliaryState = new NmeaFix(
                receiverCrossTrackError,
                receiverBearingToWaypoint,
                receiverDistanceToWaypoint,
                receiverDestinationId,
                receiverTextMessage,
                receiverWaypointTime);

        // The live set itself is passed along as it stands.
        LinkedHashSet<String> nextSentenceTypes =
                recentSentenceTypes;
        long nextAcceptedSentenceCount = acceptedSentenceCount;
        long nextRejectedSentenceCount = rejectedSentenceCount;
        long nextLastSentenceTime = lastSentenceTime;

        snapshot = new GpsState(
                nextState,
                nextHeadingState,
                nextWindState,
                nextWaterState,
                nextSensorState,
                nextAuxiliaryState,
                nextSentenceTypes,
                nextAcceptedSentenceCount,
                nextRejectedSentenceCount,
                nextLastSentenceTime);
        // Recording the counts captured here is what stops snapshot() from rebuilding again until
        // another sentence is counted.
        lastSnapshotTime = receivedWallMillis;
        snapshotAcceptedCount = acceptedSentenceCount;
        snapshotRejectedCount = rejectedSentenceCount;
    }

    /**
     * Estimates horizontal error as five times HDOP with a floor of three: HDOP 1.2 gives 6, and
     * HDOP 0.4 gives 2, which is raised to 3. It shares horizontalErrorTime with GST, so the newer
     * source wins.
     */
    public void updateHorizontalError(long receivedWallMillis) {
        if (isValidDop(hdop)
                && isNotOlder(receivedWallMillis, horizontalErrorTime)) {
            // Estimate from HDOP: five units per HDOP, at least three.
            double estimate = Math.max(3.0d, hdop * 5.0d);
            if (isInRange(estimate, 0.0d, 10_000_000.0d)) {
                horizontalError = estimate;
                horizontalErrorTime = receivedWallMillis;
            }
        }
    }

    /**
     * Newest of the five wind timestamps; a wind sentence that stored nothing leaves it unchanged.
     */
    public void updateWindTime() {
        windTime = Math.max(
                Math.max(relativeWindAngleTime, relativeWindSpeedTime),
                Math.max(
                        Math.max(trueWindAngleTime, windDirectionTime),
                        trueWindSpeedTime));
    }

    /**
     * depthTime is part of the maximum, so a DBT or DPT that only refreshed depthTime still
     * advances the group time.
     */
    public void updateDepthTime() {
        depthGroupTime = Math.max(
                Math.max(depthBelowTransducerTime, depthBelowSurfaceTime),
                Math.max(
                        Math.max(depthBelowKeelTime, waterTemperatureTime),
                        Math.max(waterSpeedTime, totalDistanceTime)));
        depthGroupTime = Math.max(
                depthGroupTime,
                Math.max(tripDistanceTime, depthTime));
    }

    /**
     * Clears the keel depth only when it was derived from a DPT offset and is not newer than the
     * measurement; a measured DBK value is never cleared here.
     */
    public void expireKeelDepth(long measurementTime) {
        if (keelDepthDerived
                && isNotOlder(measurementTime, depthBelowKeelTime)) {
            depthBelowKeel = Double.NaN;
            depthBelowKeelTime = 0L;
            keelDepthDerived = false;
        }
    }

    /**
     * The same rule for the surface depth: only a derived value no newer than the measurement is
     * cleared, and its timestamp returns to 0 so any later value is accepted.
     */
    public void expireSurfaceDepth(long measurementTime) {
        if (surfaceDepthDerived
                && isNotOlder(measurementTime, depthBelowSurfaceTime)) {
            depthBelowSurface = Double.NaN;
            depthBelowSurfaceTime = 0L;
            surfaceDepthDerived = false;
        }
    }

    /**
     * Newest of the seven sensor timestamps, computed as two rounds of pairwise maxima.
     */
    public void updateSensorTime() {
        sensorGroupTime = Math.max(
                Math.max(barometricPressureTime, engineRpmTime),
                Math.max(relativeHumidityTime, airTemperatureTime));
        sensorGroupTime = Math.max(
                Math.max(sensorGroupTime, voltageTime),
                Math.max(currentTime, rudderAngleTime));
    }

    /**
     * Newest of the waypoint timestamps and the text message time, so TXT, AIT and ALR sentences
     * also advance the waypoint group.
     */
    public void updateWaypointTime() {
        waypointTime = Math.max(crossTrackErrorTime, bearingToWaypointTime);
        waypointTime = Math.max(waypointTime, distanceToWaypointTime);
        waypointTime = Math.max(waypointTime, bearingAuxTime);
        waypointTime = Math.max(waypointTime, destinationIdTime);
        waypointTime = Math.max(waypointTime, textMessageTime);
    }

    // Returns the three-letter sentence type and the fields, or null when the
    // sentence is malformed or fails its checksum.
    @Nullable
    private static Tuple parsePrimarySentence(@Nullable String sentence) {
        // Every refusal returns null, and the caller counts it as rejected.
        if (sentence == null) return null;
        String trimmed = sentence.trim();
        // A sentence needs at least six characters and must start with "$" or "!"; surrounding
        // whitespace is trimmed first.
        if (trimmed.length() < 6 || trimmed.length() > MAX_SENTENCE_LENGTH
                || (trimmed.charAt(0) != '$' && trimmed.charAt(0) != '!')) {
            return null;
        }

        // The checksum is optional, but when a "*" is present exactly two characters must follow
        // it.
        int checksumStart = trimmed.indexOf('*');
        int payloadEnd = checksumStart >= 0
                ? checksumStart
                : trimmed.length();
        if (checksumStart >= 0) {
            if (checksumStart + 3 != trimmed.length()) return null;
            final int expected;
            try {
                expected = Integer.parseInt(
                        trimmed.substring(checksumStart + 1,
                                checksumStart + 3), 16);
            } catch (NumberFormatException ignored) {
                return null;
            }

            int actual = 0;
            // The checksum is the XOR of every character between the start character and "*",
            // compared with the low 8 bits: "$AB*03" passes because 0x41 XOR 0x42 is 0x03.
            for (int i = 1; i < checksumStart; i++) {
                actual ^= trimmed.charAt(i);
            }
            if ((actual & 0xFF) != expected) return null;
        }

        String payload = trimmed.substring(1, payloadEnd);
        // A limit of -1 keeps trailing empty fields so indices stay aligned: "A,,B," splits into
        // four fields.
        String[] fields = payload.split(",", -1);
        if (fields.length == 0 || fields[0].length() < 3) return null;
        String header = fields[0].toUpperCase(Locale.US);
        // Uses the last three letters whatever the talker prefix; "AITXT" is renamed "AIT" so it
        // reaches its own case.
        String type = header.substring(header.length() - 3);
        if ("TXT".equals(type) && header.endsWith("AITXT")) {
            type = "AIT";
        }

        // Position sentences must carry enough fields.
        if ("RMC".equals(type) || "GGA".equals(type) || "GNS".equals(type)) {
            if (fields.length < 10) return null;
        } else if ("GLL".equals(type) && fields.length < 7) {
            return null;
        }

        return new Tuple(type, fields, false);
    }

    /**
     * A blank status counts as active, so sentences that leave the status field empty are still
     * used; "V" or any other text is inactive.
     */
    public static boolean isActiveStatus(@Nullable String[] fields, int index) {
        String status = getTrimmedField(fields, index);
        return status.length() == 0 || "A".equalsIgnoreCase(status);
    }

    /**
     * Converts a ddmm.mmmm or dddmm.mmmm field into signed decimal degrees. It returns NaN for a
     * blank or negative value, a hemisphere letter that does not fit the axis, minutes of 60 or
     * more, or a result beyond 90 or 180 degrees.
     */
    public static double parseCoordinate(
            @Nullable String[] fields,
            int valueIndex,
            int hemisphereIndex,
            boolean latitude) {
        double raw = parseDoubleField(fields, valueIndex);
        String hemisphere =
                getTrimmedField(fields, hemisphereIndex)
                        .toUpperCase(Locale.US);
        boolean validHemisphere = latitude
                ? "N".equals(hemisphere) || "S".equals(hemisphere)
                : "E".equals(hemisphere) || "W".equals(hemisphere);

        if (!isFiniteNumber(raw) || raw < 0.0d || !validHemisphere) {
            return Double.NaN;
        }

        // NMEA latitude/longitude is degrees followed by decimal minutes. A blank
        // or malformed hemisphere is rejected.
        double degrees = Math.floor(raw / 100.0d);
        double minutes = raw - degrees * 100.0d;
        // 4807.038 gives 48 degrees and 7.038 minutes, so 48.1173; 4860.0 has 60 minutes and is
        // refused.
        if (minutes < 0.0d || minutes >= 60.0d) return Double.NaN;

        double value = degrees + minutes / 60.0d;
        if ("S".equals(hemisphere) || "W".equals(hemisphere)) {
            value = -value;
        }

        double limit = latitude ? 90.0d : 180.0d;
        // Longitude 18100.0 becomes 181 degrees and is refused; latitude is limited to 90 degrees.
        return Math.abs(value) <= limit ? value : Double.NaN;
    }

    /**
     * A blank or non-numeric field gives NaN. Double.parseDouble also accepts "NaN" and
     * "Infinity", which then fail the finiteness checks in the callers.
     */
    public static double parseDoubleField(@Nullable String[] fields, int index) {
        try {
            String value = getTrimmedField(fields, index);
            return value.length() == 0 ? Double.NaN : Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    /**
     * Wraps any finite number into 0 to 360: 370 becomes 10 and -90 becomes 270.
     */
    public static double parseBearing(@Nullable String[] fields, int index) {
        double value = parseDoubleField(fields, index);
        if (!isFiniteNumber(value)) return Double.NaN;
        value %= 360.0d;
        if (!isFiniteNumber(value)) return Double.NaN;
        return value < 0.0d ? value + 360.0d : value;
    }

    /**
     * Falls back whenever the metre value is invalid, not only when it is blank; NaN comes back
     * when no unit gives a depth from 0 to 12000 metres.
     */
    public static double parseDepth(@Nullable String[] fields) {
        // Prefer metres, then fall back to feet and fathoms converted to metres.
        double meters = parseDoubleField(fields, 3);
        if (isValidDepth(meters)) return meters;

        double feet = parseDoubleField(fields, 1);
        if (isFiniteNumber(feet)) {
            double converted = feet * METERS_PER_FOOT;
            if (isValidDepth(converted)) return converted;
        }

        double fathoms = parseDoubleField(fields, 5);
        if (isFiniteNumber(fathoms)) {
            double converted = fathoms * METERS_PER_FATHOM;
            if (isValidDepth(converted)) return converted;
        }

        return Double.NaN;
    }

    /**
     * Reads fixed field 3 and unit field 5; "K" divides by 1.852, so 1.852 becomes 1.0, and any
     * other unit keeps the value. APB and XTE use it for the cross-track distance.
     */
    public static double parseSpeedKnots(@Nullable String[] fields) {
        double value = parseDoubleField(fields, 3);
        String unit = getTrimmedField(fields, 5).toUpperCase(Locale.US);
        if (!isFiniteNumber(value)) return Double.NaN;
        // Field 3 is divided by 1.852 when field 5 is "K".
        if ("K".equals(unit)) {
            return value / 1.852d;
        }
        return value;
    }

    /**
     * A result outside 0 to 1000 knots becomes NaN, so callers never store a value this method
     * rejects.
     */
    public static double parseSpeedWithUnit(
            @Nullable String[] fields,
            int valueIndex,
            int unitIndex) {
        double value = parseDoubleField(fields, valueIndex);
        String unit = getTrimmedField(fields, unitIndex).toUpperCase(Locale.US);
        if (!isFiniteNumber(value)) return Double.NaN;
        // Converts "M", "K" and "S" units to knots; any other unit is taken
        // as knots.
        if ("M".equals(unit)) {
            value /= METERS_PER_KNOT;
        } else if ("K".equals(unit)) {
            value /= 1.852d;
        } else if ("S".equals(unit)) {
            value /= 1.150779d;
        }
        return isValidSpeed(value) ? value : Double.NaN;
    }

    /**
     * Scales bar by 1000 and accepts only results from 100 to 2000: 1.013 "B" becomes 1013, 1013
     * with a blank unit stays 1013, and 29.9 with "I" is refused.
     */
    public static double parseBarPressure(double value, @Nullable String unit) {
        if (!isFiniteNumber(value)) return Double.NaN;
        if ("B".equalsIgnoreCase(unit)) value *= 1_000.0d;
        return isInRange(value, 100.0d, 2_000.0d) ? value : Double.NaN;
    }

    /**
     * The sign of the magnitude is ignored and the direction sets it: -2 with "R" gives 2. A
     * direction other than L or R gives NaN.
     */
    public static double signByLeftRight(double magnitude, @Nullable String direction) {
        if (!isFiniteNumber(magnitude)) return Double.NaN;
        String value = direction == null ? ""
                : direction.toUpperCase(Locale.US);
        if ("L".equals(value)) return -Math.abs(magnitude);
        if ("R".equals(value)) return Math.abs(magnitude);
        return Double.NaN;
    }

    /**
     * Same rule as signByLeftRight, with the letter compared ignoring case.
     */
    public static double signByLeftRightIgnoreCase(
            double magnitude,
            @Nullable String direction) {
        if (!isFiniteNumber(magnitude)) return Double.NaN;
        if ("L".equalsIgnoreCase(direction)) return -Math.abs(magnitude);
        if ("R".equalsIgnoreCase(direction)) return Math.abs(magnitude);
        return Double.NaN;
    }

    /**
     * A blank or non-integer field gives -1; "08" gives 8 and "8.0" gives -1, which callers treat
     * as missing.
     */
    public static int parseIntField(@Nullable String[] fields, int index) {
        try {
            String value = getTrimmedField(fields, index);
            return value.length() == 0 ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Skips empty fields and separates the rest with single spaces; a start past the end gives "".
     */
    public static String joinFields(@Nullable String[] fields, int start) {
        StringBuilder builder = new StringBuilder();
        int first = Math.max(0, start);
        for (int i = first; i < fields.length; i++) {
            String value = getTrimmedField(fields, i);
            if (value.length() == 0) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Never returns null: a null array, an index out of range or a null entry all give "", so
     * callers can call length() straight away.
     */
    public static String getTrimmedField(@Nullable String[] fields, int index) {
        if (fields == null || index < 0 || index >= fields.length) return "";
        String value = fields[index];
        return value == null ? "" : value.trim();
    }

    public static boolean isFiniteNumber(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static boolean isValidDop(double value) {
        return isInRange(value, 0.0d, MAX_DOP);
    }

    public static boolean isValidDepth(double value) {
        return isInRange(value, 0.0d, MAX_DEPTH_METERS);
    }

    public static boolean isValidSpeed(double value) {
        return isInRange(value, 0.0d, 1_000.0d);
    }

    /**
     * NaN and infinities always fail; both bounds are inclusive.
     */
    public static boolean isInRange(double value, double min, double max) {
        return isFiniteNumber(value) && value >= min && value <= max;
    }

    /**
     * Ties are accepted, so a second sentence with the same arrival time overwrites the first; a
     * stored time of 0 accepts any non-negative candidate.
     */
    public static boolean isNotOlder(long candidateMillis, long existingMillis) {
        return candidateMillis >= existingMillis;
    }

    /**
     * First publish after a reset happens at once; after that, with the last snapshot at 1000, a
     * sentence at 1200 waits and one at 1250 publishes.
     */
    private void publishFrequentSnapshotIfDue(long receivedWallMillis) {
        if (lastSnapshotTime == 0L
                || receivedWallMillis - lastSnapshotTime >= 250L) {
            publishSnapshot(receivedWallMillis);
        }
    }
}
