/*
 * Immutable view of the tile cells for one frame request, with every optional text field set to
 * empty and a fresh filter copy or default. The constructor sorts each cell in one pass by two
 * tests. The first is whether the cell lies inside the visible Mercator bounds of lastPosition,
 * shrunk by twice the resolution. The second is whether it is among the selected routes. Each cell
 * lands in exactly one of the four lists for visible or hidden, selected or unselected, and the
 * visible list holds every visible cell.
 */
package app.gauge;

import app.actions.Helpers;
import app.chart.FrameRequest;
import app.chart.RenderOptions;
import app.geo.LatLng;
import app.geo.GeoUtils;
import app.route.TextUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TileSelection {

    public final FrameRequest style;
    public final long timestamp;
    public final app.geo.MapView position;
    public final app.geo.MapView lastPosition;
    public final RenderOptions filter;
    public final int zoom;
    public final String name;
    public final String suffix;
    public final String language;
    public final List selected;
    public final List cells;
    public final CancelableRef handle;
    public final Set markedCells;
    public final Set pinnedCells;
    public HashMap indexByKey;
    public final boolean visible;
    public final int flags;
    public final List visibleCells;
    public final List visibleUnselected;
    public final List hiddenUnselected;
    public final List selectedVisible;
    public final List selectedHidden;

    public TileSelection(long timestamp, String name, FrameRequest style, app.geo.MapView position, app.geo.MapView lastPosition,
            int zoom, String suffix, String language, boolean visible, int flags, RenderOptions filter,
            ArrayList tiles, List routes, HashSet visibleCells,
            HashSet cachedCells, CancelableRef handle) {
        this.timestamp = timestamp;
        // Null strings become empty strings so later equals checks never see null.
        this.name = name == null ? "" : name;
        this.style = style;
        this.position = position;
        this.lastPosition = lastPosition;
        this.zoom = zoom;
        this.suffix = suffix == null ? "" : suffix;
        this.language = language != null ? language : "";
        this.visible = visible;
        this.flags = flags;
        // The filter is copied, so later changes to the caller's RenderOptions do not reach this
        // selection.
        this.filter = filter == null ? new RenderOptions() : filter.copy();
        this.handle = handle == null ? new CancelableRef() : handle;
        this.cells = Helpers.unmodifiableCopy(tiles);
        // visibleCells and cachedCells must not be null, since the HashSet copy constructor throws
        // on null.
        this.markedCells = Collections.unmodifiableSet(new HashSet<>(visibleCells));
        this.pinnedCells = Collections.unmodifiableSet(new HashSet<>(cachedCells));
        this.selected = routes == null ? Collections.emptyList() : TextUtils2.unmodifiableCopy(routes);
        if (position == null) {
            if (!this.cells.isEmpty()) {
                int firstSize = ((GridCell) this.cells.get(0)).size;
            }
        } else {
            MapView.getTileSizeForZoom(position.resolution);
        }
        ArrayList visibleTiles = new ArrayList();
        ArrayList hiddenTiles = new ArrayList();
        ArrayList selectedVisibleTiles = new ArrayList();
        ArrayList selectedHiddenTiles = new ArrayList();
        ArrayList visibleUnselectedTiles = new ArrayList();
        ArrayList hiddenUnselectedTiles = new ArrayList();
        // A hash set makes each selection lookup constant-time instead of a scan of the route
        // list.
        HashSet selectedSet = new HashSet();
        selectedSet.addAll(this.selected);
        for (GridCell tile : (List<GridCell>) this.cells) {
            boolean insideVisibleBounds = false;
            // Without lastPosition, or for a null cell, the cell counts as hidden.
            if (tile != null && lastPosition != null) {
                LatLng center = lastPosition.center;
                double centerMercatorX = GeoUtils.lngToMercatorX(center.lng);
                double centerMercatorY = GeoUtils.latToMercatorY(center.lat);
                // Example: centre at Mercator (0,0), 100 by 50 pixels at resolution 10 gives half
                // extents 500 and 250 and a margin of 20, so x must lie in [-480, 480] and y in
                // [-230, 230].
                double halfVisibleWidth = lastPosition.width * lastPosition.resolution * 0.5d;
                double spareResolution = lastPosition.resolution * 2.0d;
                double halfVisibleHeight = lastPosition.height * lastPosition.resolution * 0.5d;
                double minVisibleX = centerMercatorX - halfVisibleWidth;
                double maxVisibleX = centerMercatorX + halfVisibleWidth;
                double minVisibleY = centerMercatorY - halfVisibleHeight;
                double maxVisibleY = centerMercatorY + halfVisibleHeight;
                // The whole cell must fit inside the shrunk bounds; a cell touching the margin
                // counts as hidden.
                insideVisibleBounds = tile.x >= minVisibleX + spareResolution
                        && tile.right() <= maxVisibleX - spareResolution
                        && tile.y >= minVisibleY + spareResolution
                        && tile.bottom() <= maxVisibleY - spareResolution;
            }
            boolean selected = tile != null && selectedSet.contains(tile);
            if (insideVisibleBounds) {
                visibleTiles.add(tile);
                if (selected) {
                    selectedVisibleTiles.add(tile);
                } else {
                    visibleUnselectedTiles.add(tile);
                }
            } else {
                hiddenTiles.add(tile);
                if (selected) {
                    selectedHiddenTiles.add(tile);
                } else {
                    hiddenUnselectedTiles.add(tile);
                }
            }
        }
        this.visibleCells = Collections.unmodifiableList(visibleTiles);
        Collections.unmodifiableList(hiddenTiles);
        this.selectedVisible = Collections.unmodifiableList(selectedVisibleTiles);
        this.selectedHidden = Collections.unmodifiableList(selectedHiddenTiles);
        this.visibleUnselected = Collections.unmodifiableList(visibleUnselectedTiles);
        this.hiddenUnselected = Collections.unmodifiableList(hiddenUnselectedTiles);
    }

    /**
     * True when any selected cell exists, visible or hidden.
     */
    public final boolean hasSelected() {
        return !this.selectedVisible.isEmpty() || !this.selectedHidden.isEmpty();
    }

    public final boolean isPinned(GridCell cell) {
        return cell != null && this.pinnedCells.contains(cell);
    }

    public final boolean isMarked(GridCell cell) {
        return cell != null && this.markedCells.contains(cell);
    }
}
