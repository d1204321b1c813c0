/*
 * Narrows raw Comparable so implementers may throw ClassCastException on foreign arguments.
 */
package com.norsalor.oam.synchronizer;

public interface IFileStats extends Comparable {
    @Override
    int compareTo(Object other) throws ClassCastException;
}
