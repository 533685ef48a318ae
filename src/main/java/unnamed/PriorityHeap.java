/*
 * A binary min-heap stored as five parallel arrays indexed by slot, where slot i's parent is (i -
 * 1) / 2 and push keeps each key no smaller than its parent's. Push needs all five arrays already
 * allocated with equal, non-zero length.
 */
package unnamed;

import java.util.Arrays;

// A binary min-heap whose arrays grow.
public final class PriorityHeap {
    public double[] keys;
    public int[] ids;
    public int[] kinds;
    public float[] values, extras;
    public int size;

    public final void push(double key, int id, float value, float extra, int kind)
    {
        // Doubling all five arrays together keeps them the same length, so one slot index stays
        // valid in each of them.
        if (size == keys.length) {
            final int n = size * 2;
            keys = Arrays.copyOf(keys, n);
            ids = Arrays.copyOf(ids, n);
            kinds = Arrays.copyOf(kinds, n);
            values = Arrays.copyOf(values, n);
            extras = Arrays.copyOf(extras, n);
        }
        int i = size++;
        // Sifts up by shifting each larger parent down into the hole rather than swapping, and
        // writes the new entry once its slot is found. A parent with an equal key stops the climb;
        // for example, pushing 2 under a parent of 5 moves the 5 down.
        while (i > 0) {
            final int parent = (i - 1) / 2;
            if (keys[parent] <= key) break;
            moveSlot(i, parent);
            i = parent;
        }
        keys[i] = key; ids[i] = id; values[i] = value; extras[i] = extra; kinds[i] = kind;
    }
    public final void moveSlot(int target, int source)
    {
        keys[target] = keys[source]; ids[target] = ids[source]; values[target] = values[source];
        extras[target] = extras[source]; kinds[target] = kinds[source];
    }
}
