/*
 * Tests the module's related-record functions by calling them by name through two hosts: one on
 * the sample host data and one on the branches test data. Both hosts are built once in start and
 * closed in stop. Results come back as Value, are turned into JSON and are read by Gson into
 * RelatedRecord or RelatedRecordCheckbox arrays. The output of GET feeds INIT, and the checkboxes
 * from INIT feed RESET, so the tests chain calls in that order. The later tests build small record
 * chains by hand with rr and box and call the RecordSampleDataGenerationUtils helpers directly.
 */
package com.torneno.recordsampledatageneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.recordsampledatageneration.models.RelatedRecord;
import com.torneno.recordsampledatageneration.models.RelatedRecordCheckbox;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Finding related record types and choosing which of them to fill. */
class RelatedRecordsJobsTest {
    /**
     * Function names that SampleDataHost.call looks up in the SYS domain of the module's function
     * supplier.
     */
    private static final String GET = "sdg_getRelatedRecords_v2_appian_internal";
    private static final String INIT = "sdgInitializeRelatedRecordCheckboxes_appian_internal";
    private static final String RESET = "sdgResetSelectedRelationships_appian_internal";
    private static final String EXPAND = "sdgExpandSelectedRelationships_appian_internal";
    private static final String TRIM = "sdgTrimSelectedRelationships_appian_internal";
    private static final Gson GSON = new Gson();
    /**
     * Static because the BeforeAll and AfterAll methods are static; every test of the class uses
     * the same two hosts.
     */
    private static SampleDataHost sample;
    private static SampleDataHost branches;

    @BeforeAll
    static void start() throws Exception {
        // sample passes no resource, so no hostData property is set; branches sets it only while
        // its Spring context is built.
        sample = SampleDataHost.sample();
        branches = SampleDataHost.branches();
    }

    @AfterAll
    static void stop() {
        sample.close();
        branches.close();
    }

    /**
     * Goes from Value to JSON to a Gson array; any field missing from the JSON keeps its Java
     * default, null or false, which the assertNull checks rely on.
     */
    private static RelatedRecord[] related(Value value) {
        return GSON.fromJson(value.toJson(), RelatedRecord[].class);
    }

    private static RelatedRecordCheckbox[] checkboxes(Value value) {
        return GSON.fromJson(value.toJson(), RelatedRecordCheckbox[].class);
    }

    private static RelatedRecord find(RelatedRecord[] records, String target) {
        // orElseThrow fails the test when no record has that target, instead of handing back null.
        return Arrays.stream(records).filter(rr -> rr.targetRecordUuid.equals(target)).findFirst().orElseThrow();
    }

    private static Set<String> strings(Value value) {
        // Set.of throws on a repeated element, so a function that returns the same uuid twice
        // fails the test.
        return Set.of(GSON.fromJson(value.toJson(), String[].class));
    }

    @Test
    void getRelatedRecordsFollowsCascadingOneToManyTargets() throws Exception {
        // From customer the walk reaches order directly, and orderline and store through order,
        // which gives three records.
        RelatedRecord[] records = related(sample.call(GET, "customer"));

        assertEquals(3, records.length);
        RelatedRecord order = find(records, "order");
        assertEquals(List.of("customer", "order"), order.pathFromOrigin);
        assertEquals("Customer", order.sourceRecordName);
        assertEquals("Order", order.targetRecordName);
        assertEquals(RelationshipType.ONE_TO_MANY, order.sourceToTargetRelationship);
        assertEquals(UpdateBehavior.CASCADING, order.sourceToTargetUpdateBehavior);
        assertTrue(order.hasData && order.canReadTargetRecord && order.canWriteTargetRecord);
        assertTrue(order.isSourceRecordSourceFieldId);
        assertFalse(order.isRequiredForOrigin);
        assertEquals(List.of("customer", "order", "orderline"), find(records, "orderline").pathFromOrigin);
        RelatedRecord store = find(records, "store");
        assertEquals(List.of("customer", "order", "store"), store.pathFromOrigin);
        // store hangs off order, yet unlike order its source field is not the record id.
        assertFalse(store.isSourceRecordSourceFieldId);
    }

