// Stand-in for the hosting platform's typed value description.
package com.torneno.core.expr.portable;

public interface PortableTypedValue {
    Long getInstanceType();

    Type getType();
}
