/*
 * The kinds of point hazard; Chart keeps BUOY and BEACON even inside areas.
 */
package app.route;

public enum HazardType {
  ROCK,
  WRECK,
  OBSTRUCTION,
  PILE,
  BRIDGE_ABUTMENT,
  BUOY,
  BEACON,
  MOORING,
  PLATFORM,
  OTHER_HARD;
}
