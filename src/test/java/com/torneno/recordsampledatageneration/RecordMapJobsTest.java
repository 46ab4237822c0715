/*
 * Checks the preview and convert functions, which turn retrieve's rows into record maps keyed by
 * field uuids. Before all tests, generate and retrieve run once on the sample host for 2 orders
 * with 2 order lines each, and the job tests share that response. The rule tests build their own
 * response as a json: string instead. Preview maps one type's rows and returns each record map
 * with its matcher and relationshipFks, while convert nests related rows under the rows they
 * reference. A nested class uses the branches host to show how foreign keys are filled from
 * existing rows.
 */
package com.torneno.recordsampledatageneration;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The preview and convert jobs, and the foreign key and nesting rules they rest on. */
class RecordMapJobsTest {
    private static final String PREVIEW = "sdgPreviewDataToRecordMaps_v2";
    private static final String CONVERT = "rtd_sdg_convertClaudeResponseToRecordMapV2";
    /**
     * The row key that links rows through relationshipFks.
     */
    private static final String MATCHER = "bdq-aint-rcx";

    private static SampleDataHost sample;
    /** A response for 2 Orders with 2 OrderLines each, as generate and retrieve give it. */
    private static Value response;

    @BeforeAll
    static void generate() throws Exception {
        sample = SampleDataHost.sample();
        // Counts and fields are given here as json: strings rather than maps.
        Value ids = sample.call("generateClaudeResponse_appian_internal", "order",
                "json:{\"order\": 2, \"orderline\": 2}", "json:{}",
                "json:{\"order\": [\"note\", \"total\"], \"orderline\": [\"product\", \"quantity\"]}",
                List.of("orderline"), List.of());
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Cast to a dictionary so isComplete and response can be read by key.
            ImmutableDictionary result = (ImmutableDictionary) Type.MAP.castStorage(
                    sample.call("retrieveClaudeResponse_appian_internal", "order", 2, ids, List.of("orderline")),
                    sample.context);
            if (SampleDataHost.json(result.get("isComplete")).getAsBoolean()) {
                response = result.get("response");
                break;
            }
            assertTrue(System.currentTimeMillis() < deadline, "retrieve did not complete within 10 s");
            // Polls every 100 ms and gives up after the 10-second deadline.
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void close() {
        sample.close();
    }

    private static JsonArray rows(Value response, String typeUuid) {
        return SampleDataHost.json(response).getAsJsonObject().getAsJsonArray(typeUuid);
    }

    /**
     * Treats an absent member and a JSON null alike as null.
     */
    private static JsonElement fieldOrNull(JsonObject recordMap, String fieldUuid) {
        JsonElement e = recordMap.get(fieldUuid);
        return e == null || e.isJsonNull() ? null : e;
    }

    // ---- The jobs ----

    @Test
    void previewMapsOrderLinesKeepingMatcherAndSuppliedForeignKeys() throws Exception {
        // The rows as retrieve gives them, plus an id and an orderId (skipped) as a model may add.
        JsonObject modified = SampleDataHost.json(response).getAsJsonObject();
        JsonArray lines = modified.getAsJsonArray("orderline");
        assertEquals(4, lines.size());
        lines.forEach(row -> {
            // Every line gains an id of 999 and an orderId of 10; id is never mapped and orderId
            // is in the skip list, so neither may reach a record map.
            row.getAsJsonObject().addProperty("id", 999);
            row.getAsJsonObject().addProperty("orderId", 10);
        });
        // An empty row first gets no record map and shifts no matcher.
        JsonArray withEmptyRow = new JsonArray();
        // The empty row goes first. The result must still have 4 entries, with entry i matching
        // line i, so the empty row neither gets a map nor shifts the matchers.
        withEmptyRow.add(new JsonObject());
        withEmptyRow.addAll(lines);
        modified.add("orderline", withEmptyRow);

        // Arguments: type, the response and the fields to skip.
        JsonArray result = SampleDataHost.json(sample.call(PREVIEW, "orderline",
                "json:" + modified, List.of("orderId"))).getAsJsonArray();

        assertEquals(lines.size(), result.size());
        for (int i = 0; i < result.size(); i++) {
            JsonObject row = lines.get(i).getAsJsonObject();
            JsonObject mapping = result.get(i).getAsJsonObject();
            JsonObject recordMap = mapping.getAsJsonObject("recordMap");
            // No id, no skipped field, and the foreign key relationshipFks supplies is not queried.
            assertEquals(Set.of("orderline-product", "orderline-quantity"), recordMap.keySet());
            assertEquals(row.get("product"), recordMap.get("orderline-product"));
            assertEquals(row.get("quantity").getAsInt(), recordMap.get("orderline-quantity").getAsInt());
            assertEquals(row.get(MATCHER), mapping.get("matcher"));
            // relationshipFks and the matcher pass through unchanged from the row.
            assertEquals(row.get("relationshipFks"), mapping.get("relationshipFks"));
            assertTrue(mapping.getAsJsonObject("relationshipFks").has("orderline-orderId"));
        }
    }

    @Test
    void convertWithSelectionNestsOrderLinesUnderTheirOrders() throws Exception {
        // Arguments: primary type, related types to nest and the response.
        JsonArray orders = SampleDataHost.json(sample.call(CONVERT, "order", List.of("orderline"), response))
                .getAsJsonArray();

        assertEquals(2, orders.size());
        Set<String> products = new HashSet<>();
        for (JsonElement order : orders) {
            JsonObject recordMap = order.getAsJsonObject();
            assertTrue(recordMap.has("order-note"));
            // Lines nest under the order field order-lines.
            JsonArray orderLines = recordMap.getAsJsonArray("order-lines");
            assertNotNull(orderLines, "order without nested lines: " + recordMap);
            assertEquals(2, orderLines.size());
            orderLines.forEach(line -> {
                assertTrue(line.getAsJsonObject().has("orderline-product"));
                products.add(line.getAsJsonObject().get("orderline-product").getAsString());
            });
            // customerId was never requested from the model, yet it is filled with 1 or 2.
            assertTrue(Set.of(1, 2).contains(recordMap.get("order-customerId").getAsInt()), recordMap.toString());
        }
        assertEquals(Set.of("product 1", "product 2"), products);
    }

    @Test
    void convertWithoutSelectionGivesOneFlatRecordMapPerPrimaryRow() throws Exception {
        // With no related types selected, the output is flat and in the same order as the
        // response's order rows.
        JsonArray orders = SampleDataHost.json(sample.call(CONVERT, "order", List.of(), response)).getAsJsonArray();

        JsonArray orderRows = rows(response, "order");
        assertEquals(orderRows.size(), orders.size());
        for (int i = 0; i < orders.size(); i++) {
            JsonObject recordMap = orders.get(i).getAsJsonObject();
            assertEquals(orderRows.get(i).getAsJsonObject().get("note"), recordMap.get("order-note"));
            assertFalse(recordMap.has("order-lines"));
            assertFalse(recordMap.has("orderline-product"));
        }
    }

    // ---- The rules ----

    @Nested
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    class ForeignKeysFromExistingRows {
        private SampleDataHost branches;

        @BeforeAll
        void open() throws Exception {
            branches = SampleDataHost.branches();
        }

        @AfterAll
        void close() {
            branches.close();
        }

        /**
         * Builds count desks labelled D1, D2, … with matchers row-1, row-2, … and empty
         * relationshipFks, and checks that each desk gets one mapping.
         */
        private JsonArray previewDesks(int count) throws Exception {
            StringBuilder desks = new StringBuilder();
            for (int i = 1; i <= count; i++) {
                desks.append(i > 1 ? "," : "")
                        .append("{\"label\": \"D").append(i).append("\", \"bdq-aint-rcx\": \"row-").append(i)
                        .append("\", \"relationshipFks\": {}}");
            }
            JsonArray result = SampleDataHost.json(branches.call(PREVIEW, "desk",
                    "json:{\"desk\": [" + desks + "]}", List.of())).getAsJsonArray();
            assertEquals(count, result.size());
            return result;
        }

        @Test
        void oneToOneKeysAreGivenOutOnceLeavingUsedOnesOutThenNull() throws Exception {
            // Worked case: three desks with employees 1 and 3 free; the first two desks get one
            // each, and the third gets none.
            JsonArray result = previewDesks(3);

            JsonElement first = fieldOrNull(result.get(0).getAsJsonObject().getAsJsonObject("recordMap"), "desk-employeeId");
            JsonElement second = fieldOrNull(result.get(1).getAsJsonObject().getAsJsonObject("recordMap"), "desk-employeeId");
            JsonElement third = fieldOrNull(result.get(2).getAsJsonObject().getAsJsonObject("recordMap"), "desk-employeeId");
            assertNotNull(first);
            assertNotNull(second);
            // Employee 2 already has a desk, so only 1 and 3 are left, each given out once.
            assertEquals(Set.of(1, 3), Set.of(first.getAsInt(), second.getAsInt()));
            assertNull(third, "no employee id should be left for the third desk");
        }

        @Test
        void usersAreTakenOnlyFromActiveUsers() throws Exception {
            // Twelve desks, and every owner is alice; the test name ties this to active users
            // only.
            JsonArray result = previewDesks(12);

            for (JsonElement mapping : result) {
                JsonObject recordMap = mapping.getAsJsonObject().getAsJsonObject("recordMap");
                assertEquals("alice", recordMap.get("desk-owner").getAsString(), recordMap.toString());
            }
        }
    }

    @Test
    void rowsWithoutMatcherAreSkippedWhenMappingIdsToTypes() throws Exception {
        // The second order line has no matcher but still points at row-1.
        String response = "json:{"
                + "\"order\": [{\"note\": \"n1\", \"bdq-aint-rcx\": \"row-1\", \"relationshipFks\": {}}],"
                + "\"orderline\": ["
                + "{\"product\": \"kept\", \"bdq-aint-rcx\": \"row-2\", \"relationshipFks\": {\"orderline-orderId\": \"row-1\"}},"
                + "{\"product\": \"no id\", \"relationshipFks\": {\"orderline-orderId\": \"row-1\"}}]}";

        // assertDoesNotThrow returns the call's value, so the same call is checked afterwards.
        Value result = assertDoesNotThrow(() -> sample.call(CONVERT, "order", List.of("orderline"), response),
                "a row without bdq-aint-rcx should be skipped, not fail the call");
        JsonArray orders = SampleDataHost.json(result).getAsJsonArray();

        assertEquals(1, orders.size());
        JsonArray lines = orders.get(0).getAsJsonObject().getAsJsonArray("order-lines");
        assertNotNull(lines, "the line with an id should still nest: " + orders);
        Set<String> products = new HashSet<>();
        lines.forEach(line -> products.add(line.getAsJsonObject().get("orderline-product").getAsString()));
        assertTrue(products.contains("kept"), products.toString());
    }

    @Test
    void relationshipWithoutMatchingTargetFieldIsDropped() throws Exception {
        // orderline-product is no relationship's target field on Order.
        String response = "json:{"
                + "\"order\": [{\"note\": \"n1\", \"bdq-aint-rcx\": \"row-1\", \"relationshipFks\": {}}],"
                + "\"orderline\": [{\"product\": \"p\", \"bdq-aint-rcx\": \"row-2\","
                + " \"relationshipFks\": {\"orderline-product\": \"row-1\"}}]}";

        // The orderline's only key names a field that is no relationship's target, so the line is
        // dropped and the order stays flat.
        JsonArray orders = SampleDataHost.json(sample.call(CONVERT, "order", List.of("orderline"), response))
                .getAsJsonArray();

        assertEquals(1, orders.size());
        JsonObject order = orders.get(0).getAsJsonObject();
        assertEquals("n1", order.get("order-note").getAsString());
        assertFalse(order.has("order-lines"), order.toString());
    }

    @Test
    void previewRejectsEmptyAndUnknownRecordTypes() {
        // An empty type throws IllegalArgumentException, and an unknown one throws
        // AppianRuntimeException.
        assertThrows(IllegalArgumentException.class,
                () -> sample.call(PREVIEW, "", "json:{\"\": []}", List.of()));
        assertThrows(AppianRuntimeException.class,
                () -> sample.call(PREVIEW, "nope", "json:{\"nope\": [{\"relationshipFks\": {}}]}", List.of()));
    }
}
