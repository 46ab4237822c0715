/*
 * Checks the function that lists the fields the model may fill, the function that builds a record
 * type's dependency tree, and three static helpers that sort a type's relationships. The two hosts
 * are opened once before all tests, shared by every test, and closed afterwards. The fields and
 * dependencies tests call the hosts by function name and compare the returned JSON. The last test
 * builds a record type in memory and shows how equals relationships split into foreign keys,
 * precedents and dependents, by relationship type and by whether the source field is the record
 * id.
 */
package com.torneno.recordsampledatageneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.portable.PropertyDescriptorWithUuid;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipOperator;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.type.AppianTypeLong;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The fields the model may fill, and a record type's dependencies. */
class FieldsAndDependenciesJobsTest {
    /**
     * Function names given as the first argument of SampleDataHost.call.
     */
    private static final String FIELDS = "sdgGetAiSuppliableFields_appian_internal";
    private static final String DEPENDENCIES = "getRecordDependencies_appian_internal";
    /**
     * Two fixtures: sample holds the order types, and branches holds desk, report, secret and
     * project, the types these tests name on it.
     */
    private static SampleDataHost sample;
    private static SampleDataHost branches;

    @BeforeAll
    static void start() throws Exception {
        // Opened once for the whole class, so a failure here fails every test.
        sample = SampleDataHost.sample();
        branches = SampleDataHost.branches();
    }

    @AfterAll
    static void stop() {
        sample.close();
        branches.close();
    }

    /**
     * The comparison is on the exact JSON string, so the order of the surviving fields matters as
     * well as which ones survive.
     */
    @Test
    void aiSuppliableFieldsLeaveOutKeysIdsCustomAndUnconvertibleFields() throws Exception {
        // order: id, customerId (M:1), storeId (M:1), owner (user typed, M:1 users), priority (custom)
        assertEquals("[\"placedOn\",\"total\",\"note\"]", sample.call(FIELDS, "order").toJson());
        // desk: employeeId is a 1:1 key whose source field is not the record id; photo's type
        // has no converter
        assertEquals("[\"label\"]", branches.call(FIELDS, "desk").toJson());
    }

    @Test
    void aiSuppliableFieldsOfAnUnreadableTypeAreNone() throws Exception {
        // An unreadable type gives an empty list rather than an error, while an empty uuid throws
        // IllegalArgumentException.
        assertEquals("[]", branches.call(FIELDS, "secret").toJson());
        assertThrows(IllegalArgumentException.class, () -> branches.call(FIELDS, ""));
    }

    @Test
    void dependenciesAreTheLoadableTargetsOfForeignKeys() throws Exception {
        // json turns the returned value into a Gson tree so nested members can be read.
        JsonObject root = SampleDataHost.json(branches.call(DEPENDENCIES, "report")).getAsJsonObject();

        assertEquals("report", root.get("recordTypeUuid").getAsString());
        assertEquals("Report", root.get("recordName").getAsString());
        // secret is unreadable and ghost unknown, so both are left out
        JsonArray dependencies = root.getAsJsonArray("dependencies");
        // Of report's foreign key targets only project is left, and project's own dependencies
        // list is empty, so the tree ends there.
        assertEquals(1, dependencies.size());
        JsonObject project = dependencies.get(0).getAsJsonObject();
        assertEquals("project", project.get("recordTypeUuid").getAsString());
        assertEquals("Project", project.get("recordName").getAsString());
        assertEquals(0, project.getAsJsonArray("dependencies").size());
    }

    @Test
    void dependenciesOfAMissingTypeNameIt() {
        // Unlike an unreadable target, which is quietly left out of the tree, an unknown top-level
        // uuid throws, and the message must contain that uuid.
        AppianRuntimeException e = assertThrows(AppianRuntimeException.class, () -> branches.call(DEPENDENCIES, "nope"));
        assertTrue(e.getMessage().contains("nope"));
        assertThrows(IllegalArgumentException.class, () -> branches.call(DEPENDENCIES, ""));
    }

    /**
     * Builds a relationship to a type called other with target field other-id; only the uuid,
     * type, operator and source field vary, and the fourth argument is always null.
     */
    private static ReadOnlyRecordRelationship relationship(String uuid, RelationshipType type,
            RelationshipOperator operator, String sourceField) {
        return new ReadOnlyRecordRelationship(uuid, type, operator, null, "other", sourceField, "other-id");
    }

    @Test
    void foreignKeysPrecedentsAndDependentsSplitTheEqualsRelationships() {
        List<ReadOnlyRecordRelationship> relationships = List.of(
                relationship("manyToOne", RelationshipType.MANY_TO_ONE, RelationshipOperator.EQUALS, "t-ref"),
                relationship("oneToMany", RelationshipType.ONE_TO_MANY, RelationshipOperator.EQUALS, "t-id"),
                relationship("oneToOneFromId", RelationshipType.ONE_TO_ONE, RelationshipOperator.EQUALS, "t-id"),
                relationship("oneToOneFromKey", RelationshipType.ONE_TO_ONE, RelationshipOperator.EQUALS, "t-key"),
                relationship("oneToOneFromMissing", RelationshipType.ONE_TO_ONE, RelationshipOperator.EQUALS, "t-missing"),
                relationship("notEquals", RelationshipType.MANY_TO_ONE, null, "t-other"));
        List<ReadOnlyRecordSourceField> sourceFields = new ArrayList<>();
        // Four INTEGER source fields; t-id is the only one whose third argument is true, and it
        // matches the record id passed below, while t-missing is deliberately not among them.
        for (String field : List.of("t-id", "t-ref", "t-key", "t-other")) {
            sourceFields.add(new ReadOnlyRecordSourceField(field, field, field.equals("t-id"), false, null, null, "INTEGER"));
        }
        // The trailing {} makes an anonymous subclass, so the abstract type can be built from just
        // an id field t-id, the source fields and the relationships.
        AbstractRecordType type = new AbstractRecordType("t", "T", null, "t-id",
                List.of(new PropertyDescriptorWithUuid("t-id", "t-id", AppianTypeLong.INTEGER, Type.INTEGER)),
                sourceFields, relationships) {};

        // Worked split: manyToOne gives key t-ref and oneToOneFromKey gives t-key. A one-to-one
        // from the id t-id, or from t-missing, which has no source field, becomes a dependent like
        // oneToMany. notEquals, whose operator is null, lands in none of the three sets.
        assertEquals(Set.of("t-ref", "t-key"), RecordSampleDataGenerationUtils.getFkRelationships(type).keySet());
        assertEquals(Set.of("manyToOne", "oneToOneFromKey"), uuids(RecordSampleDataGenerationUtils.getPrecedents(type)));
        assertEquals(Set.of("oneToMany", "oneToOneFromId", "oneToOneFromMissing"),
                uuids(RecordSampleDataGenerationUtils.getDependents(type)));
    }

    /**
     * Copies the uuids into a set, so the assertions ignore the order in which the helpers return
     * relationships.
     */
    private static Set<String> uuids(Set<ReadOnlyRecordRelationship> relationships) {
        return Set.copyOf(relationships.stream().map(ReadOnlyRecordRelationship::getUuid).toList());
    }
}
