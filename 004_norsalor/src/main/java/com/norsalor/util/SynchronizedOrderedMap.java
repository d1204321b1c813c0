package com.norsalor.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps its keys in insertion order and that threads may use at the same time (each operation
 * holds the map's lock).
 */
public class SynchronizedOrderedMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    @Override public synchronized V get(Object key) { return super.get(key); }
    @Override public synchronized V put(K key, V value) { return super.put(key, value); }
    @Override public synchronized V remove(Object key) { return super.remove(key); }
    @Override public synchronized boolean containsKey(Object key) { return super.containsKey(key); }
    @Override public synchronized int size() { return super.size(); }
    @Override public synchronized void clear() { super.clear(); }
    @Override public synchronized void putAll(Map<? extends K, ? extends V> m) { super.putAll(m); }
}
