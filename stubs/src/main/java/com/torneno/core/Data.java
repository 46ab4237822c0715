// Stand-in for the hosting platform's data update function, for setting a record map's
// relationship.
package com.torneno.core;

import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Objects;

public final class Data {
    private Data() {}

    /** The record map with the relationship at path[0] set to newValue. */
    @SuppressWarnings("unchecked")
    public static Value update(Value recordMap, Value[] path, Value newValue, UpdateMode mode, String session) {
        RecordMap current = (RecordMap) recordMap.getValue();
        RecordRelationshipReference relationship = Type.RECORD_RELATIONSHIP.castStorage(path[0], null);
        if (!Objects.equals(relationship.getRecordTypeUuid(), current.getRecordTypeUuid())) {
            throw new IllegalArgumentException("Relationship " + relationship.getRelationshipUuid()
                    + " is not one of record type " + current.getRecordTypeUuid());
        }
        return recordMap.getType().valueOf(current.withRelationship(relationship.getRelationshipUuid(), newValue));
    }
}
