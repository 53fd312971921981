/*
 * Maps free-form buoy and beacon symbol text to a fixed set of mark shapes. parse uppercases the
 * text, tests keyword substrings in a fixed order and falls back to GENERIC. NONE is never
 * returned here; Hazard2 assigns it to hazards that are not buoys or beacons.
 */
package app.route;

import java.util.Locale;

public enum BuoyShape {
  NONE,
  GENERIC,
  PORT_HAND,
  STARBOARD_HAND,
  NORTH_CARDINAL,
  EAST_CARDINAL,
  SOUTH_CARDINAL,
  WEST_CARDINAL,
  SAFE_WATER,
  ISOLATED_DANGER,
  SPECIAL_PURPOSE,
  LEADING_LINE;

  /**
   * The symbol must be non-null. The first matching check wins, so "boyspp01" becomes "BOYSPP01",
   * contains "BOYSPP" and yields SPECIAL_PURPOSE.
   */
  public static BuoyShape parse(String symbol) {
    // Locale.US keeps the uppercasing independent of the default locale. Cyrillic letters are
    // uppercased too, so the Cyrillic keyword below matches in either case.
    String key = symbol.toUpperCase(Locale.US);
    if (key.contains("STARBOARDHAND") || key.contains("STARBOARD_HAND")) {
      return STARBOARD_HAND;
    }
    if (key.contains("PORTHAND") || key.contains("PORT_HAND")) {
      return PORT_HAND;
    }
    if (key.contains("NORTHCARDINAL") || key.contains("NORTH_CARDINAL")) {
      return NORTH_CARDINAL;
    }
    if (key.contains("EASTCARDINAL") || key.contains("EAST_CARDINAL")) {
      return EAST_CARDINAL;
    }
    if (key.contains("SOUTHCARDINAL") || key.contains("SOUTH_CARDINAL")) {
      return SOUTH_CARDINAL;
    }
    if (key.contains("WESTCARDINAL") || key.contains("WEST_CARDINAL")) {
      return WEST_CARDINAL;
    }
    if (key.contains("SAFEWATER") || key.contains("SAFE_WATER")) {
      return SAFE_WATER;
    }
    if (key.contains("ISODANGER")
        || key.contains("ISOLATEDDANGER")
        || key.contains("ISOLATED_DANGER")) {
      return ISOLATED_DANGER;
    }
    if (key.contains("SPECIALPURPOSE")
        || key.contains("SPECIAL_PURPOSE")
        || key.contains("BCNSPP")
        || key.contains("BOYSPP")) {
      return SPECIAL_PURPOSE;
    }
    if (key.contains("LEADING")
        || key.contains("RANGE_LIGHT")
        || key.contains("RANGELIGHT")
        || key.contains("СТВОР")) {
      return LEADING_LINE;
    }
    return GENERIC;
  }
}
