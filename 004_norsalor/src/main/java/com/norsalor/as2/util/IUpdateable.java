package com.norsalor.as2.util;

/**
 * Marker for items that can be queued for processing by AS2StatsUpdaterThread.
 */
public interface IUpdateable 
{
}
