package com.xj.gamesir.sdk;

import android.util.SparseIntArray;

/**
 * Gives each input source a pad index 1..maxSupportGamepadNumber: the key is the system device id
 * for key and motion events, the report's KEY_INDEX for pad reports. A new source takes the lowest
 * free index; once all are taken further sources share the last one without holding it.
 */
public class GamesirIndex {
    private static final SparseIntArray indexes = new SparseIntArray();

    public static synchronized int getGamapadIndex(int key) {
        int index = indexes.get(key);
        if (index > 0) {
            return index;
        }
        int max = InputInterceptor.maxSupportGamepadNumber;
        for (index = 1; index <= max; index++) {
            if (indexes.indexOfValue(index) < 0) {
                indexes.put(key, index);
                return index;
            }
        }
        return max;
    }

    /** Frees the source's index for the next new source. */
    public static synchronized void removeGamapadIndex(int key) {
        indexes.delete(key);
    }
}
