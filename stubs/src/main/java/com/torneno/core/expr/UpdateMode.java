// Stand-in for the hosting platform's record update modes.
package com.torneno.core.expr;

public enum UpdateMode {
    UPDATE_V1_SYSTEM
}
