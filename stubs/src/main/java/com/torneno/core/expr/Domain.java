// Stand-in for the hosting platform's expression function domains.
package com.torneno.core.expr;

public enum Domain {
    SYS
}
