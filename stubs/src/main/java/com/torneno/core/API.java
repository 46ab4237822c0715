// Stand-in for the hosting platform's conversion between service typed values and core storage.
package com.torneno.core;

import com.torneno.suiteapi.type.TypedValue;

public final class API {
    private API() {}

    /** A queried row gives its record map; a boolean its stored 1 or 0; anything else as it is. */
    public static Object typedValueToCore(TypedValue typedValue) {
        Object value = typedValue.getValue();
        return value instanceof Boolean b ? (b ? 1 : 0) : value;
    }
}
