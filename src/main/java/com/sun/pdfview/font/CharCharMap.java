package com.sun.pdfview.font;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * a special hash map class that is a key-value pair of char and char
 * (unsigned 2 byte integer)
 */
public class CharCharMap {

    private static final long serialVersionUID = 1444595945391913849L;

    /** value for NULL entry */
    public static final char NULL_VAL = Character.MAX_VALUE;

    /** the hash keys */
    char keys[];

    /** the hash values */
    char values[];

    /** number of elements currently in hash */
    int size;

    /** the max key currently in hash */
    int maxKey;

    /** the min key currently in hash */
    int minKey;

    /** a unique value */
    private static final char REMOVED = (char) (NULL_VAL - 1);

    /** the load at which we grow the hash */
    float maxLoad;


    /** create a hash with the default size and load */
    public CharCharMap() {
        this(15, 0.75f);
    }

    /**
     * create a hash with a given size and load factor
     */
    public CharCharMap(final int size, final float maxLoad) {

        if ((maxLoad < 0.01f) || (maxLoad > 1.0f)) {
            throw new IllegalArgumentException("maxLoad out of range");
        }

        if (size < 1) {
            throw new IllegalArgumentException("initial size out of range");
        }

        // the low four bits are always set, so the table has at least 15 slots
        final int newSize = size | 0xf;

        keys = new char[newSize];
        values = new char[newSize];

        refreshValues();

        this.maxLoad = maxLoad;
    }

