/*
 * Immutable viewport over a Mercator plane: a center, a resolution in projected meters per pixel,
 * and a pixel size, with the center cached as projected origin coordinates. Screen and geographic
 * positions convert through that origin. Pixel y grows downward, and X differences are wrapped by
 * the world width so points across the antimeridian land beside the center. Recentering and
 * zooming return new instances.
 */
package app.geo;

public final class MapView {
    /**
     * Projected width of 360 degrees of longitude, used as the wrap period for X.
     */
    public static final double WORLD_WIDTH =
            GeoUtils.lngToMercatorX(180) - GeoUtils.lngToMercatorX(-180);
    public static final double HALF_WORLD_WIDTH = WORLD_WIDTH * 0.5;

    public final float width, height;
    public final double resolution;
    public final LatLng center;
    public final double originX, originY;

    /**
     * Resolution is clamped to [0.02, 200000] and each side to at least 1 pixel, so later
     * divisions by resolution never see zero.
     */
    public MapView(LatLng center, double resolution, float width, float height) {
        this.center = center;
        this.resolution = Math.max(0.02, Math.min(200000, resolution));
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        originX = GeoUtils.lngToMercatorX(center.lng);
        originY = GeoUtils.latToMercatorY(center.lat);
    }

    /**
     * The center pixel (width/2, height/2) maps back to the origin. Y is subtracted because screen
     * y grows downward while projected Y grows northward. X is wrapped before conversion so the
     * longitude stays in range.
     */
    public LatLng screenToLatLng(float x, float y) {
        double worldX = originX + (x - width * 0.5) * resolution;
        double worldY = originY - (y - height * 0.5) * resolution;
        return new LatLng(
                GeoUtils.mercatorYToLat(worldY),
                GeoUtils.xToLng(wrapWorldX(worldX))
        );
    }

    public static double wrapWorldX(double worldX) {
        if (!isFinite(worldX)) return Double.NaN;
        double wrapped = worldX % WORLD_WIDTH;
        if (wrapped < -HALF_WORLD_WIDTH) {
            wrapped += WORLD_WIDTH;
        } else if (wrapped > HALF_WORLD_WIDTH) {
            wrapped -= WORLD_WIDTH;
        }
        return wrapped;
    }

    public static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Takes the shorter way round: a difference beyond half the world width is shifted by a full
     * width. So with the center at 179°, a point at -179° shows just right of center.
     */
    public float latLngToScreenX(LatLng ll) {
        double diff = GeoUtils.lngToMercatorX(ll.lng) - originX;
        if (isFinite(diff)) {
            diff %= WORLD_WIDTH;
            if (diff < -HALF_WORLD_WIDTH) {
                diff += WORLD_WIDTH;
            } else if (diff > HALF_WORLD_WIDTH) {
                diff -= WORLD_WIDTH;
            }
        }
        return (float) (width * 0.5 + diff / resolution);
    }

    public float mercYToScreenY(double mercY) {
        return (float) (height * 0.5 - (mercY - originY) / resolution);
    }

    public float latLngToScreenY(LatLng ll) {
        return mercYToScreenY(GeoUtils.latToMercatorY(ll.lat));
    }

    public float worldXToScreenX(double worldX) {
        double diff = worldX - originX;
        if (isFinite(diff)) {
            diff %= WORLD_WIDTH;
            if (diff < -HALF_WORLD_WIDTH) {
                diff += WORLD_WIDTH;
            } else if (diff > HALF_WORLD_WIDTH) {
                diff -= WORLD_WIDTH;
            }
        }
        return (float) (width * 0.5 + diff / resolution);
    }

    public float getHeight() {
        return height;
    }

    public double getResolution() {
        return resolution;
    }

    public float getWidth() {
        return width;
    }

    /**
     * The corners are passed as bottom latitude, left longitude, top latitude and right longitude;
     * when the view crosses 180° the left longitude is greater than the right one.
     */
    public GeoBounds computeBounds() {
        LatLng topLeft = screenToLatLng(0, 0);
        LatLng bottomRight = screenToLatLng(width, height);
        double widthMeters = width * resolution;
        // When the view spans the whole world, use the full longitude range.
        if (!isFinite(widthMeters) || widthMeters >= WORLD_WIDTH) {
            return new GeoBounds(
                    bottomRight.lat,
                    -180,
                    topLeft.lat,
                    180
            );
        }
        return new GeoBounds(
                bottomRight.lat,
                topLeft.lng,
                topLeft.lat,
                bottomRight.lng
        );
    }

    public MapView withCenter(LatLng newCenter) {
        return new MapView(newCenter, resolution, width, height);
    }

    /**
     * A non-finite anchor or a NaN ratio returns this view. Otherwise the ratio is clamped to
     * [0.05, 20] and divides the resolution, so a ratio of 2 halves meters per pixel. The new
     * origin keeps the anchor's world position. X shifts by the anchor's pixel offset times the
     * change in resolution: 100 px right at resolution 10 with ratio 2 moves 100 × (10 − 5) = 500
     * map meters east. Y shifts by the anchor's projected Y before zooming minus its Y after.
     */
    public MapView zoomAt(float anchorX, float anchorY, double ratio) {
        if (!isFinite(anchorX) || !isFinite(anchorY) || Double.isNaN(ratio)) {
            return this;
        }
        LatLng anchor = screenToLatLng(anchorX, anchorY);
        double newResolution = Math.max(0.05, Math.min(20, ratio));
        MapView zoomed = new MapView(center, resolution / newResolution, width, height);
        LatLng movedAnchor = zoomed.screenToLatLng(anchorX, anchorY);

        // Shift the center so the anchor stays at the same screen position.
        double mercAnchorY = GeoUtils.latToMercatorY(anchor.lat);
        double mercMovedY = GeoUtils.latToMercatorY(movedAnchor.lat);
        double correctedWorldX = originX + (anchorX - width * 0.5) * (resolution - zoomed.resolution);
        double correctedWorldY = originY + mercAnchorY - mercMovedY;

        LatLng correctedCenter = new LatLng(
                GeoUtils.mercatorYToLat(correctedWorldY),
                GeoUtils.xToLng(wrapWorldX(correctedWorldX))
        );
        return new MapView(correctedCenter, zoomed.resolution, width, height);
    }
}
