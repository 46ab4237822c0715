/*
 * Records one relationship step from a source record type to a target, together with the path
 * taken from the origin, whether the target has data, and read and write access to it. equals and
 * hashCode use the same ten fields, which keeps them consistent for hash sets and maps.
 * sourceRecordName and isSourceRecordSourceFieldId are left out of both, so two instances that
 * differ only in those fields count as equal.
 */
package com.torneno.recordsampledatageneration.models;

import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.google.common.base.Objects;

import java.util.Vector;

/*
 * Class for keeping track of existing record data and relationship metadata
 */
public class RelatedRecord {
    public String sourceRecordName;
    public String sourceRecordUuid;
    public boolean isSourceRecordSourceFieldId;
    public RelationshipType sourceToTargetRelationship;
    public UpdateBehavior sourceToTargetUpdateBehavior;
    /**
     * The path is compared element by element in order, so paths holding the same steps in a
     * different order are not equal.
     */
    public Vector<String> pathFromOrigin = new Vector<String>();
    /**
     * This field defaults to true, while hasData and both access flags default to false.
     */
    public boolean isRequiredForOrigin = true;

    public String targetRecordUuid;
    public String targetRecordName;
    public boolean hasData = false;
    public boolean canReadTargetRecord = false;
    public boolean canWriteTargetRecord = false;

    public RelatedRecord() {}
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means an instance is never equal to an object of a subclass.
        if (o == null || getClass() != o.getClass()) return false;

        RelatedRecord that = (RelatedRecord) o;
        return canReadTargetRecord == that.canReadTargetRecord &&
                canWriteTargetRecord == that.canWriteTargetRecord &&
                isRequiredForOrigin == that.isRequiredForOrigin &&
                hasData == that.hasData &&
                Objects.equal(sourceRecordUuid, that.sourceRecordUuid) &&
                sourceToTargetRelationship == that.sourceToTargetRelationship &&
                Objects.equal(targetRecordUuid, that.targetRecordUuid) &&
                Objects.equal(targetRecordName, that.targetRecordName) &&
                Objects.equal(pathFromOrigin, that.pathFromOrigin) &&
                Objects.equal(sourceToTargetUpdateBehavior, that.sourceToTargetUpdateBehavior);
    }

    /**
     * The fields are public and mutable, so changing any hashed field after an instance is put
     * into a hash set or map leaves it under a stale hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(sourceRecordUuid, sourceToTargetRelationship, targetRecordUuid, canReadTargetRecord, canWriteTargetRecord, pathFromOrigin, isRequiredForOrigin, hasData, targetRecordName, sourceToTargetUpdateBehavior);
    }
}
