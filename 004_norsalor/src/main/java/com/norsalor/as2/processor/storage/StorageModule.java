/*
 * Declares the storage processor module type and its two action names, store and storemdn.
 */
package com.norsalor.as2.processor.storage;

import com.norsalor.as2.processor.ProcessorModule;

public interface StorageModule extends ProcessorModule
{
    public static final String DO_STORE = "store";
    public static final String DO_STOREMDN = "storemdn";
}
