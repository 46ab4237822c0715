package com.torneno.recordsampledatageneration.models;

import com.torneno.record.relatedrecords.RelationshipType;

/*
 * Class for keeping track of existing related record relationship metadata and
 * data, including which relationships are disabled
 */
public class RelatedRecordCheckbox {
    /**
     * No equals or hashCode, so instances compare by identity. Booleans default to false and
     * strings to null.
     */
    public RelationshipType relationshipFromPrimary;
    public String targetRecordUuid;
    public String targetRecordName;
    public boolean selected;
    public boolean disabled;
    public boolean connected;
    public String disabledReason;
    public boolean canReadTargetRecord;
}
