// Stand-in for the hosting platform's object selection of one object's properties.
package com.torneno.object.selector;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.host.HostData;
import com.torneno.object.AppianObjectSelectionResult;

public class Select {
    private final SelectId id;
    private final HostData hostData;

    public Select(SelectId id, HostData hostData) {
        this.id = id;
        this.hostData = hostData;
    }

    /** One result: the object's properties by parameter name. */
    public AppianObjectSelectionResult getAll(ObjectPropertyName... properties) {
        String[] keys = new String[properties.length];
        Value[] values = new Value[properties.length];
        for (int i = 0; i < properties.length; i++) {
            keys[i] = properties[i].getParameterName();
            values[i] = hostData.canEdit(id.getUuid()) ? Value.TRUE : Value.FALSE;
        }
        return new AppianObjectSelectionResult(new Object[] {new ImmutableDictionary(keys, values)});
    }
}
