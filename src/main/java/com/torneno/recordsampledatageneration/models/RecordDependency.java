/*
 * Models a tree of record type dependencies, where each node carries a record type UUID and name
 * and a list of child nodes of the same type. Nested dependencies therefore form a recursive
 * structure that callers build and walk themselves.
 */
package com.torneno.recordsampledatageneration.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to represent record type dependencies
 */
public class RecordDependency {
    private String recordTypeUuid;
    private String recordName;
    /**
     * The list starts empty, so getDependencies() returns null only after setDependencies(null) is
     * called. The getter hands back the live list, so children can be added to it in place.
     */
    private List<RecordDependency> dependencies = new ArrayList<>();

    public String getRecordTypeUuid() {
        return recordTypeUuid;
    }

    public RecordDependency setRecordTypeUuid(String recordTypeUuid) {
        this.recordTypeUuid = recordTypeUuid;
        return this;
    }

    public String getRecordName() {
        return recordName;
    }

    public RecordDependency setRecordName(String recordName) {
        this.recordName = recordName;
        return this;
    }

    public List<RecordDependency> getDependencies() {
        return dependencies;
    }

    public RecordDependency setDependencies(List<RecordDependency> dependencies) {
        this.dependencies = dependencies;
        return this;
    }
}
