package com.norsalor.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list whose every operation holds the list's lock, so threads may add, remove and look up at the same
 * time. Iterating walks a copy taken under the lock.
 */
public class SynchronizedList<E> extends AbstractList<E> implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private final ArrayList<E> list;

    public SynchronizedList() {
        list = new ArrayList<>();
    }

    public SynchronizedList(int initialCapacity) {
        list = new ArrayList<>(initialCapacity);
    }

    @Override
    public synchronized E get(int index) { return list.get(index); }

    @Override
    public synchronized int size() { return list.size(); }

    @Override
    public synchronized E set(int index, E e) { return list.set(index, e); }

    @Override
    public synchronized void add(int index, E e) { list.add(index, e); }

    @Override
    public synchronized boolean add(E e) { return list.add(e); }

    @Override
    public synchronized E remove(int index) { return list.remove(index); }

    @Override
    public synchronized boolean remove(Object o) { return list.remove(o); }

    @Override
    public synchronized boolean contains(Object o) { return list.contains(o); }

    @Override
    public synchronized java.util.Iterator<E> iterator() { return new ArrayList<>(list).iterator(); }

    @Override
    public synchronized String toString() { return list.toString(); }

    /** A copy of the elements. */
    public synchronized List<E> snapshot() { return new ArrayList<>(list); }
}
