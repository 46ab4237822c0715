// Stand-in for the hosting platform's record map: field values by field uuid, related record
// maps by relationship uuid, and hidden attributes such as the record type.
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RecordMap {
    private final Map<String, Value> fields = new LinkedHashMap<>();
    private final Map<String, Value> relationships = new LinkedHashMap<>();
    private final ImmutableDictionary hidden;

    public RecordMap(String[] fieldUuids, Value[] values, ImmutableDictionary hidden) {
        if (fieldUuids.length != values.length) {
            throw new IllegalArgumentException(fieldUuids.length + " fields but " + values.length + " values");
        }
        for (int i = 0; i < fieldUuids.length; i++) {
            fields.put(fieldUuids[i], values[i]);
        }
        this.hidden = hidden;
    }

    public Value getValue(String fieldUuid) {
        return fields.get(fieldUuid);
    }

    /** The record type's uuid, from the hidden attributes. */
    public String getRecordTypeUuid() {
        Value recordType = hidden == null ? null : hidden.get("recordType");
        return recordType == null ? null : (String) recordType.getValue();
    }

    /** A copy of this record map with the relationship set to the given value. */
    public RecordMap withRelationship(String relationshipUuid, Value related) {
        RecordMap copy = new RecordMap(new String[0], new Value[0], hidden);
        copy.fields.putAll(fields);
        copy.relationships.putAll(relationships);
        copy.relationships.put(relationshipUuid, related);
        return copy;
    }

    /** Fields, then relationships, by uuid. */
    public ImmutableDictionary toDictionary() {
        Map<String, Value> all = new LinkedHashMap<>(fields);
        all.putAll(relationships);
        return ImmutableDictionary.of(all);
    }
}
