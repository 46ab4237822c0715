// Stand-in for the hosting platform's function supplier, where the host looks functions up by id.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Map;

public class FunctionSupplier {
    private final Map<Id, Function> functions;

    public FunctionSupplier(Map<Id, Function> functions) {
        this.functions = functions;
    }

    /** The function under this id, or null. */
    public Function get(Id id) {
        return functions.get(id);
    }
}
