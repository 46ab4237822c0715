// Stand-in for the hosting platform's hidden record map attributes.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class HiddenAttributes {
    /** The record map format version. */
    public static final Value CURRENT_VERSION_VALUE = Type.INTEGER.valueOf(1);

    private HiddenAttributes() {}
}
