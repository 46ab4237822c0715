/*
 * Drives the generate and retrieve functions end to end and checks the parsing and conversion
 * helpers behind them. Generate takes a primary type, row counts per type, field lists per type
 * and related types, and returns a JSON array of request ids. Retrieve takes those ids and gives
 * either isComplete false, displayErrorDialog true, or isComplete true with a response of rows per
 * type. Tests that craft model answers skip generate: they put completed or failed futures into
 * the shared LmAsyncResponseCache under fresh UUIDs and pass those ids to retrieve. Rows carry a
 * relationshipFks object that maps foreign key field uuids to the ID of the linked row.
 */
package com.torneno.recordsampledatageneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.models.LanguageModelResponse;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.service.RecordTypeGetter;
import com.torneno.recordsampledatageneration.fn.RetrieveClaudeResponseFunction;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GenerateAndRetrieveJobsTest {
    private static final String GENERATE = "generateClaudeResponse_appian_internal";
    private static final String RETRIEVE = "retrieveClaudeResponse_appian_internal";
    /**
     * Key under which rows carry their row id; the values in relationshipFks refer to these ids.
     */
    private static final String ID = "bdq-aint-rcx";
    private static SampleDataHost host;
    /**
     * The cache bean from the host's Spring context, so futures put here are the ones retrieve
     * reads by id.
     */
    private static LmAsyncResponseCache cache;

    @BeforeAll
    static void start() throws Exception {
        host = SampleDataHost.sample();
        cache = host.spring.getBean(LmAsyncResponseCache.class);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    // ---- jobs ----

    @Test
    void generateThenRetrieveGivesPrimaryRowsWithOnlyTheRequestedFields() throws Exception {
        // Arguments: primary type, row counts, an empty map, fields per type, related types and an
        // empty list. With no related type, one request id comes back for all 3 rows.
        Value ids = host.call(GENERATE, "order", Map.of("order", 3), Map.of(),
                Map.of("order", List.of("placedOn", "total", "note")), List.of(), List.of());
        assertEquals(1, SampleDataHost.json(ids).getAsJsonArray().size());

        // Polls retrieve until complete; three rows were asked for.
        JsonObject response = poll("order", 3, ids, List.of());
        assertEquals(Set.of("order"), response.keySet());
        JsonArray rows = response.getAsJsonArray("order");
        assertEquals(3, rows.size());
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            // Without related types the rows hold exactly the requested fields plus
            // relationshipFks, and no ID member.
            assertEquals(Set.of("placedOn", "total", "note", "relationshipFks"), row.keySet());
            // Instant.parse throws unless placedOn is an ISO instant, so parsing it is the check.
            Instant.parse(row.get("placedOn").getAsString());
            assertEquals(0, row.getAsJsonObject("relationshipFks").size());
        }
    }

    @Test
    void generateWithRelatedTypeGivesOneIdPerPrimaryRowAndLinkedRows() throws Exception {
        // With orderline as a related type, each primary row gets its own request id: 2 orders
        // give 2 ids.
        Value ids = host.call(GENERATE, "order", Map.of("order", 2, "orderline", 2), Map.of(),
                Map.of("order", List.of("note", "total"), "orderline", List.of("product", "quantity")),
                List.of("orderline"), List.of());
        assertEquals(2, SampleDataHost.json(ids).getAsJsonArray().size());

        JsonObject response = poll("order", 2, ids, List.of("orderline"));
        List<String> orderIds = new ArrayList<>();
        // Order rows now carry ID, because the order lines must point back at them.
        response.getAsJsonArray("order").forEach(r -> orderIds.add(r.getAsJsonObject().get(ID).getAsString()));
        assertEquals(2, Set.copyOf(orderIds).size());

        JsonArray lines = response.getAsJsonArray("orderline");
        // 2 orders with 2 lines each gives 4 lines.
        assertEquals(4, lines.size());
        Map<String, Long> linesPerOrder = new HashMap<>();
        for (JsonElement line : lines) {
            JsonObject fks = line.getAsJsonObject().getAsJsonObject("relationshipFks");
            assertEquals(Set.of("orderline-orderId"), fks.keySet());
            // Counts lines per referenced order id; each of the two orders must get exactly 2.
            linesPerOrder.merge(fks.get("orderline-orderId").getAsString(), 1L, Long::sum);
        }
        assertEquals(Map.of(orderIds.get(0), 2L, orderIds.get(1), 2L), linesPerOrder);
    }

    @Test
    void generateForUnknownRecordTypeGivesNull() throws Exception {
        // An unknown record type yields a null value rather than an exception.
        Value result = host.call(GENERATE, "no-such-type", Map.of("no-such-type", 2), Map.of(), Map.of(),
                List.of(), List.of());
        assertNull(result.getValue());
    }

    // ---- rules: CSV parse of the primary answer ----

    @Test
    void parseOutputCsvHonoursRowLimitTagsLengthsNumbersAndQuotes() throws Exception {
        // parseOutputCSV takes no type or field list, so this test calls getRequestedFields first
        // to set the columns the CSV is read against.
        AbstractRecordType order = host.spring.getBean(RecordTypeGetter.class).getByUuid_readOnly("order");
        RecordSampleDataGenerationUtils.getRequestedFields(order, new String[] {"note", "total"});
        String longNote = "x".repeat(81);
        // Worked rows: after the unmapped first column, the values are read as total then note.
        // abc is not a number, so row 2 has no total. The 81-character note is cut to 77
        // characters plus "...", and the quoted comma stays inside the value.
        String csv = "<data>\n1,12.5,\"Hello, world\"\n2,abc,short\n3,1.0," + longNote + "\n4,2.0,last\n</data>";

        // A limit of 3 drops the fourth data line, and the data tag lines never become rows.
        List<Map<String, Object>> rows = RecordSampleDataGenerationUtils.parseOutputCSV(csv, 3);
        assertEquals(3, rows.size());
        assertEquals(Map.of("total", 12.5, "note", "Hello, world"), rows.get(0));
        assertEquals(Map.of("note", "short"), rows.get(1));
        assertEquals(Map.of("total", 1.0, "note", "x".repeat(77) + "..."), rows.get(2));

        // With room for more, only the four data lines become rows.
        assertEquals(4, RecordSampleDataGenerationUtils.parseOutputCSV(csv, 10).size());
    }

    // ---- rules: sections of the per-row answers ----

    @Test
    void buildRelatedRecordSamplesReadsOnlyRowsInsideRequestedSections() throws Exception {
        // Worked answer: the row before any header is ignored. The Order and OrderLine headers
        // select the order and orderline types. The row with an empty note and a null total, and
        // the not json line, give nothing. The blank line closes the section, so "after the
        // section" is lost. Customer is not requested, so its row is dropped.
        RecordTypeGetter getter = host.spring.getBean(RecordTypeGetter.class);
        Map<String, AbstractRecordType> requested = Map.of(
                "order", getter.getByUuid_readOnly("order"), "orderline", getter.getByUuid_readOnly("orderline"));
        Map<String, List<Map<String, Object>>> parsed = new HashMap<>();
        String answer = String.join("\n",
                "Assistant: <data>",
                "{\"note\": \"before any section\"}",
                "Order",
                "{\"note\": \"a\"}",
                "{\"note\": \"\", \"total\": null}",
                "not json",
                "{\"note\": \"b\"}",
                "",
                "{\"note\": \"after the section\"}",
                "Customer",
                "{\"name\": \"unknown type\"}",
                "",
                "OrderLine",
                "{\"product\": \"p\"}",
                "</data>");

        // Fills parsed in place rather than returning the rows.
        host.spring.getBean(RetrieveClaudeResponseFunction.class).buildRelatedRecordSamples(requested, parsed, answer);

        assertEquals(Map.of(
                "order", List.of(Map.of("note", "a"), Map.of("note", "b")),
                "orderline", List.of(Map.of("product", "p"))), parsed);
    }

    // ---- rules: retrieve on crafted answers ----

    @Test
    void retrievePrunesRowsWithDanglingForeignKeysUntilStable() throws Exception {
        // Worked pruning: o-2 points at the absent customer c-9 and goes; l-3 points at the
        // never-present o-7 and goes; l-2 points at o-2, so it only goes on a later pass. Only
        // c-1, o-1 and l-1 remain.
        String answer = "<data>\nCustomer\n{\"" + ID + "\": \"c-1\", \"name\": \"Cy\"}\n\n"
                + "Order\n{\"" + ID + "\": \"o-1\", \"customerId\": \"c-1\", \"note\": \"kept\"}\n"
                + "{\"" + ID + "\": \"o-2\", \"customerId\": \"c-9\", \"note\": \"no customer\"}\n\n"
                + "OrderLine\n{\"" + ID + "\": \"l-1\", \"orderId\": \"o-1\"}\n"
                + "{\"" + ID + "\": \"l-2\", \"orderId\": \"o-2\"}\n"
                + "{\"" + ID + "\": \"l-3\", \"orderId\": \"o-7\"}\n\n</data>";

        // Arguments: primary type, primary row count, request ids and related types.
        JsonObject result = SampleDataHost.json(host.call(RETRIEVE, "order", 1, List.of(completed(answer)),
                List.of("orderline", "customer"))).getAsJsonObject();

        assertTrue(result.get("isComplete").getAsBoolean());
        JsonObject response = result.getAsJsonObject("response");
        assertEquals(List.of("c-1"), ids(response.getAsJsonArray("customer")));
        assertEquals(List.of("o-1"), ids(response.getAsJsonArray("order")));
        // l-2 points at o-2, which only goes in the first pass, so l-2 needs a second pass.
        assertEquals(List.of("l-1"), ids(response.getAsJsonArray("orderline")));
        JsonObject order = response.getAsJsonArray("order").get(0).getAsJsonObject();
        // The kept order's foreign key is stored under the field uuid order-customerId, with the
        // customer's ID as its value.
        assertEquals("c-1", order.getAsJsonObject("relationshipFks").get("order-customerId").getAsString());
    }

    @Test
    void retrieveReadsDateTimesAndKeepsTheTypeWhenOneValueFails() throws Exception {
        // Worked placedOn values: a Z instant is kept as is; a value without an offset is read in
        // the system zone; unparseable text becomes the current time; whole epoch millis are read
        // as millis; a fractional number becomes null.
        String answer = "[{\"note\": \"utc\", \"placedOn\": \"2024-03-01T10:00:00Z\"},"
                + "{\"note\": \"local\", \"placedOn\": \"2024-03-01T10:00:00\"},"
                + "{\"note\": \"garbage\", \"placedOn\": \"next tuesday\"},"
                + "{\"note\": \"millis\", \"placedOn\": 1700000000000},"
                + "{\"note\": \"fraction\", \"placedOn\": 1700000000000.5}]";
        // Lower bound for the current-time fallback checked below.
        Instant before = Instant.now();

        Value result = host.call(RETRIEVE, "order", 5, List.of(completed(answer)), List.of());

        JsonArray rows = SampleDataHost.json(result).getAsJsonObject().getAsJsonObject("response").getAsJsonArray("order");
        assertEquals(5, rows.size());
        assertEquals(Instant.parse("2024-03-01T10:00:00Z"), placedOn(rows, 0));
        assertEquals(LocalDateTime.parse("2024-03-01T10:00:00").atZone(ZoneId.systemDefault()).toInstant(),
                placedOn(rows, 1));
        Instant now = placedOn(rows, 2);
        // The unparseable value must fall within a second of the call, allowing for clock steps.
        assertFalse(now.isBefore(before.minusSeconds(1)) || now.isAfter(Instant.now().plusSeconds(1)), now::toString);
        assertEquals(Instant.ofEpochMilli(1700000000000L), placedOn(rows, 3));
        // JSON leaves null members out, so the fraction row is read from the value itself.
        ImmutableDictionary response = (ImmutableDictionary) ((ImmutableDictionary) result.getValue()).get("response").getValue();
        // The fifth row, read from the dictionary, because its placedOn key is kept with a null
        // value.
        ImmutableDictionary fraction = ((ImmutableDictionary[]) response.get("order").getValue())[4];
        assertEquals("fraction", fraction.get("note").getValue());
        assertEquals(List.of("note", "placedOn", "relationshipFks"), List.of(fraction.getKeys()).stream().sorted().toList());
        assertNull(fraction.get("placedOn").getValue());

        // Numeric ids match, but a foreign key is read as text: it fails and is left out.
        String numericIds = "<data>\nCustomer\n{\"" + ID + "\": 5, \"name\": \"Cy\"}\n\n"
                + "Order\n{\"" + ID + "\": \"o-1\", \"customerId\": 5, \"note\": \"kept\"}\n\n</data>";
        // Numeric ids still link rows, but customerId is read as text, fails, and is left out of
        // both the row and relationshipFks.
        result = host.call(RETRIEVE, "order", 1, List.of(completed(numericIds)), List.of("customer"));
        response = (ImmutableDictionary) ((ImmutableDictionary) result.getValue()).get("response").getValue();
        ImmutableDictionary order = ((ImmutableDictionary[]) response.get("order").getValue())[0];
        assertEquals(List.of(ID, "note", "relationshipFks"), List.of(order.getKeys()).stream().sorted().toList());
        assertEquals(0, ((ImmutableDictionary) order.get("relationshipFks").getValue()).getKeys().length);
    }

    @Test
    void concurrentGenerationsEachParseTheirOwnRecordTypesRows() throws Exception {
        // Two threads each run 100 generate and poll rounds for their own type, so rows parsed for
        // customer must never carry store fields, or the other way round.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            List<Future<List<Set<String>>>> rowKeys = new ArrayList<>();
            for (String type : List.of("customer", "store")) {
                rowKeys.add(pool.submit(() -> {
                    List<Set<String>> keys = new ArrayList<>();
                    for (int i = 0; i < 100; i++) {
                        // An empty field map leaves the fields to the host; customer rows come
                        // back with name and email, and store rows with city.
                        Value ids = host.call(GENERATE, type, Map.of(type, 2), Map.of(), Map.of(), List.of(), List.of());
                        poll(type, 2, ids, List.of()).getAsJsonArray(type)
                                .forEach(row -> keys.add(Set.copyOf(row.getAsJsonObject().keySet())));
                    }
                    return keys;
                }));
            }
            List<Set<String>> customerRows = rowKeys.get(0).get();
            List<Set<String>> storeRows = rowKeys.get(1).get();
            // 100 rounds of 2 rows each give 200 rows per type.
            assertEquals(200, customerRows.size());
            assertEquals(Set.of(Set.of("name", "email", "relationshipFks")), Set.copyOf(customerRows));
            assertEquals(200, storeRows.size());
            assertEquals(Set.of(Set.of("city", "relationshipFks")), Set.copyOf(storeRows));
        } finally {
            // Runs in finally so a failing assertion does not leave the threads running.
            pool.shutdownNow();
        }
    }

    @Test
    void retrieveKeepsPollingWhilePendingAndShowsErrorOnlyWhenAllErrored() throws Exception {
        // Never completed, so this id stays pending.
        String pending = put(new CompletableFuture<>());
        String errored = put(CompletableFuture.failedFuture(new IllegalStateException("model down")));
        String erroredToo = put(CompletableFuture.failedFuture(new IllegalStateException("model down")));

        // A pending id keeps the result incomplete even beside an errored one.
        assertEquals("{\"isComplete\":false}",
                host.call(RETRIEVE, "order", 2, List.of(pending, errored), List.of("orderline")).toJson());
        // The error dialog shows only when every id has failed.
        assertEquals("{\"displayErrorDialog\":true}",
                host.call(RETRIEVE, "order", 2, List.of(errored, erroredToo), List.of("orderline")).toJson());

        // one errored id beside a completed one still gives the completed rows
        String answered = completed("<data>\nOrder\n{\"" + ID + "\": \"o-1\", \"note\": \"kept\"}\n\n"
                + "OrderLine\n{\"" + ID + "\": \"l-1\", \"orderId\": \"o-1\"}\n\n</data>");
        // One failed id beside a completed one still returns the completed rows.
        JsonObject response = SampleDataHost.json(host.call(RETRIEVE, "order", 2, List.of(errored, answered),
                List.of("orderline"))).getAsJsonObject().getAsJsonObject("response");
        assertEquals(List.of("o-1"), ids(response.getAsJsonArray("order")));
        assertEquals(List.of("l-1"), ids(response.getAsJsonArray("orderline")));
    }

    // ---- rules: value conversion ----

    @Test
    void convertToAppianValueTruncatesReadsBooleanTextAndRejectsUnknownTypes() {
        // With 1L, 3.9 becomes 3 (truncated, not rounded); with 10L, the text TRUE becomes 1; 999L
        // has no conversion and throws.
        assertEquals(3, RecordSampleDataGenerationUtils.convertToAppianValue(1L, 3.9).getValue());
        assertEquals(1, RecordSampleDataGenerationUtils.convertToAppianValue(10L, "TRUE").getValue());
        assertThrows(AppianRuntimeException.class,
                () -> RecordSampleDataGenerationUtils.convertToAppianValue(999L, "x"));
    }

    // ---- helpers ----

    private static JsonObject poll(String type, int rows, Value ids, List<String> related) throws Exception {
        // Fails after 10 seconds. Otherwise it retries every 50 ms, and it fails at once on an
        // error dialog.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            JsonObject result = SampleDataHost.json(host.call(RETRIEVE, type, rows, ids, related)).getAsJsonObject();
            // An incomplete or failed result may lack isComplete, hence the has check before
            // reading it.
            if (result.has("isComplete") && result.get("isComplete").getAsBoolean()) {
                return result.getAsJsonObject("response");
            }
            assertFalse(result.has("displayErrorDialog"), result::toString);
            assertTrue(System.currentTimeMillis() < deadline, "retrieve did not complete in 10 s");
            Thread.sleep(50);
        }
    }

    private static String completed(String text) {
        // Puts an already-answered future in the cache and returns its id for retrieve.
        return put(CompletableFuture.completedFuture(new LanguageModelResponse(text)));
    }

    private static String put(CompletableFuture<LanguageModelResponse> future) {
        // A fresh random UUID per future keeps the crafted answers of different tests apart in the
        // shared cache.
        UUID id = UUID.randomUUID();
        cache.put(id, future);
        return id.toString();
    }

    private static List<String> ids(JsonArray rows) {
        List<String> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getAsJsonObject().get(ID).getAsString()));
        // Sorted, so assertions ignore the order in which retrieve returns rows.
        return ids.stream().sorted().collect(Collectors.toList());
    }

    private static Instant placedOn(JsonArray rows, int index) {
        // Fails on a missing or non-ISO placedOn, which checks the format too.
        return Instant.parse(rows.get(index).getAsJsonObject().get("placedOn").getAsString());
    }
}
