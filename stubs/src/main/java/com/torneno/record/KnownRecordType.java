// Stand-in for the hosting platform's built-in record types.
package com.torneno.record;

public enum KnownRecordType {
    USERS_RECORD_TYPE("SYSTEM_RECORD_TYPE_USER");

    private final String uuid;

    KnownRecordType(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
