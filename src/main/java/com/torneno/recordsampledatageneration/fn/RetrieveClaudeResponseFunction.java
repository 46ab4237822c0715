/*
 * Collects language-model output for sample record data from the async response cache and turns it
 * into platform maps keyed by record type UUID. eval first checks every task UUID. If any task is
 * still pending it returns isComplete=false, and if all tasks errored it returns
 * displayErrorDialog=true. When related record types are requested, each response is parsed line
 * by line into rows grouped by record type, and rows whose foreign keys match no generated target
 * row are pruned over repeated passes; otherwise the single response is read as a JSON array of
 * rows. postprocessOutput then converts each field by its record field's instance type and moves
 * foreign keys into a nested relationshipFks map.
 */
package com.torneno.recordsampledatageneration.fn;

import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.PortableNamedTypedValue;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.PropertyDescriptorWithUuid;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.RecordTypeGetter;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordsampledatageneration.RecordSampleDataGenerationUtils;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class RetrieveClaudeResponseFunction extends Function {
    public static final Id FN_ID = new Id(Domain.SYS, "retrieveClaudeResponse_appian_internal");
    public static final String RECORD_MAP = "recordMap";
    public static final String RECORD_MAP_MATCHER = "matcher";
    /**
     * Key appended last to every transformed row; its value maps foreign-key field UUIDs to their
     * values converted as text.
     */
    public static final String CLAUDE_RELATIONSHIP_FKS = "relationshipFks";

    private static final Logger LOG = Logger.getLogger(RetrieveClaudeResponseFunction.class);

    private static final String IS_COMPLETE_KEY = "isComplete";
    private static final String DISPLAY_ERROR_KEY = "displayErrorDialog";
    private static final String RESPONSE_KEY = "response";

    private final RecordTypeGetter recordTypeGetter;
    private final LmAsyncResponseCache lmAsyncResponseCache;
    private static final Gson gson = new Gson();

    /**
     * Returned while at least one task is still pending; it carries only isComplete=false.
     */
    private final static ImmutableDictionary NOT_COMPLETE_RESPONSE = new ImmutableDictionary(
            new String[]{IS_COMPLETE_KEY},
            new Value[]{Value.FALSE}
    );
    /**
     * Returned when every task errored or when a later step throws; it has no isComplete key.
     */
    private final static ImmutableDictionary ERROR_RESPONSE = new ImmutableDictionary(
            new String[]{DISPLAY_ERROR_KEY},
            new Value[]{Value.TRUE}
    );

    public RetrieveClaudeResponseFunction(RecordTypeGetter recordTypeGetter, LmAsyncResponseCache lmAsyncResponseCache) {
        this.recordTypeGetter = recordTypeGetter;
        this.lmAsyncResponseCache = lmAsyncResponseCache;
    }

    /**
     * Arguments in order: the primary record type UUID, the expected row count, the task UUIDs
     * held in the response cache, and the related record type UUIDs.
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) {
        String recordTypeUuid = Type.STRING.castStorage(values[0], context);
        Integer numRows = Type.INTEGER.castStorage(values[1], context);
        String[] uuids = Type.LIST_OF_STRING.castStorage(values[2], context);
        String[] requestedRelatedRecords = Type.LIST_OF_STRING.castStorage(values[3], context);

        // The primary UUID goes first, so the record type map and the relationship filter cover it
        // as well as the related types.
        List<String> allRecordTypeUuids = new ArrayList<>();
        allRecordTypeUuids.add(recordTypeUuid);
        allRecordTypeUuids.addAll(Arrays.asList(requestedRelatedRecords));

        // With an empty uuids array both checks return true, so the error response is returned.
        if (!allTasksFinished(uuids)) {
            return Type.MAP.valueOf(NOT_COMPLETE_RESPONSE);
        }

        // Only when every task errored; a mix of errors and successes goes on, and the errored
        // tasks are skipped below.
        if (allTasksErrored(uuids)) {
            return Type.MAP.valueOf(ERROR_RESPONSE);
        }

        try {
            // Record types that fail to load are left out of this map. Their rows then never get a
            // type selected during parsing, and relationships pointing at them count as not
            // requested.
            Map<String, AbstractRecordType> requestedRts = buildRequestedRecordTypes(allRecordTypeUuids);
            Map<String, List<Map<String, Object>>> fullSampleData = new HashMap<>();

            // With related records, each task holds text mixing record type names with JSON rows;
            // otherwise one task holds a JSON array of rows for the primary type.
            if (requestedRelatedRecords.length != 0) {
                int successfulRequests = 0;
                for (String uuidStr : uuids) {
                    UUID retrievalUUID = UUID.fromString(uuidStr);
                    LmAsyncResponseCache.LmAsyncResponse lmAsyncResponse =
                            lmAsyncResponseCache.get(retrievalUUID);

                    if (lmAsyncResponse.getStatus() == LmAsyncResponseCache.LmAsyncResponse.Status.ERROR) {
                        LOG.debug(String.format("The following error occurred while querying the LLM for row with uuid" +
                                "%s: %s", uuidStr, lmAsyncResponse.getErrorMessage()));
                    } else {
                        String relatedRecordsOutput = lmAsyncResponse.getLmOutput();
                        LOG.debug(relatedRecordsOutput);
                        // Rows from every task accumulate in the same fullSampleData, keyed by
                        // record type UUID.
                        buildRelatedRecordSamples(requestedRts, fullSampleData, relatedRecordsOutput);
                        successfulRequests++;
                    }
                }

                // Each non-errored task counts as one row here; a shortfall is only logged.
                if (successfulRequests != numRows) {
                   LOG.warn("During sample data generation, Claude only returned data for " + successfulRequests + "/" + numRows + " rows.");
                }

                // Removing a row can orphan rows that referenced it, so prune until nothing more is removed
                Pair<Boolean, Map<String, List<Map<String, Object>>>> prunedSampleData = removeDisconnectedData(requestedRts, fullSampleData);
                // Example: a B row is dropped because its A parent row is missing. A C row
                // pointing at that B row survives the same pass, because the check reads the
                // unpruned input, and is removed on the next pass. The loop ends when a pass
                // removes nothing.
                while (prunedSampleData.getLeft()) {
                    prunedSampleData = removeDisconnectedData(requestedRts, prunedSampleData.getRight());
                }

                return postprocessOutput(prunedSampleData.getRight(), allRecordTypeUuids);

            } else {
                // Only the first task UUID is read. Gson returns JSON numbers as Double, and
                // output that is not a JSON array throws into the catch below.
                UUID retrievalUUID = UUID.fromString(uuids[0]);
                LmAsyncResponseCache.LmAsyncResponse lmAsyncResponse =
                        lmAsyncResponseCache.get(retrievalUUID);
                String recordOutput = lmAsyncResponse.getLmOutput();

                java.lang.reflect.Type listType = new TypeToken<List<Map<String, Object>>>() {}.getType();
                List<Map<String, Object>> lmAsyncResponses = gson.fromJson(recordOutput, listType);
                fullSampleData.put(recordTypeUuid, lmAsyncResponses);
                return postprocessOutput(fullSampleData, allRecordTypeUuids);
            }
        } catch (Throwable t) {
            // Any failure inside the try, such as unparsable output or a missing record source
            // field, yields the error response instead of propagating.
            LOG.warn(t);
            return Type.MAP.valueOf(ERROR_RESPONSE);
        }
    }

    /**
     * Converts each record type's rows independently. A type whose lookup or conversion throws is
     * left out of the response and counted in product metrics, while the other types are still
     * returned.
     */
    private Value<ImmutableDictionary> postprocessOutput(Map<String, List<Map<String, Object>>> sampleForAllRecords, List<String> allRecordTypeUuids) {
        Map<String, ImmutableDictionary[]> recordTypeToSamples = new HashMap<>();
        sampleForAllRecords.forEach((recordTypeUuid, rawSamples) -> {
            try {
                AbstractRecordType recordType = recordTypeGetter.getByUuid_readOnly(recordTypeUuid);
                Map<String, Long> fieldNameToInstanceType = getFieldNameToInstanceTypes(recordType);
                // Because all record type UUIDs are passed, relationships to the primary type also
                // count as requested, as do relationships between related types.
                Set<String> requestedRelationFieldNames = getRequestedRelationFieldNames(recordType, allRecordTypeUuids);

                List<ImmutableDictionary> transformedSamples = transformSamples(
                        rawSamples,
                        fieldNameToInstanceType,
                        requestedRelationFieldNames,
                        recordType
                );

                recordTypeToSamples.put(recordTypeUuid, transformedSamples.toArray(new ImmutableDictionary[0]));
            } catch (Exception e) {
                ProductMetricsAggregatedDataCollector.recordData(
                        "recordTypeDesigner.generateSampleRecordData.error.failedTypeConversion");
                LOG.warn("Failed to convert llm response to appian type", e);
            }
        });

        return buildFinalResponse(recordTypeToSamples);
    }

    /**
     * Keeps each row's key order and appends relationshipFks last. When no foreign key was found,
     * relationshipFks holds an empty map.
     */
    private List<ImmutableDictionary> transformSamples(
            List<Map<String, Object>> rawSamples,
            Map<String, Long> fieldNameToInstanceType,
            Set<String> requestedRelationFieldNames,
            AbstractRecordType recordType
    ) {
        List<ImmutableDictionary> transformedSamples = new ArrayList<>(rawSamples.size());

        rawSamples.forEach(rawSample -> {
            List<String> keys = new ArrayList<>();
            List<Value> values = new ArrayList<>();
            Map<String, Value> relationshipIds = new HashMap<>();

            rawSample.forEach((key, value) -> processSampleField(
                    key,
                    value,
                    fieldNameToInstanceType,
                    requestedRelationFieldNames,
                    recordType,
                    keys,
                    values,
                    relationshipIds
            ));

            keys.add(CLAUDE_RELATIONSHIP_FKS);
            values.add(Value.valueOf(ImmutableDictionary.of(relationshipIds)));
            transformedSamples.add(new ImmutableDictionary(keys.toArray(new String[0]), values.toArray(new Value[0])));
        });

        return transformedSamples;
    }

    /**
     * Adds the field either to the parallel keys/values lists or to relationshipIds. keys and
     * values must grow together, and the catch block restores that after a partial failure.
     */
    private void processSampleField(
            String key,
            Object value,
            Map<String, Long> fieldNameToInstanceType,
            Set<String> requestedRelationFieldNames,
            AbstractRecordType recordType,
            List<String> keys,
            List<Value> values,
            Map<String, Value> relationshipIds
    ) {
        try {
            // This key bypasses the instance type lookup and is always converted as text.
            if (key.equals("bdq-aint-rcx")) {
                keys.add(key);
                values.add(RecordSampleDataGenerationUtils.convertToAppianValue(AppianTypeLong.STRING, value));
                return;
            }

            // Keys from the model that match no record field are logged and dropped from the row.
            Long instanceType = fieldNameToInstanceType.get(key);
            if (instanceType == null) {
                LOG.warn("Field " + key + " did not have valid instance type");
                return;
            }
            // Fields whose instance type is 4 or 5 are dropped from the row.
            if (4L == instanceType.longValue() || 5L == instanceType.longValue()) {
                return;
            }
            // Dates and timestamps are first turned into epoch milliseconds. Because of the
            // else-if, a date field is never sent to relationshipIds, even when it is a requested
            // foreign key.
            if (AppianTypeLong.DATE == instanceType.longValue() || AppianTypeLong.TIMESTAMP == instanceType.longValue()) {
                value = parseDate(value);
            } else if (requestedRelationFieldNames.contains(key)) {
                String fieldUuid = findFieldUuid(key, recordType);
                // Foreign key values are always converted as text, whatever the field's own type.
                relationshipIds.put(fieldUuid, RecordSampleDataGenerationUtils.convertToAppianValue(AppianTypeLong.STRING, value));
                return;
            }

            keys.add(key);
            values.add(RecordSampleDataGenerationUtils.convertToAppianValue(instanceType, value));
        } catch (Exception e) {
            // A date that fails before its key was added gets the key here, so keys and values
            // stay aligned and the field becomes null. A foreign key that fails is left out, as it
            // is never a top-level key.
            if (keys.size() == values.size() && !requestedRelationFieldNames.contains(key)) {
                keys.add(key);
            }
            // This also covers a conversion that failed after its key was already appended.
            if (keys.size() > values.size()) {
                values.add(Value.getNull());
            }
            LOG.warn("Failed to convert llm response value to appian value for key: " + key, e);
        }
    }

    /**
     * A Double is read as epoch milliseconds, for example 1.7E12 becomes the plain string
     * 1700000000000 and then that long. A string ending in Z is parsed as a UTC instant, and any
     * other string as a local date-time in the JVM's default zone. A fractional number makes
     * Long.parseLong throw, and a value that is neither Double nor String throws
     * ClassCastException. Neither is caught here, so processSampleField handles them.
     */
    private Object parseDate(Object value) {
        try {
            if (value instanceof Double) {
                Instant instant = Instant.ofEpochMilli(Long.parseLong(BigDecimal.valueOf((Double) value).toPlainString()));
                return instant.toEpochMilli();
            } else {
                String dateTimeStr = (String) value;
                Instant instant = dateTimeStr.endsWith("Z")
                        ? Instant.parse(dateTimeStr)
                        : LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                        .atZone(ZoneId.systemDefault())
                        .toInstant();
                return instant.toEpochMilli();
            }
        } catch (DateTimeParseException e) {
            // Only string parse failures reach this point, and the field then gets the current
            // time.
            LOG.warn("Failed to parse date string, setting to current time: " + e.getMessage());
            return Instant.now().toEpochMilli();
        }
    }

    /**
     * Casts every matching record field to PropertyDescriptorWithUuid. A missing name throws, and
     * processSampleField catches it, so that foreign key is left out.
     */
    private String findFieldUuid(String key, AbstractRecordType recordType) {
        return recordType.getRecordFieldsReadOnly().stream()
                .filter(ropd -> ropd.getName().equals(key))
                .map(ropd -> ((PropertyDescriptorWithUuid)ropd).getUuid())
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("Field UUID not found for key: " + key));
    }

    /**
     * Nests the per-type row arrays under response, with isComplete=true. A type whose rows were
     * all pruned still appears, with an empty list.
     */
    private Value<ImmutableDictionary> buildFinalResponse(Map<String, ImmutableDictionary[]> recordTypeToSamples) {
        FluentImmutableDictionary dictionaryBuilder = new FluentImmutableDictionary();
        recordTypeToSamples.forEach((key, value) -> dictionaryBuilder.put(key, Type.LIST_OF_MAP.valueOf(value)));

        ImmutableDictionary responseDict = new ImmutableDictionary(
                new String[]{IS_COMPLETE_KEY, RESPONSE_KEY},
                new Value[]{Value.TRUE, Type.MAP.valueOf(dictionaryBuilder.toImmutableDictionary())}
        );
        return Type.MAP.valueOf(responseDict);
    }

    /**
     * Keeps the precedent relationships whose target is among the given UUIDs and maps each to the
     * name of its foreign-key source field. An empty Optional or another lookup failure is logged
     * and skipped.
     */
    private Set<String> getRequestedRelationFieldNames(AbstractRecordType recordType, List<String> requestedRelatedRecords) {
        return RecordSampleDataGenerationUtils.getPrecedents(recordType).stream()
                .filter(rorr -> requestedRelatedRecords.contains(rorr.getTargetRecordTypeUuid()))
                .map(rorr -> {
                    try {
                        return recordType.getRecordSourceFieldByUuid(rorr.getSourceRecordTypeFieldUuid()).get().getFieldName();
                    } catch (Exception e) {
                        LOG.warn("Failed to lookup related record", e);
                        return null;
                    }})
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Collectors.toMap throws on a duplicate field name, which makes postprocessOutput drop this
     * record type.
     */
    private Map<String, Long> getFieldNameToInstanceTypes(AbstractRecordType recordType) {
        return recordType.getRecordFieldsReadOnly()
                .stream()
                .collect(Collectors.toMap(
                        PortableNamedTypedValue::getName,
                        PortableTypedValue::getInstanceType
                ));
    }

    /**
     * Failed lookups are skipped. ImmutableMap's builder throws on a duplicate UUID, for example
     * when the primary type is also listed as related, and eval turns that into the error
     * response.
     */
    private Map<String, AbstractRecordType> buildRequestedRecordTypes(List<String> requestedRelatedRecords) {
        ImmutableMap.Builder<String, AbstractRecordType> mapBuilder = ImmutableMap.builder();

        requestedRelatedRecords.forEach(recordTypeUuid -> {
            try {
                mapBuilder.put(recordTypeUuid, recordTypeGetter.getByUuid_readOnly(recordTypeUuid));
            } catch (Exception e) {
                LOG.debug("Exception trying to get all related record types", e);
            }
        });

        return mapBuilder.build();
    }

    /**
     * A line equal to a requested type's name, after trimming, selects that type. Following JSON
     * lines become its rows, and a blank line clears the selection, so JSON lines are ignored
     * until the next name. The wrapper lines are skipped only when each stands alone on a line.
     */
    public void buildRelatedRecordSamples(Map<String, AbstractRecordType> requestedRts,
                                          Map<String, List<Map<String, Object>>> parsedRecords,
                                          String llmResponse) {
        String START = "Assistant: <data>";
        String END = "</data>";

        java.lang.reflect.Type RECORD_MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

        String recordTypeUuid = null;

        for (String line : llmResponse.stripLeading().stripTrailing().lines().toList()) {
            if (START.equals(line) || END.equals(line)) continue;
            if (line.isBlank()) {
                recordTypeUuid = null;
                continue;
            }
            if (recordTypeUuid != null && isValidJson(line)) {
                try {
                    // Parsing to Object and serialising again yields a string with each key once,
                    // so the typed map parse below never meets a repeated key.
                    String dedupedKeysString = gson.toJson(gson.fromJson(line, Object.class));
                    Map<String, Object> newSampleData = gson.fromJson(dedupedKeysString, RECORD_MAP_TYPE);
                    // A JSON array line passes isValidJson but fails the map parse and is skipped
                    // by the catch. A row whose values are all null or empty strings is dropped.
                    boolean allEmpty = newSampleData.values().stream().allMatch(v -> v == null || (v instanceof String && StringUtils.isEmpty((String) v)));
                    if (allEmpty) continue;
                    // Creates the type's list on its first row and stores it back.
                    List<Map<String, Object>> existingSampleData = parsedRecords.getOrDefault(recordTypeUuid, new ArrayList<>());
                    existingSampleData.add(newSampleData);
                    parsedRecords.put(recordTypeUuid, existingSampleData);
                } catch (Exception e) {
                    LOG.debug("Failed to parse record data", e);
                    continue;
                }
            } else {
                // Reached by any non-JSON line, or by a JSON line when no type is selected. A line
                // that matches no requested type name leaves the current selection unchanged.
                Optional<AbstractRecordType> maybeRequestedRecordType = requestedRts.values().stream().filter(rt -> line.trim().equals(rt.getName())).findFirst();
                if (maybeRequestedRecordType.isPresent()) {
                    recordTypeUuid = maybeRequestedRecordType.get().getUuid();
                }
            }
        }
    }

    /**
     * JSON primitives such as 42 or a quoted string count as invalid; only objects and arrays
     * pass.
     */
    private static boolean isValidJson(String line) {
        try {
            JsonElement element = JsonParser.parseString(line);
            return element.isJsonObject() || element.isJsonArray();
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    /**
     * Returns false at the first pending task; any other status counts as finished.
     */
    public boolean allTasksFinished(String[] uuids) {
        for (String uuidStr : uuids) {
            UUID uuid = UUID.fromString(uuidStr);

            LmAsyncResponseCache.LmAsyncResponse lmAsyncResponse =
                    lmAsyncResponseCache.get(uuid);

            if (lmAsyncResponse.getStatus() == LmAsyncResponseCache.LmAsyncResponse.Status.PENDING) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false at the first task that did not error, and true for an empty array.
     */
    public boolean allTasksErrored(String[] uuids) {
        for (String uuidStr : uuids) {
            UUID uuid = UUID.fromString(uuidStr);

            LmAsyncResponseCache.LmAsyncResponse lmAsyncResponse =
                    lmAsyncResponseCache.get(uuid);

            if (lmAsyncResponse.getStatus() != LmAsyncResponseCache.LmAsyncResponse.Status.ERROR) {
                return false;
            }
        }

        return true;
    }

    /**
     * One pruning pass. A row is kept only if, for each precedent relationship whose target type
     * was loaded, some generated target row has a "bdq-aint-rcx" value equal to the row's
     * foreign-key value. Targets are checked against the unpruned input. The Boolean reports
     * whether this pass removed anything.
     */
    private Pair<Boolean, Map<String, List<Map<String, Object>>>> removeDisconnectedData(Map<String, AbstractRecordType> recordTypes,
                                                                           Map<String, List<Map<String, Object>>> fullSampleData) {


        boolean dataRemoved = false;

        Map<String, List<Map<String, Object>>> prunedSampleData
                = new HashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> sampleDataEntry : fullSampleData.entrySet()) {
            Iterator<Map<String, Object>> sampleDataForRecordType = sampleDataEntry.getValue().iterator();
            List<Map<String, Object>> prunedSampleDataForRecordType = new ArrayList<>();
            // The entry is added before the null check, so a type missing from recordTypes ends up
            // with an empty list, and its rows are dropped without setting dataRemoved.
            prunedSampleData.put(sampleDataEntry.getKey(), prunedSampleDataForRecordType);

            AbstractRecordType recordType = recordTypes.get(sampleDataEntry.getKey());
            if (recordType == null) continue;
            while (sampleDataForRecordType.hasNext()) {
                Map<String, Object> sampleDataRow = sampleDataForRecordType.next();
                Set<ReadOnlyRecordRelationship> precedents = RecordSampleDataGenerationUtils.getPrecedents(recordType);

                boolean allPrecedentsExists = precedents.stream()
                        .allMatch(rorr -> {
                            String targetRecordTypeUuid = rorr.getTargetRecordTypeUuid();
                            String targetRecordTypeIdFieldUuid = rorr.getTargetRecordTypeFieldUuid();
                            String sourceRecordTypeFieldUuid = rorr.getSourceRecordTypeFieldUuid();
                            String fkFieldNameOnSource = recordType.getRecordSourceFieldByUuid(sourceRecordTypeFieldUuid).get().getFieldName();

                            AbstractRecordType targetRecord = recordTypes.get(targetRecordTypeUuid);
                            Object fkValue = sampleDataRow.get(fkFieldNameOnSource);

                            // Relationships to types that were not loaded are ignored, so they
                            // never cause a row to be removed.
                            boolean isRelationshipRequested = targetRecord != null;
                            boolean fkExists = isRelationshipRequested
                                    && fullSampleData.containsKey(targetRecordTypeUuid)
                                    && fullSampleData.get(targetRecordTypeUuid).stream().anyMatch(generatedDataForTarget -> {
                                Optional<ReadOnlyRecordSourceField> targetRecordIdField = targetRecord.getRecordSourceFieldByUuid(targetRecordTypeIdFieldUuid);
                                if (targetRecordIdField.isEmpty()) return false;
                                Object targetIdFieldValue = generatedDataForTarget.get("bdq-aint-rcx");
                                // Compares the raw parsed values, so the number 1.0 and the string
                                // "1" do not match.
                                return Objects.equals(fkValue, targetIdFieldValue);
                            });

                            if (isRelationshipRequested && !fkExists) {
                                LOG.debug("Remove " + sampleDataRow + " because its fk field " + fkFieldNameOnSource + " points to non-existent data");
                            } else {
                                return true;
                            }
                            return false;
                        });

                if (allPrecedentsExists) {
                    prunedSampleDataForRecordType.add(sampleDataRow);
                } else {
                    dataRemoved = true;
                }
            }
        }
        return Pair.of(dataRemoved, prunedSampleData);
    }

}
