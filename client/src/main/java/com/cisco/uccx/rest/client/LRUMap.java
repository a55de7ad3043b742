/*
 * A size-bounded LinkedHashMap in access order: after each insertion, the least recently accessed
 * entry is evicted once the size exceeds maxEntries.
 */
package com.cisco.uccx.rest.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = -4715134046225996983L;
    private final int maxEntries;

    public LRUMap(int maxEntries) {
        // With accessOrder set to true, get moves an entry to the tail, so eviction follows
        // recency of use.
        super(maxEntries, 1.0F, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected synchronized boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return super.size() > this.maxEntries;
    }
}
