/*
 * update() adds a node or moves it up after its key drops, and pop() removes the entry with the
 * smallest key. heap holds node ids in array order, positions maps each node back to its slot, and
 * keys is the float array read on every comparison. A caller that lowers a node's key must call
 * update() for that node afterwards, or the order breaks. The mode chosen at construction picks
 * one of two sift-up loops, both ordering by key and then by node id.
 */
package app.route;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Binary min-heap of node ids ordered by a float key per node (ties by node id),
 * with a position index per node that is -1 while the node is not queued.
 */
public final class IndexedHeap {
    /**
     * Selects the sift-up loop in update(): 0 uses isLess, and any other value uses the inline
     * Float.compare loop.
     */
    public final int mode;
    public final Serializable heap;
    public final Serializable positions;
    public final Serializable keys;

    /**
     * Number of queued entries; heap slots at index size and above hold stale ids.
     */
    public int size;

    public IndexedHeap(String heap, String cost, String offset, int entryCount) {
        this.mode = 2;
        this.heap = heap;
        this.positions = cost;
        this.keys = offset;
        this.size = entryCount;
    }

    /** Inserts the node if it is not queued yet, then sifts it up. */
    public void update(int nodeId) {
        switch (mode) {
            case 0: {
                int[] positions = (int[]) this.positions;
                int position = positions[nodeId];
                int[] heap = (int[]) this.heap;
                // A negative position means the node is not queued, so it is appended at slot size
                // and sifted up from there.
                if (position < 0) {
                    heap[size++] = nodeId;
                    position = size - 1;
                    positions[nodeId] = position;
                }
                while (position > 0) {
                    // The parent of slot i is (i - 1) / 2, so slot 5 has parent 2 and slot 2 has
                    // parent 0.
                    int parent = position - 1 >>> 1;
                    if (!isLess(heap[position], heap[parent])) {
                        break;
                    }
                    int tmp = heap[position];
                    heap[position] = heap[parent];
                    heap[parent] = tmp;
                    // Both swapped nodes record their new slots, which keeps positions the inverse
                    // of heap.
                    positions[heap[position]] = position;
                    positions[heap[parent]] = parent;
                    position = parent;
                }
                return;
            }
            default: {
                int[] positions = (int[]) this.positions;
                int position = positions[nodeId];
                int[] heap = (int[]) this.heap;
                if (position < 0) {
                    heap[size++] = nodeId;
                    position = size - 1;
                    positions[nodeId] = position;
                }
                while (position > 0) {
                    int parent = position - 1 >>> 1;
                    int parentNode = heap[parent];
                    int node = heap[position];
                    float[] keys = (float[]) this.keys;
                    // The loop stops once the parent is not greater than the child. Equal keys
                    // fall back to node id, so with keys 1.0 and 1.0, node 3 stays above node 7.
                    int compare = Float.compare(keys[parentNode], keys[node]);
                    if (compare == 0) {
                        compare = Integer.compare(parentNode, node);
                    }
                    if (compare <= 0) {
                        break;
                    }
                    int tmp = heap[parent];
                    heap[parent] = heap[position];
                    heap[position] = tmp;
                    positions[heap[parent]] = parent;
                    positions[heap[position]] = position;
                    position = parent;
                }
                return;
            }
        }
    }

    public IndexedHeap(int nodeCount, float[] keys, int variant) {
        this.mode = variant;
        switch (variant) {
            case 1:
                // Node ids index positions and keys directly, so each id must be below the array
                // lengths. A node count of 0 still gets one slot.
                heap = new int[Math.max(1, nodeCount)];
                positions = new int[Math.max(1, nodeCount)];
                Arrays.fill((int[]) positions, -1);
                this.keys = keys;
                break;
            default:
                heap = new int[Math.max(1, nodeCount)];
                positions = new int[Math.max(1, nodeCount)];
                Arrays.fill((int[]) positions, -1);
                this.keys = keys;
                break;
        }
    }

    /**
     * Orders by key, and breaks ties by node id: with keys 2.0 and 2.0, node 1 is less than node
     * 4.
     */
    public boolean isLess(int leftNode, int rightNode) {
        float left = ((float[]) keys)[leftNode];
        float right = ((float[]) keys)[rightNode];
        if (left < right) {
            return true;
        }
        if (left > right) {
            return false;
        }
        return leftNode < rightNode;
    }

    /**
     * Expects size > 0, since slot 0 is read before any check. The returned root gets position -1,
     * so a later update() re-inserts it.
     */
    public int pop() {
        int top = ((int[]) heap)[0];
        ((int[]) positions)[top] = -1;
        size--;
        if (size > 0) {
            ((int[]) heap)[0] = ((int[]) heap)[size];
            ((int[]) positions)[((int[]) heap)[0]] = 0;
            int index = 0;
            while (true) {
                int child = index * 2 + 1;
                if (child >= size) {
                    break;
                }
                int right = child + 1;
                // Picks the smaller child, and takes the left one when the right is missing or not
                // less.
                int swap = right < size && isLess(((int[]) heap)[right], ((int[]) heap)[child]) ? right : child;
                if (!isLess(((int[]) heap)[swap], ((int[]) heap)[index])) {
                    break;
                }
                int tmp = ((int[]) heap)[index];
                ((int[]) heap)[index] = ((int[]) heap)[swap];
                ((int[]) heap)[swap] = tmp;
                ((int[]) positions)[((int[]) heap)[index]] = index;
                ((int[]) positions)[((int[]) heap)[swap]] = swap;
                index = swap;
            }
        }
        return top;
    }
}
