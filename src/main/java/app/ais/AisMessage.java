/*
 * Holds one decoded AIS message as a mutable record. The message type, MMSI, position flag and
 * timestamp are fixed by the constructor, while every other field starts at its unset marker and
 * is assigned afterwards. The copy constructor duplicates a message field by field and marks the
 * copy, so that its toString returns a one-line summary instead of the default Object text.
 */
package app.ais;

import app.geo.LatLng;

import java.util.Locale;

/**
 * A decoded AIS message. Unset values are {@code NaN} for doubles, {@code -1} for numbers, empty for
 * strings and {@code null} for the position.
 */
public final class AisMessage {
    public final int messageType;

    public final int mmsi;

    public final boolean hasPosition;

    public final long timestamp;

    /**
     * Stays null until assigned; hasPosition is fixed at construction and is not checked against
     * this field.
     */
    public LatLng position;

    public double speed;

    public double course;

    public double heading;

    public int navStatus;

    public String name;

    public String callsign;

    public long imo;

    public String destination;

    public int destinationCode;

    public double draught;

    public int shipType;

    public int dimensionBow;

    public int dimensionStern;

    public int dimensionPort;

    public int dimensionStarboard;

    public int etaMonth;

    public int rateOfTurn;

    public int positionAccuracy;

    /** 1 for copies, whose {@link #toString()} prints a summary; 0 otherwise. */
    public final int format;

    /**
     * Leaves format at 0, so toString falls back to the Object form, and sets every optional field
     * to its unset marker; position is an object field, so it starts as null.
     */
    public AisMessage(int messageType, int mmsi, boolean hasPosition, long timestamp) {
        format = 0;
        this.messageType = messageType;
        this.mmsi = mmsi;
        this.hasPosition = hasPosition;
        this.timestamp = timestamp;
        speed = Double.NaN;
        course = Double.NaN;
        heading = Double.NaN;
        navStatus = -1;
        name = "";
        callsign = "";
        imo = -1;
        destinationCode = -1;
        destination = "";
        draught = Double.NaN;
        shipType = -1;
        dimensionBow = -1;
        dimensionStern = -1;
        dimensionPort = -1;
        dimensionStarboard = -1;
        etaMonth = -1;
        rateOfTurn = -1;
        positionAccuracy = -1;
    }

    /** Copies every field of {@code src}; the copy prints a summary in {@link #toString()}. */
    public AisMessage(AisMessage src) {
        // Marks the copy, so toString takes the summary branch.
        format = 1;
        messageType = src.messageType;
        mmsi = src.mmsi;
        hasPosition = src.hasPosition;
        timestamp = src.timestamp;
        // Copies the reference, so the copy and src share one LatLng instance; reassigning
        // position on either one does not affect the other.
        position = src.position;
        speed = src.speed;
        course = src.course;
        heading = src.heading;
        navStatus = src.navStatus;
        name = src.name;
        callsign = src.callsign;
        imo = src.imo;
        destination = src.destination;
        destinationCode = src.destinationCode;
        draught = src.draught;
        shipType = src.shipType;
        dimensionBow = src.dimensionBow;
        dimensionStern = src.dimensionStern;
        dimensionPort = src.dimensionPort;
        dimensionStarboard = src.dimensionStarboard;
        etaMonth = src.etaMonth;
        rateOfTurn = src.rateOfTurn;
        positionAccuracy = src.positionAccuracy;
    }

    @Override
    public String toString() {
        if (format == 1) {
            // Locale.US keeps a dot as the decimal separator whatever the default locale is, with
            // six decimals, e.g. a latitude of 59.5 prints as 59.500000.
            String pos = position == null ? "none" : String.format(Locale.US, "%.6f,%.6f", position.lat, position.lng);
            return "AIS type=" + messageType + " MMSI=" + mmsi + " name=" + name + " pos=" + pos;
        }
        // Messages built by the first constructor print Object's class name and hash code.
        return super.toString();
    }
}
