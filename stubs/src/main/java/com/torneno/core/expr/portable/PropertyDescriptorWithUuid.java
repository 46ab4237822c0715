// Stand-in for the hosting platform's record field description, which carries the field's uuid.
package com.torneno.core.expr.portable;

public class PropertyDescriptorWithUuid extends PropertyDescriptor {
    private final String uuid;

    public PropertyDescriptorWithUuid(String uuid, String name, Long instanceType, Type type) {
        super(name, instanceType, type);
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
