// Stand-in for the hosting platform's query criteria.
package com.torneno.common.query;

import com.torneno.core.expr.portable.Value;

import java.util.Map;

public interface Criteria {
    /** Whether a row, its values by field uuid, meets the criteria. */
    boolean matches(Map<String, Value> row);
}
