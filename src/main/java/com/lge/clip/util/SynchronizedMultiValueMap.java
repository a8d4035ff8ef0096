/*
 * Wraps an Apache Commons MultiValueMap, which holds several values per key, so that each
 * operation runs under the instance lock. The conditional put and remove each check and act within
 * one synchronized call.
 */
package com.lge.clip.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.collections4.map.MultiValueMap;

public class SynchronizedMultiValueMap<K,V> {
    private final MultiValueMap<K,V> map = new MultiValueMap<>();

    public synchronized boolean containsKey(K key) {
		return map.containsKey(key);
    }

    public synchronized Set<K> keySet() {
        return map.keySet();
    }

    public synchronized Collection<V> getCollection(K key) {
        Collection<V> c = map.getCollection(key);
    	if (c == null)
    	    return null;

        // Returns an unmodifiable snapshot, so callers iterate without the lock and later puts do
        // not show up in it.
        return Collections.unmodifiableCollection(new ArrayList<V>(c));
    }

    public synchronized void put(K key, V value) {
    	map.put(key, value);
    }

    /**
     * Returns false when the pair is already present, so this method never adds the same value
     * twice under one key.
     */
    public synchronized boolean putIfNotContains(K key, V value) {
        if (this.map.containsValue(key, value))
            return false;

        this.map.put(key, value);
        return true;
    }

    /**
     * Returns true only when the pair existed and was removed.
     */
    public synchronized boolean removeMappingIfContains(K key, V value) {
        if (this.map.containsValue(key, value))
            return this.map.removeMapping(key, value);

        return false;
    }

    @Override
    public synchronized String toString() {
        return map.toString();
    }
}