    @Test
    void getRelatedRecordsSkipsAndFlagsTheOtherBranches() throws Exception {
        RelatedRecord[] records = related(branches.call(GET, "project"));

        // stale synced data, the project itself and the users record type are never targets, and
        // memo's employee is not reached, as memo's relationship is not cascading
        assertEquals(Set.of("task", "secret", "memo", "empty"),
                Set.of(Arrays.stream(records).map(rr -> rr.targetRecordUuid).toArray()));
        // The unreadable type is still listed, but with every flag false and no name.
        RelatedRecord secret = find(records, "secret");
        assertFalse(secret.canReadTargetRecord || secret.canWriteTargetRecord || secret.hasData);
        assertNull(secret.targetRecordName);
        RelatedRecord memo = find(records, "memo");
        assertTrue(memo.canReadTargetRecord && memo.hasData);
        assertFalse(memo.canWriteTargetRecord);
        RelatedRecord empty = find(records, "empty");
        assertEquals(List.of("project", "task", "empty"), empty.pathFromOrigin);
        assertFalse(empty.hasData);
    }

    @Test
    void getRelatedRecordsOfAnUnreadableOrigin() throws Exception {
        // An unreadable origin gives an empty result, while an empty origin is rejected outright.
        assertEquals(0, related(branches.call(GET, "secret")).length);
        assertThrows(IllegalArgumentException.class, () -> branches.call(GET, ""));
    }

    @Test
    void initializeSelectsOneToManyTargetsAndDropsNToOneTargets() throws Exception {
        // Of the three records only two boxes come back: store, reached through a many-to-one
        // step, is dropped. order is one-to-many from the origin and starts selected, while
        // orderline has no direct relationship from the primary and starts connected but unticked.
        RelatedRecordCheckbox[] boxes = checkboxes(sample.call(INIT, sample.call(GET, "customer")));

        assertEquals(2, boxes.length);
        assertEquals("order", boxes[0].targetRecordUuid);
        assertEquals(RelationshipType.ONE_TO_MANY, boxes[0].relationshipFromPrimary);
        assertTrue(boxes[0].selected && boxes[0].connected && !boxes[0].disabled);
        assertEquals("orderline", boxes[1].targetRecordUuid);
        assertNull(boxes[1].relationshipFromPrimary);
        assertTrue(!boxes[1].selected && boxes[1].connected && !boxes[1].disabled);
    }

    @Test
    void initializeGivesDisabledReasonsAndSortsAnUnreadableNameLast() throws Exception {
        RelatedRecordCheckbox[] boxes = checkboxes(branches.call(INIT, branches.call(GET, "project")));

        // memo comes before task by name, and secret comes last because its name is null; empty
        // gets no box.
        assertEquals(List.of("memo", "task", "secret"),
                Arrays.stream(boxes).map(b -> b.targetRecordUuid).toList());
        assertEquals(List.of("NON_CASCADING", "NO_DATA", "NO_PERMISSION"),
                Arrays.stream(boxes).map(b -> b.disabledReason).toList());
        assertTrue(Arrays.stream(boxes).allMatch(b -> b.disabled && !b.selected));
    }

    /**
     * Builds a readable record with data whose name equals its uuid; it cannot be written to, and
     * its update behavior is CASCADING or null.
     */
    private static RelatedRecord rr(String source, String target, RelationshipType type, boolean cascading,
            String... path) {
        RelatedRecord rr = new RelatedRecord();
        rr.sourceRecordUuid = source;
        rr.targetRecordUuid = target;
        rr.targetRecordName = target;
        rr.sourceToTargetRelationship = type;
        rr.sourceToTargetUpdateBehavior = cascading ? UpdateBehavior.CASCADING : null;
        rr.pathFromOrigin = new Vector<>(List.of(path));
        rr.hasData = true;
        rr.canReadTargetRecord = true;
        return rr;
    }

