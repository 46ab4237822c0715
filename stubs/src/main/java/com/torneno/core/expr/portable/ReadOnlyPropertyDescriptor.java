// Stand-in for the hosting platform's read-only property (record field) description.
package com.torneno.core.expr.portable;

public interface ReadOnlyPropertyDescriptor extends PortableNamedTypedValue {
}
