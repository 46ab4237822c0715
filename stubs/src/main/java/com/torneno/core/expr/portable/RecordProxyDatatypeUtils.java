// Stand-in for the hosting platform's record proxy types: the value type of a record type's
// record maps.
package com.torneno.core.expr.portable;

import com.torneno.core.data.RecordMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RecordProxyDatatypeUtils {
    private static final Map<String, Type<RecordMap>> PROXY_TYPES = new ConcurrentHashMap<>();

    private RecordProxyDatatypeUtils() {}

    public static Type<RecordMap> getProxyType(String recordTypeUuid) {
        return PROXY_TYPES.computeIfAbsent(recordTypeUuid, uuid -> Type.named("Record " + uuid));
    }
}
