// Stand-in for the hosting platform's record type: fields, their source fields and
// relationships, as read from the host data file.
package com.torneno.record.domain;

import com.torneno.core.expr.portable.ReadOnlyPropertyDescriptor;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public abstract class AbstractRecordType {
    private final String uuid;
    private final String name;
    private final String description;
    private final String identifierFieldUuid;
    private final List<ReadOnlyPropertyDescriptor> fields;
    private final List<ReadOnlyRecordSourceField> sourceFields;
    private final ImmutableList<ReadOnlyRecordRelationship> relationships;

    protected AbstractRecordType(String uuid, String name, String description, String identifierFieldUuid,
            List<ReadOnlyPropertyDescriptor> fields, List<ReadOnlyRecordSourceField> sourceFields,
            List<ReadOnlyRecordRelationship> relationships) {
        this.uuid = uuid;
        this.name = name;
        this.description = description;
        this.identifierFieldUuid = identifierFieldUuid;
        this.fields = List.copyOf(fields);
        this.sourceFields = List.copyOf(sourceFields);
        this.relationships = ImmutableList.copyOf(relationships);
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIdentifierFieldUuid() {
        return identifierFieldUuid;
    }

    public List<ReadOnlyPropertyDescriptor> getRecordFieldsReadOnly() {
        return fields;
    }

    public ImmutableList<ReadOnlyRecordRelationship> getRecordRelationshipCfgsReadOnly() {
        return relationships;
    }

    public Optional<ReadOnlyRecordSourceField> getRecordSourceFieldByUuid(String sourceFieldUuid) {
        return sourceFields.stream().filter(f -> Objects.equals(f.getUuid(), sourceFieldUuid)).findFirst();
    }

    public Definition getDefinition() {
        return () -> () -> sourceFields;
    }

    public interface Definition {
        SourceConfiguration getSourceConfiguration();
    }

    public interface SourceConfiguration {
        List<ReadOnlyRecordSourceField> getSourceAndCustomFieldsReadOnly();
    }
}
