package com.norsalor.oam;

/**
 * Marker interface for classes that are Archiveable.
 * 
 */
public interface IArchiveable {
}