    private static String reasonOf(RelatedRecordCheckbox[] boxes, String target) {
        return Arrays.stream(boxes).filter(b -> b.targetRecordUuid.equals(target)).findFirst().orElseThrow().disabledReason;
    }

    /**
     * Each target mixes two conditions, so the winning reason shows the precedence.
     */
    @Test
    void disabledReasonsFollowTheirPrecedence() throws Exception {
        // a is both unreadable and non-cascading, and NO_PERMISSION wins.
        RelatedRecord unreadable = rr("o", "a", RelationshipType.ONE_TO_MANY, false, "o", "a");
        unreadable.canReadTargetRecord = false;
        // b is non-cascading and its child x has no data, and NON_CASCADING wins over NO_DATA.
        RelatedRecord nonCascading = rr("o", "b", RelationshipType.ONE_TO_MANY, false, "o", "b");
        RelatedRecord bWithoutData = rr("b", "x", RelationshipType.MANY_TO_ONE, false, "o", "b", "x");
        bWithoutData.hasData = false;
        // c's 1:1 to a type without data counts only when c's source field is not the record id
        RelatedRecord c = rr("o", "c", RelationshipType.ONE_TO_MANY, true, "o", "c");
        RelatedRecord cToY = rr("c", "y", RelationshipType.ONE_TO_ONE, true, "o", "c", "y");
        cToY.hasData = false;
        cToY.isSourceRecordSourceFieldId = true;
        // d mirrors c, but its source field is not the record id, so the empty z marks d NO_DATA.
        RelatedRecord d = rr("o", "d", RelationshipType.ONE_TO_MANY, true, "o", "d");
        RelatedRecord dToZ = rr("d", "z", RelationshipType.ONE_TO_ONE, true, "o", "d", "z");
        dToZ.hasData = false;

        RelatedRecordCheckbox[] boxes = checkboxes(sample.call(INIT,
                records(unreadable, nonCascading, bWithoutData, c, cToY, d, dToZ)));

        assertEquals("NO_PERMISSION", reasonOf(boxes, "a"));
        assertEquals("NON_CASCADING", reasonOf(boxes, "b"));
        assertNull(reasonOf(boxes, "c"));
        assertEquals("NO_DATA", reasonOf(boxes, "d"));
    }

    /**
     * Turns the records into plain lists and maps through Gson, so the argument reaches
     * Value.valueOf the way the host reads JSON.
     */
    private static Object records(RelatedRecord... records) {
        return GSON.fromJson(GSON.toJson(records), List.class);
    }

    @Test
    void resetUnticksAndTicksWhatHangsBelow() throws Exception {
        Value records = sample.call(GET, "customer");
        // The arguments are the records, whether to tick, the current boxes and the target.
        // Unticking order clears it and disconnects orderline below it.
        Value unticked = sample.call(RESET, records, false, sample.call(INIT, records), "order");
        RelatedRecordCheckbox[] boxes = checkboxes(unticked);
        assertFalse(boxes[0].selected);
        assertFalse(boxes[1].selected || boxes[1].connected);

        // Ticking order again reconnects orderline but does not reselect it.
        boxes = checkboxes(sample.call(RESET, records, true, unticked, "order"));
        assertTrue(boxes[0].selected);
        assertTrue(boxes[1].connected && !boxes[1].selected);
    }

    @Test
    void expandAddsWhatIsReachableThroughTheAddedRecord() throws Exception {
        Value records = sample.call(GET, "customer");
        // The arguments are the records, the current selection and the added uuids. The result
        // holds the added record and everything reachable below it.
        assertEquals(Set.of("order", "orderline", "store"),
                strings(sample.call(EXPAND, records, List.of(), List.of("order"))));
        // an added record that is already selected still brings what hangs below it
        assertEquals(Set.of("order", "orderline", "store"),
                strings(sample.call(EXPAND, records, List.of("order"), List.of("order"))));

        // c hangs below b through a, which is not selected
        Object chain = records(rr("o", "a", RelationshipType.ONE_TO_MANY, true, "o", "a"),
                rr("a", "b", RelationshipType.ONE_TO_MANY, true, "o", "a", "b"),
                rr("b", "c", RelationshipType.ONE_TO_MANY, true, "o", "a", "b", "c"));
        assertEquals(Set.of("b"), strings(sample.call(EXPAND, chain, List.of(), List.of("b"))));
    }

