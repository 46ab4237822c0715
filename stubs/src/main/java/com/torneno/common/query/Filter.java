// Stand-in for the hosting platform's query filter: a field equal to a literal.
package com.torneno.common.query;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Map;
import java.util.Objects;

public class Filter implements Criteria {
    private final String field;
    private final TypedValue literal;

    public Filter(String field, TypedValue literal) {
        this.field = field;
        this.literal = literal;
    }

    @Override
    public boolean matches(Map<String, Value> row) {
        Value value = row.get(field);
        return value != null && Objects.equals(value.getValue(), API.typedValueToCore(literal));
    }
}
