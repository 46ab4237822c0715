// Stand-in for the hosting platform's record source field.
package com.torneno.record.sources;

public class ReadOnlyRecordSourceField {
    private final String uuid;
    private final String fieldName;
    private final boolean isRecordId;
    private final boolean isCustomField;
    private final String displayName;
    private final String description;
    private final String sourceFieldType;

    public ReadOnlyRecordSourceField(String uuid, String fieldName, boolean isRecordId, boolean isCustomField,
            String displayName, String description, String sourceFieldType) {
        this.uuid = uuid;
        this.fieldName = fieldName;
        this.isRecordId = isRecordId;
        this.isCustomField = isCustomField;
        this.displayName = displayName;
        this.description = description;
        this.sourceFieldType = sourceFieldType;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean getIsRecordId() {
        return isRecordId;
    }

    public boolean getIsCustomField() {
        return isCustomField;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /** The source's own type, such as VARCHAR(100). */
    public String getSourceFieldType() {
        return sourceFieldType;
    }
}
