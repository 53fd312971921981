/*
 * Runs one of two deferred jobs, picked by the constructor used. Kind 0, built from a UdpReceiver,
 * re-delivers a throttled data notice: it acts only while it is still the receiver's pendingTask
 * and its token is current, then repeats the 500 ms window check. Kind 1, built from a MapView,
 * moves loaded tiles into the view's image and data caches. For the current selection it stores
 * each tile under checks made inside view.lock and adjusts counters for replaced entries. When the
 * selection is no longer selected it releases the tiles instead.
 */
package app.fix;

import android.os.SystemClock;

import app.actions.NewsFeed;
import app.actions.PendingCheck;
import app.ais.Ticket;
import app.gauge.GridCell;
import app.gauge.MapView;
import app.gauge.PageRef;
import app.gauge.PageSet;
import app.gauge.ResourceHandle;
import app.gauge.Tile;
import app.gauge.TileSelection;
import app.gauge.TileSlot;

import java.util.HashMap;
import java.util.List;

import ru.lordevio.navigation.MainActivity;

/**
 * Отложенная задача двух видов: 0 — повторная доставка уведомления приёмника,
 * 1 — перенос загруженных плиток в кэши карты.
 */
public final class Task implements Runnable {
    /**
     * Only the two constructors set this, to 0 or 1. Every non-zero value goes to the default
     * branch.
     */
    public final int kind;
    public final Object owner;
    public final Object arg;
    /**
     * For kind 0 this holds the ScheduledFuture that scheduleRetry assigns after construction,
     * which lets others cancel it. For kind 1 it is the tile list.
     */
    public Object list;

