// Stand-in for the hosting platform's type ids.
package com.torneno.type;

public final class AppianTypeLong {
    public static final Long INTEGER = 1L;
    public static final Long DOUBLE = 2L;
    public static final Long STRING = 3L;
    public static final Long DATE = 7L;
    public static final Long TIMESTAMP = 9L;
    public static final Long BOOLEAN = 10L;
    public static final Long RECORD_TYPE_ID = 100L;

    private AppianTypeLong() {}
}
