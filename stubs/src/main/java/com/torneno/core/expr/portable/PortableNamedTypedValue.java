// Stand-in for the hosting platform's named typed value description.
package com.torneno.core.expr.portable;

public interface PortableNamedTypedValue extends PortableTypedValue {
    String getName();
}