    @Test
    void trimRemovesWhatPassesThroughTheRemovedRecord() throws Exception {
        Value records = sample.call(GET, "customer");
        // Removing order drops every selected record whose path passes through it; removing
        // orderline leaves its parent order.
        assertEquals(Set.of(), strings(sample.call(TRIM, records, List.of("order", "orderline", "store"), List.of("order"))));
        assertEquals(Set.of("order"), strings(sample.call(TRIM, records, List.of("order", "orderline"), List.of("orderline"))));
    }

    /**
     * Builds a connected, enabled box; disabled stays false.
     */
    private static RelatedRecordCheckbox box(String target, RelationshipType fromPrimary, boolean selected) {
        RelatedRecordCheckbox box = new RelatedRecordCheckbox();
        box.targetRecordUuid = target;
        box.targetRecordName = target;
        box.relationshipFromPrimary = fromPrimary;
        box.selected = selected;
        box.connected = true;
        return box;
    }

    @Test
    void trimDisconnectedRepeatsDownTheHierarchy() {
        RelatedRecord[] chain = {
            rr("o", "a", RelationshipType.ONE_TO_MANY, true, "o", "a"),
            rr("a", "b", RelationshipType.ONE_TO_MANY, true, "o", "a", "b"),
            rr("b", "c", RelationshipType.ONE_TO_MANY, true, "o", "a", "b", "c")};
        List<RelatedRecordCheckbox> boxes = new ArrayList<>(List.of(
                box("a", RelationshipType.ONE_TO_MANY, false), box("b", null, true), box("c", null, true)));

        // Works on the list in place. a is unselected, so b is disconnected and unticked; that in
        // turn cuts off c, whose path passes b.
        RecordSampleDataGenerationUtils.trimDisconnected(boxes, chain);

        assertTrue(boxes.get(0).connected);
        assertFalse(boxes.get(1).selected || boxes.get(1).connected);
        assertFalse(boxes.get(2).selected || boxes.get(2).connected);
    }

    @Test
    void enableConnectedNeedsEveryIntermediateRecordSelected() {
        // Only c's record is given, and its path runs o, a, b, c, so connecting c needs both a and
        // b selected.
        RelatedRecord[] chain = {rr("b", "c", RelationshipType.ONE_TO_MANY, true, "o", "a", "b", "c")};
        List<RelatedRecordCheckbox> boxes = new ArrayList<>(List.of(
                box("a", RelationshipType.ONE_TO_MANY, true), box("b", null, false), box("c", null, false)));
        boxes.get(2).connected = false;

        RecordSampleDataGenerationUtils.enableConnected(boxes, chain);
        // b is still unselected, so c stays disconnected.
        assertFalse(boxes.get(2).connected);

        boxes.get(1).selected = true;
        RecordSampleDataGenerationUtils.enableConnected(boxes, chain);
        assertTrue(boxes.get(2).connected);
    }

    @Test
    void sortPutsManyToOneThenOneToOneThenOthersThenNoneEachByName() {
        List<RelatedRecordCheckbox> boxes = new ArrayList<>(List.of(
                box("z", null, false), box("m", RelationshipType.ONE_TO_MANY, false),
                box("d", RelationshipType.ONE_TO_ONE, false), box("y", RelationshipType.MANY_TO_ONE, false),
                box("b", RelationshipType.ONE_TO_MANY, false), box("a", null, false)));

        RecordSampleDataGenerationUtils.sortRelatedRecordCheckbox(boxes);

        // Many-to-one y first, then one-to-one d, then one-to-many b and m by name, then the null
        // ones a and z by name.
        assertEquals(List.of("y", "d", "b", "m", "a", "z"), boxes.stream().map(b -> b.targetRecordUuid).toList());
    }
}
