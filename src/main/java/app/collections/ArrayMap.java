/*
 * A map that keeps key hashes sorted in one int array and the matching keys and values interleaved
 * in a second array. Lookup binary-searches the hash array, then scans the run of equal hashes for
 * an equal key, or for null, since a null key is stored with hash 0. A miss returns the bitwise
 * complement of the insertion slot, which put uses to grow the arrays and shift entries right.
 * Hash arrays of length 4 and 8 are recycled through two static pools shared by every instance
 * under the class lock. Instance methods take no lock; some paths throw
 * ConcurrentModificationException when size changes under them.
 */
package app.collections;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class ArrayMap<K, V> {
    /**
     * Sorted ascending over slots 0..size-1. Colliding keys share a value in adjacent slots.
     */
    int[] hashes;
    /**
     * The key of entry i is at 2i and its value at 2i+1, so this array is twice as long as hashes.
     */
    Object[] keyValues;
    int size;

    // Recycled array pairs for maps of capacity 4 (small) and 8 (big), at most 10 each.
    static Object[] poolSmall;
    /**
     * Each pooled keyValues array links to the next one through slot 0 and holds its own hashes
     * array in slot 1. The counters cap each list at 10.
     */
    static int poolSmallSize;
    static Object[] poolBig;
    static int poolBigSize;

    public ArrayMap() {
        this.hashes = ArrayUtils.EMPTY_INTS;
        this.keyValues = ArrayUtils.EMPTY_OBJECTS;
        this.size = 0;
    }

    /**
     * The parameter is a capacity, not the entry count. Capacities 4 and 8 pop the head of the
     * matching pool and clear its link slots. Any other capacity, or an empty pool, gets new
     * arrays.
     */
    private void allocArrays(int size) {
        if (size == 8) {
            synchronized (ArrayMap.class) {
                if (poolBig != null) {
                    Object[] object = poolBig;
                    keyValues = object;
                    poolBig = (Object[]) object[0];
                    hashes = (int[]) object[1];
                    object[1] = null;
                    object[0] = null;
                    poolBigSize--;
                    return;
                }
            }
        } else if (size == 4) {
            synchronized (ArrayMap.class) {
                if (poolSmall != null) {
                    Object[] object = poolSmall;
                    keyValues = object;
                    poolSmall = (Object[]) object[0];
                    hashes = (int[]) object[1];
                    object[1] = null;
                    object[0] = null;
                    poolSmallSize--;
                    return;
                }
            }
        }
        hashes = new int[size];
        keyValues = new Object[size << 1];
    }

    /**
     * An out-of-range read, which can only come from size and the array length disagreeing, is
     * reported as a concurrent modification.
     */
    private static int binarySearch(int[] array, int size, int value) {
        try {
            return ArrayUtils.binarySearchInt(array, size, value);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Pools the arrays only if hashes has length 4 or 8 and that pool holds fewer than 10. Other
     * arrays are left for the garbage collector.
     */
    private static void freeArrays(int[] hashes, Object[] keyValues, int size) {
        if (hashes.length == 8) {
            synchronized (ArrayMap.class) {
                if (poolBigSize < 10) {
                    keyValues[0] = poolBig;
                    keyValues[1] = hashes;
                    // Clears the entries past the two link slots so that pooled arrays keep no
                    // keys or values alive; for size 3, i runs 5, 4, 3, 2.
                    for (int i = size << 1; --i >= 2; ) {
                        keyValues[i] = null;
                    }
                    poolBig = keyValues;
                    poolBigSize++;
                }
            }
        } else if (hashes.length == 4) {
            synchronized (ArrayMap.class) {
                if (poolSmallSize < 10) {
                    keyValues[0] = poolSmall;
                    keyValues[1] = hashes;
                    for (int i = size << 1; --i >= 2; ) {
                        keyValues[i] = null;
                    }
                    poolSmall = keyValues;
                    poolSmallSize++;
                }
            }
        }
    }

    /**
     * Swaps in the shared empty arrays before pooling the old ones, so this map never keeps a
     * reference to arrays that another map may take.
     */
    public void clear() {
        if (size > 0) {
            final int[] ohashes = hashes;
            final Object[] okeys = keyValues;
            final int osize = size;
            hashes = ArrayUtils.EMPTY_INTS;
            keyValues = ArrayUtils.EMPTY_OBJECTS;
            size = 0;
            freeArrays(ohashes, okeys, osize);
        }
        // A put that ran on another thread during the clear shows up here as a nonzero size.
        if (size > 0) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Equal to any ArrayMap or java.util.Map with the same size whose get returns an equal value
     * for each key in this map.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        try {
            if (object instanceof ArrayMap) {
                ArrayMap<?, ?> omap = (ArrayMap<?, ?>) object;
                if (size() != omap.size()) {
                    return false;
                }
                for (int i = 0; i < size; i++) {
                    K key = keyAt(i);
                    V thisValue = valueAt(i);
                    Object otherValue = omap.get(key);
                    if (thisValue == null) {
                        // get returns null both for a missing key and for a key mapped to null, so
                        // containsKey tells the two apart.
                        if (otherValue != null || !omap.containsKey(key)) {
                            return false;
                        }
                    } else if (!thisValue.equals(otherValue)) {
                        return false;
                    }
                }
                return true;
            } else if (object instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) object;
                if (size() != map.size()) {
                    return false;
                }
                for (int i = 0; i < size; i++) {
                    K key = keyAt(i);
                    V thisValue = valueAt(i);
                    Object otherValue = map.get(key);
                    if (thisValue == null) {
                        if (otherValue != null || !map.containsKey(key)) {
                            return false;
                        }
                    } else if (!thisValue.equals(otherValue)) {
                        return false;
                    }
                }
                return true;
            }
        } catch (NullPointerException ignore) {
            return false;
        } catch (ClassCastException ignore) {
            return false;
        }
        return false;
    }

    public V getOrDefault(Object key, V defaultValue) {
        int index = indexOf(key);
        return index >= 0 ? (V) keyValues[(index << 1) + 1] : defaultValue;
    }

    /**
     * For hashes [3, 5, 5, 9] and a new key with hash 5, the search lands on 1 or 2, the forward
     * scan stops at end 3, and the result is ~3, so put inserts after the equal-hash run.
     */
    int indexOfKey(Object key, int hash) {
        final int N = size;
        if (N == 0) {
            return -1;
        }
        int index = binarySearch(hashes, N, hash);
        if (index < 0)
            return index;
        if (key.equals(keyValues[index << 1]))
            return index;
        int end;
        for (end = index + 1; end < N && hashes[end] == hash; end++) {
            if (key.equals(keyValues[end << 1]))
                return end;
        }

        // The search can land anywhere inside a run of equal hashes, so the run is checked on both
        // sides.
        for (int i = index - 1; i >= 0 && hashes[i] == hash; i--) {
            if (key.equals(keyValues[i << 1]))
                return i;
        }
        return ~end;
    }

    /**
     * Sums value hash XOR key hash for each entry, the same entry-sum formula java.util.Map uses,
     * with null counting as 0 on both sides.
     */
    @Override
    public int hashCode() {
        final int[] hashes = this.hashes;
        final Object[] array = keyValues;
        int code = 0;

        for (int i = 0, v = 1; i < size; v += 2, i++) {
            Object value = array[v];
            int hash = hashes[i];
            code += (value == null ? 0 : value.hashCode()) ^ hash;
        }
        return code;
    }

    /**
     * Same search as indexOfKey, with hash 0 and null compared by identity.
     */
    int indexOfNull() {
        final int size = this.size;
        if (size == 0) {
            return -1;
        }
        int index = binarySearch(hashes, size, 0);
        if (index < 0)
            return index;
        if (keyValues[index << 1] == null)
            return index;
        int end;
        for (end = index + 1; end < size && hashes[end] == 0; end++) {
            if (keyValues[end << 1] == null)
                return end;
        }

        for (int i = index - 1; i >= 0 && hashes[i] == 0; i--) {
            if (keyValues[i << 1] == null)
                return i;
        }
        return ~end;
    }

    /**
     * Returns the previous value when the key exists, else null after inserting. The return value
     * can't tell a new key from one that was mapped to null.
     */
    public V put(K key, V value) {
        final int osize = size;
        final int hash;
        int index;
        if (key == null) {
            hash = 0;
            index = indexOfNull();
        } else {
            hash = key.hashCode();
            index = indexOfKey(key, hash);
        }
        if (index >= 0) {
            index = (index << 1) + 1;
            final Object old = keyValues[index];
            keyValues[index] = value;
            return (V) old;
        }
        // Turns the miss result back into the insertion slot.
        index = ~index;
        if (osize >= hashes.length) {
            // Growth: 0 to 3 entries grow to 4, 4 to 7 grow to 8, and from 8 on by half again, so
            // 8 becomes 12 and 12 becomes 18.
            final int n = osize >= 8 ? (osize + (osize >> 1))
                    : (osize >= 4 ? 8 : 4);
            final int[] ohashes = hashes;
            final Object[] okeyValues = keyValues;
            allocArrays(n);

            // allocArrays may wait on the class lock, so size is checked again before the old
            // contents are copied over.
            if (osize != size) {
                throw new ConcurrentModificationException();
            }
            if (hashes.length > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, ohashes.length);
                System.arraycopy(okeyValues, 0, keyValues, 0, okeyValues.length);
            }
            freeArrays(ohashes, okeyValues, osize);
        }

        // Opens a gap at index by moving later hashes one slot right and later key/value pairs two
        // slots right.
        if (index < osize) {
            System.arraycopy(hashes, index, hashes, index + 1, osize - index);
            System.arraycopy(keyValues, index << 1, keyValues, (index + 1) << 1, (size - index) << 1);
        }
        // Guards the writes below against a size change made elsewhere, or a slot past the arrays'
        // end.
        if (osize != size || index >= hashes.length) {
            throw new ConcurrentModificationException();
        }
        hashes[index] = hash;
        keyValues[index << 1] = key;
        keyValues[(index << 1) + 1] = value;
        size++;
        return null;
    }

    /**
     * A key or value that is this map itself prints as "(this Map)", so toString does not recurse
     * forever.
     */
    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(28 * size);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }

            Object key = keyAt(i);
            if (key != this) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)");
            }

            buffer.append('=');

            Object value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');

        return buffer.toString();
    }

    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    public V get(Object key) {
        return getOrDefault(key, null);
    }

    public int indexOf(Object key) {
        return key == null ? indexOfNull() : indexOfKey(key, key.hashCode());
    }

    public boolean isEmpty() {
        return size <= 0;
    }

    public K keyAt(int index) {
        return (K) keyValues[index << 1];
    }

    public int size() {
        return size;
    }

    public V valueAt(int index) {
        return (V) keyValues[(index << 1) + 1];
    }

}
