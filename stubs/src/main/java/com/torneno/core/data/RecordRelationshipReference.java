// Stand-in for the hosting platform's reference to a record type's relationship.
package com.torneno.core.data;

import java.util.Objects;

public final class RecordRelationshipReference {
    private final String relationshipUuid;
    private final String recordTypeUuid;
    private final RecordRelationshipReference next;

    public RecordRelationshipReference(String relationshipUuid, String recordTypeUuid, RecordRelationshipReference next) {
        this.relationshipUuid = relationshipUuid;
        this.recordTypeUuid = recordTypeUuid;
        this.next = next;
    }

    public String getRelationshipUuid() {
        return relationshipUuid;
    }

    public String getRecordTypeUuid() {
        return recordTypeUuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RecordRelationshipReference other && Objects.equals(relationshipUuid, other.relationshipUuid)
                && Objects.equals(recordTypeUuid, other.recordTypeUuid) && Objects.equals(next, other.next);
    }

    @Override
    public int hashCode() {
        return Objects.hash(relationshipUuid, recordTypeUuid, next);
    }
}
