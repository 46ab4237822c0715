// Stand-in for the hosting platform's check that a record type's synced data is valid.
package com.torneno.record.data.recordloaders;

import com.torneno.host.HostData;

public class SyncedDataValidityHelper {
    private final HostData hostData;

    public SyncedDataValidityHelper(HostData hostData) {
        this.hostData = hostData;
    }

    public boolean isValid(String recordTypeUuid) {
        return hostData.isSyncedDataValid(recordTypeUuid);
    }
}
