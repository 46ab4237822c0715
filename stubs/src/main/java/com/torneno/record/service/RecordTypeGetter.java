// Stand-in for the hosting platform's record type service, on the host data.
package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.host.HostData;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.security.auth.SpringSecurityContextHelper;

public class RecordTypeGetter {
    private final HostData hostData;

    public RecordTypeGetter(HostData hostData) {
        this.hostData = hostData;
    }

    /** Throws for an unknown uuid, and for a type the user may not read unless run as admin. */
    public AbstractRecordType getByUuid_readOnly(String uuid) throws ObjectNotFoundException, InsufficientPrivilegesException {
        AbstractRecordType recordType = hostData.recordType(uuid)
                .orElseThrow(() -> new ObjectNotFoundException("No record type " + uuid));
        if (!hostData.canRead(uuid) && !SpringSecurityContextHelper.isAdmin()) {
            throw new InsufficientPrivilegesException("The user may not read record type " + uuid);
        }
        return recordType;
    }

    public AbstractRecordType get(String uuid) throws ObjectNotFoundException, InsufficientPrivilegesException {
        return getByUuid_readOnly(uuid);
    }
}
