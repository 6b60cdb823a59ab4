/*
 * Holds only the listener type; AudioCacheMap calls it after each setter, once it has released its
 * own lock.
 */
package com.mivorio.dev841869.app994360;

/**
 * Implemented by the component that controls the audio cache. Status changes of tracked keys are
 * reported through a {@link StatusListener}.
 */
public interface AudioCacheController {

    /**
     * Told of every change to a key's cache entry, with the entry's status after the change.
     */
    interface StatusListener {
        /**
         * The status passed is the entry's current one, even when the change was to another field.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