    public Task(UdpReceiver owner, SessionToken arg) {
        kind = 0;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                UdpReceiver owner = (UdpReceiver) this.owner;
                synchronized (owner) {
                    // reset, a failed start and an immediate notify in onData all clear
                    // pendingTask, so a task that still runs after its cancel sees a mismatch and
                    // does nothing. Clearing the field first lets scheduleRetry below install a
                    // successor.
                    if (owner.pendingTask == this) {
                        owner.pendingTask = null;
                        if (owner.isCurrent((SessionToken) arg)) {
                            RetryState throttle = owner.throttle;
                            long now = SystemClock.elapsedRealtime();
                            Ticket ticket;
                            decide: {
                                // When throttled was cleared meanwhile, state 0 means no notice
                                // and no reschedule.
                                if (!throttle.throttled) {
                                    ticket = new Ticket(0, 0L);
                                } else {
                                    long clamped = Math.max(0L, now);
                                    // Unlike onData, a still-open window here reschedules for the
                                    // remainder instead of dropping. For example, last 1000 and
                                    // now 1450 give a wait of 50.
                                    if (throttle.armed) {
                                        long last = throttle.lastMillis;
                                        if (clamped >= last) {
                                            long elapsed = clamped - last;
                                            if (elapsed < 500L) {
                                                long wait = Math.max(1L, 500L - elapsed);
                                                ticket = new Ticket(2, wait);
                                                break decide;
                                            }
                                        }
                                    }
                                    // Reached when the window has passed, when the throttle is not
                                    // armed, or when the clock is behind lastMillis. It records
                                    // now as the window start and notifies.
                                    throttle.armed = true;
                                    throttle.throttled = false;
                                    throttle.lastMillis = clamped;
                                    ticket = new Ticket(1, 0L);
                                }
                            }
                            int state = ticket.state;
                            if (state == 1) {
                                NewsFeed manager = owner.manager;
                                long sessionId = ((SessionToken) arg).sessionId;
                                MainActivity activity = (MainActivity) manager.items;
                                long requestId = manager.retrievedAtMs;
                                activity.runOnUiThread(new PendingCheck(activity, requestId, sessionId));
                            } else if (state == 2) {
                                // scheduleRetry accepts this because pendingTask was cleared
                                // above.
                                owner.scheduleRetry((SessionToken) arg, ticket.stamp);
                            }
                        }
                    }
                }
                return;
            }
            default: {
                MapView view = (MapView) this.owner;
                TileSelection selection = (TileSelection) arg;
                List tiles = (List) list;
                // Every tile's bounds key leaves pendingKeys under the lock, whether or not the
                // selection still matches.
                synchronized (view.lock) {
                    for (TileSlot tile : (List<TileSlot>) tiles) {
                        view.pendingKeys.remove(tile.bounds);
                    }
                }
                if (!view.isSelected(selection)) {
                    view.releaseFrames(tiles);
                } else {
                    HashMap images = view.cacheForKeyAlt(selection.name);
                    HashMap data = view.cacheForKey(selection.name);
                    // Both caches must exist for the selection name; otherwise every tile is
                    // released through releaseFrames.
                    if (images != null && data != null) {
                        for (TileSlot tile : (List<TileSlot>) tiles) {
                            boolean discard;
                            boolean keepImage;
                            boolean keepData;
                            synchronized (view.lock) {
                                // Checked per tile under the lock, so a change of generation or
                                // activeKey midway stops caching for the remaining tiles. A stale
                                // tile on the current selection marks its bounds in activeSet and
                                // is released without caching.
                                boolean current = selection.timestamp == view.generation
                                        && selection.name.equals(view.activeKey);
                                discard = current && tile.stale;
                                if (discard) {
                                    view.activeSet.add(tile.bounds);
                                }
                                keepImage = current && tile.retained;
                                keepData = current && tile.persistent;
                            }
                            if (discard) {
                                tile.release();
                                continue;
                            }
                            // When the selection is no longer current, both flags are false and
                            // the tile is only released.
                            if (!keepImage && !keepData) {
                                tile.release();
                                continue;
                            }
                            // Bumped once per kept tile, outside the lock. The same number stamps
                            // the tile's image entry and its data entry.
                            long generation = view.dataVersion2 + 1L;
                            view.dataVersion2 = generation;
                            if (keepImage) {
                                // The handle is detached from the tile. A loaded handle replaces
                                // the cell's image entry, and the old entry, if any, is released;
                                // an unloaded one is released at once.
                                Tile handle = tile.task;
                                tile.task = null;
                                if (handle != null && handle.isLoaded()) {
                                    GridCell cell = tile.bounds;
                                    PageRef slot = new PageRef(cell, handle, generation);
                                    PageRef previous = (PageRef) images.put(cell, slot);
                                    if (previous != null && previous != slot) {
                                        previous.release();
                                    }
                                } else if (handle != null) {
                                    handle.release();
                                }
                            }
                            if (keepData) {
                                GridCell cell = tile.bounds;
                                PageSet pages = tile.bitmap;
                                tile.bitmap = null;
                                ResourceHandle ref = new ResourceHandle(cell, pages, generation);
                                ResourceHandle previous = (ResourceHandle) data.put(cell, ref);
                                if (previous != null && previous != ref) {
                                    // The replaced entry's entryId is taken off and the new one
                                    // added to the counter that matches the map: bitmapBytesA for
                                    // lastBillboardMap, billboardCount for altTexts, none
                                    // otherwise. For example, old 300 and new 500 give a net +200.
                                    long freed = -previous.entryId;
                                    if (data == view.lastBillboardMap) {
                                        view.bitmapBytesA += freed;
                                    } else if (data == view.altTexts) {
                                        view.billboardCount += freed;
                                    }
                                    previous.release();
                                }
                                long added = ref.entryId;
                                if (data == view.lastBillboardMap) {
                                    view.bitmapBytesA += added;
                                } else if (data == view.altTexts) {
                                    view.billboardCount += added;
                                }
                            }
                            // Released after its image and data have been moved into the caches.
                            tile.release();
                        }
                        // Trims once after all tiles, then invalidates so the view redraws with
                        // the new entries.
                        view.trimCache(images, data);
                        view.invalidate();
                    } else {
                        view.releaseFrames(tiles);
                    }
                }
                return;
            }
        }
    }

    public Task(MapView owner, TileSelection arg, List list) {
        kind = 1;
        this.owner = owner;
        this.arg = arg;
        this.list = list;
    }
}
