// Stand-in for the hosting platform's property (record field) description.
package com.torneno.core.expr.portable;

public class PropertyDescriptor implements ReadOnlyPropertyDescriptor {
    private final String name;
    private final Long instanceType;
    private final Type type;

    public PropertyDescriptor(String name, Long instanceType, Type type) {
        this.name = name;
        this.instanceType = instanceType;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getInstanceType() {
        return instanceType;
    }

    @Override
    public Type getType() {
        return type;
    }
}
