/*
 * Drains MapView.dirtyNodes one TileSelection per run, re-posting itself on workerHandler. For
 * each selection it picks the first non-empty filtered cell group. Flagged groups go to
 * renderNodes, and other groups are published with a per-size URL index. Cells left unhandled form
 * a trimmed selection, which is merged back only if its timestamp and name still match the view's
 * generation and active key. workerStarted is cleared whenever the queue is found empty or
 * re-posting fails. Other modes only request an animation-frame invalidate.
 */
package app.gauge;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Mode 0 handles one queued tile selection and re-posts itself while more are
 * queued; any other mode requests an invalidate on the next animation frame.
 */
@SuppressWarnings("all")
public final class TileLoadRunnable implements Runnable {
  public final int reserved;
  public final MapView mapView;

  /**
   * Creates the Runnable owned by one map view.
   *
   * @param mapView Parent map view.
   * @param reserved Runnable mode.
   */
  public TileLoadRunnable(final MapView mapView, final int reserved) {
    this.reserved = reserved;
    this.mapView = mapView;
  }

  /**
   * Takes the next pending tile selection and publishes grouped cell updates.
   */
  @Override
  public void run() {
    switch (this.reserved) {
    case 0: {
      final var mapView = this.mapView;
      final TileSelection result;
      // The emptiness check and the removal share one hold of mapView.lock. Finding the queue
      // empty clears workerStarted and ends the run.
      synchronized (mapView.lock) {
        if (mapView.dirtyNodes.isEmpty()) {
          mapView.workerStarted = false;
          return;
        }
        result = (TileSelection) mapView.dirtyNodes.remove(0);
      }

      // A selection rejected here is dropped at the bottom, without its handle being cancelled.
      if (mapView.isSelected(result)) {
        boolean switchedToVisible = false;
        System.nanoTime();
        // The first non-empty group wins; the flag is set for the second and fourth group.
        List<GridCell> selected = MapView.filterCells(result.selectedVisible);
        if (selected.isEmpty()) {
          selected = MapView.filterCells(result.selectedHidden);
          if (selected.isEmpty()) {
            selected = MapView.filterCells(result.visibleUnselected);
            if (selected.isEmpty()) {
              selected = MapView.filterCells(result.hiddenUnselected);
              if (!selected.isEmpty()) {
                switchedToVisible = true;
              }
            }
          } else {
            switchedToVisible = true;
          }
        }
        // Cells from the flagged groups go to renderNodes. Cells from the other two groups are
        // published instead.
        if (!selected.isEmpty() && switchedToVisible) {
          mapView.renderNodes(result, selected);
        } else if (!selected.isEmpty()) {
          // The first selected cell's size picks the index bucket. Every visible cell of that size
          // is indexed, not only the selected ones.
          final var size = selected.get(0).size;
          Map urlsByCell = Collections.emptyMap();
          // The index is built only with a non-empty source key, a last position and a positive
          // size. Otherwise an empty map is published.
          if (result.style.sourceKey.length() != 0 && result.lastPosition != null && size > 0) {
            if (result.indexByKey == null) result.indexByKey = new HashMap<>();
            final var key = size;
            Map indexed = (Map) result.indexByKey.get(key);
            // indexByKey caches one map per size and is handed to the trimmed selection. For
            // example, a later run for size 256 finds the entry and skips buildMap.
            if (indexed == null) {
              final var matches = new ArrayList<GridCell>();
              for (final GridCell visibleCell : (List<GridCell>) result.visibleCells) {
                if (visibleCell != null && visibleCell.size == size) {
                  matches.add(visibleCell);
                }
              }
              indexed = matches.isEmpty()
                ? Collections.emptyMap()
                : mapView.buildMap(matches, result.style.sourceKey, result.lastPosition);
              result.indexByKey.put(key, indexed);
            }
            urlsByCell = indexed;
          }
          mapView.publishResult(result, selected, result.style.sourceKey, result.lastPosition, urlsByCell);
        }

        final boolean accepted;
        // isSelected is asked again after rendering or publishing. A negative answer now drops the
        // selection and cancels its handle.
        if (!mapView.isSelected(result)) {
          mapView.drop(result);
          accepted = false;
        } else if (selected.isEmpty()) {
          mapView.drop(result);
          accepted = false;
        } else {
          TileSelection trimmed = null;
          // The remaining cells are result.cells minus the handled ones, in order, with their
          // marked and pinned status kept. For example, 10 cells with 4 handled leave 6.
          if (!result.cells.isEmpty() && !selected.isEmpty()) {
            final var published = new HashSet<GridCell>(selected);
            final var capacity = Math.max(0, result.cells.size() - published.size());
            final var remaining = new ArrayList<GridCell>(capacity);
            final var marked = new HashSet<GridCell>();
            final var pinned = new HashSet<GridCell>();
            for (final GridCell tile : (List<GridCell>) result.cells) {
              if (!published.contains(tile)) {
                remaining.add(tile);
                if (result.isMarked(tile)) marked.add(tile);
                if (result.isPinned(tile)) pinned.add(tile);
              }
            }
            if (!remaining.isEmpty()) {
              trimmed = new TileSelection(
                result.timestamp,
                result.name,
                result.style,
                result.position,
                result.lastPosition,
                result.zoom,
                result.suffix,
                result.language,
                result.visible,
                result.flags,
                result.filter,
                remaining,
                result.selected,
                marked,
                pinned,
                result.handle
              );
              trimmed.indexByKey = result.indexByKey;
            }
          }

          if (trimmed != null) {
            int storedCount;
            if (trimmed.cells.isEmpty()) {
              storedCount = 0;
            } else {
              synchronized (mapView.lock) {
                // A stale selection, with a different generation or active key, gets -1 and is
                // dropped instead of merged.
                final boolean current = trimmed.timestamp == mapView.generation
                  && trimmed.name.equals(mapView.activeKey);
                if (current) {
                  mapView.mergeItem(trimmed);
                  storedCount = trimmed.cells.size();
                } else {
                  storedCount = -1;
                }
              }
            }
            if (storedCount >= 0) {
              accepted = true;
            } else {
              mapView.drop(result);
              accepted = false;
            }
          } else {
            // With no cells left, nothing is merged, and the handle is cancelled without drop
            // being called.
            accepted = false;
          }
        }

        if (!accepted) {
          result.handle.cancel();
        }
      } else {
        mapView.drop(result);
      }

      final Handler handler;
      synchronized (mapView.lock) {
        if (mapView.dirtyNodes.isEmpty()) {
          mapView.workerStarted = false;
          return;
        }
        handler = mapView.workerHandler;
      }
      // Handler.post returns false when the handler's looper is exiting.
      final boolean posted = handler != null && handler.post(new TileLoadRunnable(mapView, 0));
      if (!posted) {
        // On failure, every queued selection's cells leave pendingKeys and the queue is cleared,
        // so no work stays queued without a worker.
        synchronized (mapView.lock) {
          for (final var pendingResult : mapView.dirtyNodes) {
            mapView.pendingKeys.removeAll(((TileSelection) pendingResult).cells);
          }
          mapView.cancelPendingItems();
          mapView.dirtyNodes.clear();
          mapView.workerStarted = false;
        }
      }
      return;
    }
    default: {
      this.mapView.postInvalidateOnAnimation();
      return;
    }
    }
  }
}
