// Stand-in for the hosting platform's product metrics: counts each named event.
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public final class ProductMetricsAggregatedDataCollector {
    private static final Logger LOG = Logger.getLogger(ProductMetricsAggregatedDataCollector.class);
    private static final Map<String, Long> COUNTS = new ConcurrentHashMap<>();

    private ProductMetricsAggregatedDataCollector() {}

    public static void recordData(String event) {
        LOG.info("metric " + event + " = " + COUNTS.merge(event, 1L, Long::sum));
    }
}
