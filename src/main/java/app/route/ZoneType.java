/*
 * Zone categories; ZoneSegment treats a null type as NO_GO.
 */
package app.route;

public enum ZoneType {
    LAND,
    DRYING,
    NO_GO,
    MARICULTURE,
    PROTECTED_AREA,
}
