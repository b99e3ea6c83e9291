/*
 * Shared empty arrays and a binary search over the first size ints of a sorted array. A hit
 * returns its index, a miss returns ~insertionPoint; for example, 4 in [1, 3, 5] gives -3.
 */
package app.collections;

class ArrayUtils {
    static final int[] EMPTY_INTS = new int[0];
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    static int binarySearchInt(int[] array, int size, int target) {
        int low = 0;
        int high = size - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int current = array[mid];

            if (current < target) {
                low = mid + 1;
            } else if (current > target) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

}
