/*
 * Keeps objects in an array that doubles when full; every method is synchronized on the list, so
 * add, get, remove and clear never interleave.
 */
package unnamed;

/**
 * Growable list of objects (file paths, queued actions); count is the number held.
 */
public final class FileList {

    public int count = 0;
    private Object[] items;

    public FileList() {
        this(10);
    }

    public FileList(int capacity) {
        items = new Object[capacity];
    }

    public final synchronized void add(Object item) {
        if (count == items.length) {
            // The eleventh add to a default list copies 10 items into a 20-slot array.
            Object[] grown = new Object[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = item;
    }

    public final synchronized Object get(int index) {
        return items[index];
    }

    public final synchronized void remove(int index) {
        // Later items shift left by one, and the freed last slot is nulled.
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        items[--count] = null;
    }

    public final synchronized void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }
}
