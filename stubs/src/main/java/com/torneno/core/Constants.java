// Stand-in for the hosting platform's core constants.
package com.torneno.core;

public final class Constants {
    /** The storage of a true boolean. */
    public static final Integer BOOLEAN_TRUE = 1;

    private Constants() {}
}
