// Stand-in for the hosting platform's object property names.
package com.torneno.expr.server.fn.object;

public enum ObjectPropertyName {
    CAN_EDIT("canEdit");

    private final String parameterName;

    ObjectPropertyName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }
}
