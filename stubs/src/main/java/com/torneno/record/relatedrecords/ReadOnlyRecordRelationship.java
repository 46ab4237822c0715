// Stand-in for the hosting platform's record relationship.
package com.torneno.record.relatedrecords;

public class ReadOnlyRecordRelationship {
    private String uuid;
    private RelationshipType type;
    private RelationshipOperator operator = RelationshipOperator.EQUALS;
    private UpdateBehavior updateBehavior;
    private String target;
    private String sourceField;
    private String targetField;

    public ReadOnlyRecordRelationship() {}

    public ReadOnlyRecordRelationship(String uuid, RelationshipType type, RelationshipOperator operator,
            UpdateBehavior updateBehavior, String target, String sourceField, String targetField) {
        this.uuid = uuid;
        this.type = type;
        this.operator = operator;
        this.updateBehavior = updateBehavior;
        this.target = target;
        this.sourceField = sourceField;
        this.targetField = targetField;
    }

    public String getUuid() {
        return uuid;
    }

    public RelationshipType getRelationshipType() {
        return type;
    }

    public RelationshipOperator getRelationshipOperator() {
        return operator;
    }

    public UpdateBehavior getUpdateBehavior() {
        return updateBehavior;
    }

    public String getTargetRecordTypeUuid() {
        return target;
    }

    public String getSourceRecordTypeFieldUuid() {
        return sourceField;
    }

    public String getTargetRecordTypeFieldUuid() {
        return targetField;
    }
}
