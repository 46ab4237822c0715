// Stand-in for the hosting platform's service-side typed value.
package com.torneno.suiteapi.type;

public class TypedValue {
    private final Long instanceType;
    private final Object value;

    public TypedValue(Long instanceType, Object value) {
        this.instanceType = instanceType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
