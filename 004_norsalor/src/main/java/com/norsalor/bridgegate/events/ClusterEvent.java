/*
 * Declares no members, so it serves only as a type that classes implement.
 */
package com.norsalor.bridgegate.events;

public interface ClusterEvent
{
}
