// Stand-in for the hosting platform's typed value factory.
package com.torneno.type.util;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

public final class TypedValues {
    private TypedValues() {}

    public static TypedValue tvBoolean(Boolean value) {
        return new TypedValue(AppianTypeLong.BOOLEAN, value);
    }
}
