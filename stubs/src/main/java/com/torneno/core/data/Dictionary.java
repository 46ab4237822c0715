// Stand-in for the hosting platform's dictionary of named values.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

public interface Dictionary {
    /** The value under this key, or null when there is none. */
    Value get(String key);
}
