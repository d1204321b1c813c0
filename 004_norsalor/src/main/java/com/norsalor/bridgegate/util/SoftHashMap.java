package com.norsalor.bridgegate.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values the garbage collector may reclaim when memory runs short (a cache): a reclaimed entry
 * reads as absent. Not synchronized; wrap it with Collections.synchronizedMap to share it.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, Ref<K, V>> map = new HashMap<>();
    private final ReferenceQueue<V> queue = new ReferenceQueue<>();

    /**
     * The Ref keeps its key, so expunge can find the entry once the value is reclaimed.
     */
    private static class Ref<K, V> extends SoftReference<V> {
        final K key;

        Ref(K key, V value, ReferenceQueue<V> q) {
            super(value, q);
            this.key = key;
        }
    }

    /** Drops the entries whose values were reclaimed. */
    @SuppressWarnings("unchecked")
    private void expunge() {
        Ref<K, V> r;
        while ((r = (Ref<K, V>) queue.poll()) != null) if (map.get(r.key) == r) map.remove(r.key);
    }

    @Override
    public V get(Object key) {
        expunge();
        Ref<K, V> r = map.get(key);
        // A value that is reclaimed but not yet queued also reads as null.
        return r == null ? null : r.get();
    }

    @Override
    public V put(K key, V value) {
        expunge();
        Ref<K, V> old = map.put(key, new Ref<>(key, value, queue));
        // Returns null when the old value was already reclaimed, even though the key was present.
        return old == null ? null : old.get();
    }

    @Override
    public V remove(Object key) {
        expunge();
        Ref<K, V> old = map.remove(key);
        return old == null ? null : old.get();
    }

    @Override
    public void clear() {
        map.clear();
        expunge();
    }

    @Override
    public int size() {
        expunge();
        // May still count entries whose values are reclaimed but not yet queued; entrySet skips
        // those.
        return map.size();
    }

    /** A snapshot of the entries whose values are still held. */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        expunge();
        Set<Map.Entry<K, V>> out = new LinkedHashSet<>();
        for (Map.Entry<K, Ref<K, V>> e : map.entrySet()) {
            V v = e.getValue().get();
            if (v != null) out.add(new SimpleImmutableEntry<>(e.getKey(), v));
        }
        return out;
    }
}
