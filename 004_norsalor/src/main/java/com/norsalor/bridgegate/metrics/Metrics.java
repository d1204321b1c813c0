package com.norsalor.bridgegate.metrics;

import com.codahale.metrics.MetricRegistry;

/**
 * Container for metrics objects
 *
 */
public class Metrics
{
    /**
     * The metrics registry
     */
    public final static MetricRegistry  metrics = new MetricRegistry();
}