    /** reclaims all the values in this hash */
    private void refreshValues() {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                values[i] = NULL_VAL;
            }
        }
    }


    /** adds all the elements of this hash to this hash */
    private final void add(final char[] keys, final char[] values) {
        final int length = keys.length;

        for (int i = 0; i < length; i++) {
            final char k = keys[i];
            final char v = values[i];

            // Slots whose value is NULL_VAL or REMOVED hold no live entry and are skipped.
            if ((v == NULL_VAL) || (v == REMOVED))
                continue;

            put(k, v);
        }
    }


    /** clears all values in the arrays */
    public final void clear() {
        Arrays.fill(values, NULL_VAL);
        // Only the values are reset. The old keys stay in place but are ignored, since a NULL_VAL
        // value marks a slot as free.
        maxKey = minKey = 0;
        size = 0;
    }


    /** gets a value from this hash */
    public final char get(final char key) {
        // shortcut for outside the bounds
        if ((key < minKey) || (key > maxKey)) {
            return NULL_VAL;
        }

        // computer the hash code
        final int hashcode = key % keys.length;

        // Probing is linear from key mod table length and visits each slot at most once. A
        // NULL_VAL slot ends the search, because put never skips past one.
        for (int i = 0, h = hashcode; i < keys.length; i++, h = (h + 1) % keys.length) {
            final char check = values[h];

            if (check == NULL_VAL) {
                return NULL_VAL;
            }

            if (keys[h] == key) {
                // A REMOVED slot keeps its key so probing continues past it. A matching key found
                // there counts as absent.
                if (check == REMOVED)
                    return NULL_VAL;
                return check;
            }
        }

        return NULL_VAL;
    }


    /** gets an array value from this hash */
    public final char[] getArray(final Class c) {
        return getArray(c, 0);
    }


    /** gets an array value from this hash */
    public final char[] getArray(final Class c, final int startKey) {
        return getArray(c, startKey, maxKey());
    }


    /** gets an array value from this hash */
    public final char[] getArray(final Class c, final int startKey, final int endKey) {
        if (startKey > endKey) {
            throw new IllegalArgumentException(startKey + " > " + endKey);
        }

        // An empty map yields null instead of an array, whatever range was asked for.
        if (isEmpty()) {
            return null;
        }

        // The class argument must be char.class, or the cast to char[] fails. Keys with no value
        // come back as NULL_VAL.
        final char[] array = (char[]) Array.newInstance(c, endKey - startKey + 1);
        int k = 0;
        for (int i = startKey; i <= endKey; i++) {
            array[k++] = get((char) i);
        }

        return array;
    }

    /** is this hashmap empty? */
    public final boolean isEmpty() {
        return (size == 0);
    }

    /** the maximum integer value currently in this hash */
    public final int maxKey() {
        return maxKey;
    }

    /** the minimum integer value currently in this hash */
    public final int minKey() {
        return minKey;
    }

    /** puts a value in this hash */
    public final int put(final char key, final char value) {
        if (value < 0) {
            throw new IllegalArgumentException("negative values are not allowed: " + value);
        }

        // rehash if the load gets to this point
        if (size >= (int) (maxLoad * keys.length)) {
            rehash();
        }

        final int hashcode = key % keys.length;

        // keep track of min and max
        if (key < minKey) {
            // A char is never negative, so this check never throws. Because minKey starts at 0, it
            // also never drops below 0 when keys are added.
            if (key < 0) {
                throw new IllegalArgumentException("negative keys are not allowed: " + key);
            }
            minKey = key;
        }
        if (key > maxKey) {
            maxKey = key;
        }

        // run through the hash table, place the element
        for (int i = 0, h = hashcode; i < keys.length; i++, h = (h + 1) % keys.length) {
            final char check = values[h];

            // A REMOVED slot is reused only when the key is not stored further along.
            if ((check == NULL_VAL) || ((check == REMOVED) && (get(key) == NULL_VAL))) {
                keys[h] = key;
                values[h] = value;
                size++;
                return NULL_VAL;
            }

            if (keys[h] == key) {
                final char oldvalue = check;
                values[h] = value;
                return oldvalue;
            }
        }

        throw new IllegalStateException("put " + key + ":" + value + " failed");
    }


    /** puts a bunch of values in this hash */
    public void put(final CharCharMap newmap) {
        add(newmap.keys, newmap.values);
    }


    /** recomputes the min and max */
    private final void recomputeMinMax() {
        if (size == 0) {
            minKey = maxKey = 0;
            return;
        }

        // we have to check the hashtable to find the smallest and
        // largest value.  If we only do it when either is removed,
        // it limits the amount of work we have to do.
        boolean first = true;
        for (int i = 0; i < keys.length; i++) {
            final char k = keys[i];
            final char v = values[i];

            if ((v == NULL_VAL) || (v == REMOVED)) {
                continue;
            }

            if (first) {
                first = false;
                maxKey = minKey = k;
                continue;
            }

            if (k < minKey) {
                minKey = k;
            }

            if (k > maxKey) {
                maxKey = k;
            }
        }
    }


    /** rehash this hashtable, assumes you are growing larger */
    private final void rehash() {
        final char[] oldkeys = keys;
        final char[] oldvalues = values;
        // Doubling and then setting the low four bits keeps the length odd and at least 15: 15
        // becomes 31, and 31 becomes 63.
        final int newSize = (oldkeys.length) * 2 | 0xf;

        // Size is rebuilt by re-adding every live entry. REMOVED markers are dropped in the
        // process, so tombstones do not survive a grow.
        size = 0;

        keys = new char[newSize];
        values = new char[newSize];

        refreshValues();

        add(oldkeys, oldvalues);
    }

    /** removes a value from this hash */
    public final int remove(final int key) {
        // shortcut for outside the bounds
        if ((key < minKey) || (key > maxKey)) {
            return NULL_VAL;
        }

        // computer the hash code
        int hashcode = key % keys.length;

        for (int i = 0, h = hashcode; i < keys.length; i++, h = (h + 1) % keys.length) {
            final char check = values[h];

            if (check == NULL_VAL) {
                return NULL_VAL;
            }

            if (keys[h] == key) {
                // A REMOVED slot with the key means it was removed already.
                if (check == REMOVED) {
                    return NULL_VAL;
                }

                final int nextcheck = (h + 1) % keys.length;

                // we need to mark it as removed so the searches
                // will continue to work.  But if the following
                // position is unused, we can mark it as unused.
                values[h] = (values[nextcheck] == NULL_VAL) ? NULL_VAL : REMOVED;

                // change the size
                size--;

                // change min and max
                if ((key == minKey) || (key == maxKey)) {
                    recomputeMinMax();
                }

                return check;
            }
        }

        return NULL_VAL;
    }


    /** the string rep of this hash */
    @Override
    public final String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("[");
        boolean first = true;
        final int l = keys.length;
        for (int i = 0; i < l; i++) {
            final char v = values[i];
            if ((v == NULL_VAL) || (v == REMOVED)) {
                continue;
            }

            if (first) {
                first = false;
            } else {
                buf.append(",\n");
            }
            buf.append(keys[i]).append('=').append((int) v);
        }
        buf.append("]");

        return buf.toString();
    }


    /** write the data to a stream */
    public final void writeExternal(final ObjectOutput out) throws IOException {
        out.writeFloat(maxLoad);
        out.writeInt(size);

        for (int i = 0; i < keys.length; i++) {
            final char k = keys[i];
            final char v = values[i];

            if ((v == NULL_VAL) || (v == REMOVED))
                continue;
            out.writeInt(k);
            out.writeInt(v);
        }
    }

    /** read the data from a stream */
    public final void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        maxLoad = in.readFloat();
        final int size = in.readInt();

        // compute the new size so less than maxLoad threshold
        final int newSize = (int) (size / maxLoad) | 0xf;

        keys = new char[newSize];
        values = new char[newSize];

        // Every slot must read as NULL_VAL before any put, because a zero char would be taken as a
        // live value.
        refreshValues();

        for (int i = 0; i < size; i++) {
            // entries are written as ints by writeExternal
            final char key = (char) in.readInt();
            final char value = (char) in.readInt();
            put(key, value);
        }
    }


    /** returns the number of elements in this hash */
    public final int size() {
        return size;
    }

    /**
     * the keys in this hash.  This can be used to do deep copies,
     * equality tests, and iterators
     */
    public final char[] getKeys() {
        // This returns the live backing array, including slots that are free or removed, so it
        // must be read together with the values.
        return keys;
    }

    /** does this array contain this key? */
    public final boolean contains(final char key) {
        return get(key) != NULL_VAL;
    }
}
