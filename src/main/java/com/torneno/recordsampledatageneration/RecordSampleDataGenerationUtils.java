package com.torneno.recordsampledatageneration;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.PropertyDescriptorWithUuid;
import com.torneno.core.expr.portable.ReadOnlyPropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipOperator;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.service.RecordTypeGetter;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordsampledatageneration.models.PromptContextBuilder;
import com.torneno.recordsampledatageneration.models.RelatedRecord;
import com.torneno.recordsampledatageneration.models.RelatedRecordCheckbox;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.AppianTypeLong;
import com.torneno.util.CsvParser;
import com.torneno.util.DateTimeUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.text.ParsePosition;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * RecordSampleDataGenerationUtils is a utility class that provides helper methods for generating sample data for related record types
 * in the context of the Record Sample Data Generation feature in Appian. This utility class consolidates common tasks such as
 * type conversion, format parsing, and relationship handling between record types.
 * 
 * Key functionalities include:
 * - Converting Java objects into Appian-specific types.
 * - Supporting relationships between record types through forward and reverse relationship methods.
 */
public class RecordSampleDataGenerationUtils {
    public static final String UNIQUE_CLAUDE_ID_GENERATION_KEY = "bdq-aint-rcx";
    /**
     * This is the '.' plus nine fraction digits, the most that parseDateTime reads.
     */
    public static final int LENGTH_TIME_WITH_NANO = 10;
    /** Logger for this class. */
    private static final Logger LOG = Logger.getLogger(RecordSampleDataGenerationUtils.class);
    public static final String FIELD_TYPE_TEXT = "Text";
    public static final String FIELD_TYPE_TEXT_255 = "Text (255)";
    public static final String FIELD_TYPE_INT = "Number (Integer)";
    public static final String FIELD_TYPE_DOUBLE = "Number (Decimal)";
    public static final String FIELD_TYPE_DATE = "Date";
    public static final String FIELD_TYPE_DATE_AND_TIME = "Date and Time";
    public static final String FIELD_TYPE_BOOLEAN = "Boolean";
    public static final String NAME = "name";
    public static final String DATE = "date";
    public static final String ROW_DATA_IN_JSON = "rowDataInJson";
    public static final String ID_FIELDS = "idFields";
    public static final String PRIMARY_REC_DETAILS = "primaryRecDetails";
    public static final String RELATED_REC_DETAILS = "relatedRecDetails";
    public static final String NUM_ROWS = "numRows";
    public static final String ADDITIONAL_INSTRUCTIONS = "additionalInstructions";
    public static final String DATA_FIELDS = "fields";
    public static final String DATATYPES = "datatypes";
    public static final String FIELD_DESCRIPTIONS = "fieldDescriptions";
    public static final String DISPLAY_NAMES = "displayNames";
    public static final String TABLE_DESCRIPTION = "tableDescription";
    private static final int LENGTH_PREFIX_START_INDEX = 6; // "Text (" length
    /**
     * These lists are filled by getRequestedFields and read later by parseCsvRow. Each thread has
     * its own, kept between calls, so parsing uses the fields of the last record type that the
     * same thread processed, and concurrent requests do not overwrite each other's fields.
     */
    private static final ThreadLocal<List<String>> fields = new ThreadLocal<>();
    private static final ThreadLocal<List<String>> fieldTypes = new ThreadLocal<>();
    private static final ThreadLocal<List<String>> fieldDisplayName = new ThreadLocal<>();
    private static final ThreadLocal<List<String>> fieldDescription = new ThreadLocal<>();

    /**
     * A map which indicates how to transform a java object to its corresponding Appian value based on type instance
     * long
     */
    public static final Map<Long, Function<Object, Value>> APPIAN_TYPE_CONVERTERS = ImmutableMap.of(
            AppianTypeLong.STRING, v -> Type.STRING.valueOf((String) v),
            AppianTypeLong.INTEGER, v -> {
                // Any input type not listed below, including null, converts to 0. Doubles are
                // truncated toward zero, so 3.9 becomes 3, and longs keep only their low 32 bits.
                int intValue = 0;
                if (v instanceof Integer) {
                    intValue = (Integer) v;
                } else if (v instanceof Double d) {
                    intValue = d.intValue();
                } else if (v instanceof Long l) {
                    intValue = l.intValue();
                }
                return Type.INTEGER.valueOf(intValue);
            },
            AppianTypeLong.DOUBLE, v -> {
                // Unlisted input types, including null, convert to 0.0.
                double doubleValue = 0.0;
                if (v instanceof Integer) {
                    doubleValue = ((Integer) v).doubleValue();
                } else if (v instanceof Double d) {
                    doubleValue = d;
                } else if (v instanceof Long l) {
                    doubleValue = l.doubleValue();
                }
                return Type.DOUBLE.valueOf(doubleValue);
            },
            AppianTypeLong.TIMESTAMP, v -> {
                // The number goes to DateTimeUtils.toKTimestamp as it is. A Double loses its
                // fraction first, and any other input type becomes 0.
                long longValue = 0;

                if (v instanceof Integer) {
                    longValue = ((Integer) v).longValue();
                } else if (v instanceof Double d) {
                    longValue = d.longValue();
                } else if (v instanceof Long) {
                    longValue = (Long) v;
                }
                return Type.TIMESTAMP.valueOf(DateTimeUtils.toKTimestamp(longValue));
            },
            AppianTypeLong.DATE, v -> {
                // This uses the same coercion as the TIMESTAMP converter before calling
                // DateTimeUtils.toKDate.
                long longValue = 0;

                if (v instanceof Integer) {
                    longValue = ((Integer) v).longValue();
                } else if (v instanceof Double d) {
                    longValue = d.longValue();
                } else if (v instanceof Long) {
                    longValue = (Long) v;
                }
                return Type.DATE.valueOf(DateTimeUtils.toKDate(longValue));
            },
            AppianTypeLong.BOOLEAN, v -> {
                // A string counts as true only when it is "true" in any case. Integers pass
                // through unchanged, so 2 stays 2, and any other input, including null, becomes 0.
                int intValue = 0;

                if (v instanceof Boolean) {
                    intValue = (Boolean) v ? 1 : 0;
                } else if (v instanceof Integer) {
                    intValue = (Integer) v;
                } else if (v instanceof String) {
                    intValue = "true".equalsIgnoreCase((String) v) ? 1 : 0;
                }
                return Type.BOOLEAN.valueOf(intValue);
            }

    );

    /**
     * Converts a Java object into an Appian {@link Value} based on the provided type instance ID.
     * 
     * This method checks if there is a registered converter for the given type instance ID in {@link #APPIAN_TYPE_CONVERTERS}.
     * If a valid converter is found, it uses this converter to transform the Java object into an Appian value. If no converter
     * is found, an {@link AppianRuntimeException} is thrown, indicating that an unexpected field type was encountered.
     * 
     * @param typeInstanceId the ID of the Appian type instance, used to identify the appropriate converter
     * @param javaObject the Java object to be converted
     * @return the corresponding Appian value after conversion
     * @throws AppianRuntimeException if no converter is available for the provided type instance ID
     */
    public static Value convertToAppianValue(Long typeInstanceId, Object javaObject) {
        // The check comes first because get returns null for an unknown or null id. Both cases
        // therefore raise AppianRuntimeException instead of a NullPointerException.
        if (!APPIAN_TYPE_CONVERTERS.containsKey(typeInstanceId)) {
            throw new AppianRuntimeException(ErrorCode.GENERIC_RUNTIME_ERROR,
                    new Object[] { "Unexpected record field type: " + typeInstanceId });

        }
        return APPIAN_TYPE_CONVERTERS.get(typeInstanceId).apply(javaObject);
    }

    /**
     * Retrieves a map of foreign key relationships for the given parent record type. Only EQUALS
     * relationships are considered. Many-to-one relationships are always included, n-to-many
     * relationships never, and one-to-one relationships only when their source field is not the
     * record id.
     *
     * @param parentRecordType the parent record type for which to retrieve foreign key
     *        relationships
     * @return a map of foreign key relationships, where the key is the source field UUID and the
     *         value is the corresponding record relationship
     */
    public static Map<String, ReadOnlyRecordRelationship> getFkRelationships(AbstractRecordType parentRecordType) {
        // This applies the same test as isRelevantRelationship, which getPrecedents uses. Changing
        // one without the other makes the foreign key fields and the precedents disagree.
        return parentRecordType.getRecordRelationshipCfgsReadOnly().stream()
                .filter(rr -> RelationshipOperator.EQUALS.equals(rr.getRelationshipOperator()))
                .filter(rr -> {
                    if (RelationshipType.MANY_TO_ONE.equals(rr.getRelationshipType())) {
                        return true;
                    } else if (RelationshipType.isNToMany(rr.getRelationshipType())) {
                        return false;
                    } else if (RelationshipType.ONE_TO_ONE.equals(rr.getRelationshipType())) {
                        // only a foreign key if the source field is not the record id
                        String sourceFieldUuid = rr.getSourceRecordTypeFieldUuid();
                        Optional<ReadOnlyRecordSourceField> maybeId = parentRecordType
                                .getRecordSourceFieldByUuid(sourceFieldUuid);
                        // A one-to-one relationship whose source field cannot be found is not a
                        // foreign key here; getDependents counts that case as a dependent instead.
                        return maybeId.isPresent() ? !maybeId.get().getIsRecordId() : false;
                    }
                    return false;
                })
                .collect(Collectors.toMap(ReadOnlyRecordRelationship::getSourceRecordTypeFieldUuid,
                        rr -> rr, (dupeValOne, dupeValTwo) -> dupeValOne));
    }

    /**
     * Generates the context map which will be provided to the prompt templates in the genAI workflow.
     *
     * @param builder the PromptContextBuilder object that encapsulates all the necessary data for
     *        generating the prompt for a specific row in the Record Sample Data Generation feature
     * @return a map containing the context map with keys and values related to the specific row's data
     */
    public static Map<String, String> generatePromptForSpecificRow(PromptContextBuilder builder) {
        AbstractRecordType primaryRecord = builder.getPrimaryRecord();
        String rowDataInJson = builder.getRowDataInJson();
        ImmutableDictionary numRows = builder.getNumRows();
        ImmutableDictionary additionalInstructions = builder.getAdditionalInstructions();
        ImmutableDictionary requestedFields = builder.getRequestedFields();
        AppianScriptContext context = builder.getContext();
        List<String> relatedRecordUuids = builder.getRelatedRecordUuids();
        List<String> listOfOneToManyNonDirectlyRelatedRecordUuids = builder
                .getListOfOneToManyNonDirectlyRelatedRecordUuids();
        RecordTypeGetter recordTypeGetter = builder.getRecordTypeGetter();

        String primaryRecordUuid = primaryRecord == null ? "" : primaryRecord.getUuid();

        Map<String, String> contextmap = new HashMap<>();

        // Fixed entries
        if (primaryRecord != null) {
            contextmap.put(NAME, primaryRecord.getName());
        }

        // This is server local time without a zone or offset, so the map differs on every call.
        contextmap.put(DATE, LocalDateTime.now().toString());

        if (rowDataInJson != null && !rowDataInJson.isEmpty()) {
            contextmap.put(ROW_DATA_IN_JSON, rowDataInJson);
        }

        contextmap.put(ID_FIELDS, UNIQUE_CLAUDE_ID_GENERATION_KEY);

        List<String> reqFieldsForPrimary;
        Value requestedFieldValue = requestedFields.get(primaryRecordUuid);
        if (requestedFieldValue != null) {
            // List.of rejects null elements, so a requested field list containing null throws
            // NullPointerException.
            reqFieldsForPrimary = List.of(Type.LIST_OF_STRING.castStorage(requestedFieldValue, context));
        } else {
            reqFieldsForPrimary = Collections.emptyList(); 
        }

        String primaryAdditionalInstructions;
        Value additionalInstructionsValue = additionalInstructions.get(primaryRecordUuid);
        if (additionalInstructionsValue != null) {
            primaryAdditionalInstructions = Type.STRING.castStorage(additionalInstructionsValue, context);
        } else {
            primaryAdditionalInstructions = ""; 
        }

        // A row count of 0 keeps the "Rows:" line out of the primary table text.
        String primaryRecDetails = generateTableDetailsForPrompt(primaryRecordUuid, 0,
                primaryAdditionalInstructions,
                reqFieldsForPrimary, relatedRecordUuids, primaryRecordUuid, listOfOneToManyNonDirectlyRelatedRecordUuids,
                recordTypeGetter);

        contextmap.put(PRIMARY_REC_DETAILS, primaryRecDetails);

        // Dynamically add entries for each related record
        StringBuilder relatedRecordDetails = new StringBuilder();
        // Each table block ends with a newline, so appending the blocks back to back keeps the
        // tables separated.
        for (String recordUuid : relatedRecordUuids) {
            // Fetch the number of rows for this recordUuid
            Integer rowCountForRecord = Type.INTEGER.castStorage(numRows.get(recordUuid), context);
            // Fetch the additional instructions for this recordUuid
            String addInstForRecord = Type.STRING.castStorage(additionalInstructions.get(recordUuid), context);
            // Fetch the requested fields for this recordUuid
            List<String> reqFieldsForRecord = List
                    .of(Type.LIST_OF_STRING.castStorage(requestedFields.get(recordUuid), context));

            // Generate the table details for this recordUuid
            relatedRecordDetails
                    .append(generateTableDetailsForPrompt(recordUuid, rowCountForRecord, addInstForRecord,
                    reqFieldsForRecord, relatedRecordUuids, primaryRecordUuid, listOfOneToManyNonDirectlyRelatedRecordUuids,
                            recordTypeGetter));
        }
        // Add all related table details to the context map
        contextmap.put(RELATED_REC_DETAILS, relatedRecordDetails.toString());

        return contextmap;
    }

    /**
     * Returns a list containing the names of all record fields of a record type
     * which can be populated by the AI. Excluded are foreign key fields (see
     * {@link #getFkRelationships}), fields whose type has no entry in
     * {@link #APPIAN_TYPE_CONVERTERS}, fields without a source field, record id
     * fields and custom fields.
     * 
     * @param recordType the record type whose fields are examined
     * @return the names of the fields which can be supplied by the AI
     */
    public static List<String> getAiSuppliableFieldNames(AbstractRecordType recordType) {
        Map<String, ReadOnlyRecordRelationship> fkRelationships = getFkRelationships(recordType);

        // Only fields whose type has a converter in APPIAN_TYPE_CONVERTERS qualify, so adding a
        // converter widens what the AI is asked to fill.
        return recordType.getRecordFieldsReadOnly().stream()
                .filter(ropd -> ropd instanceof PropertyDescriptorWithUuid)
                .map(PropertyDescriptorWithUuid.class::cast)
                .filter(pdwu -> !fkRelationships.containsKey(pdwu.getUuid())) // Exclude foreign key fields
                .filter(pdwu -> APPIAN_TYPE_CONVERTERS.containsKey(pdwu.getInstanceType())) // Include only supported
                                                                                            // fields
                .filter(pdwu -> {
                    // Fetch the source field if it exists
                    Optional<ReadOnlyRecordSourceField> rorsf = recordType.getRecordSourceFieldByUuid(pdwu.getUuid());
                    // Filter out primary key fields and custom fields
                    boolean isPrimaryKey = rorsf.isPresent() && rorsf.get().getIsRecordId();
                    boolean isCustomField = rorsf.isPresent() && rorsf.get().getIsCustomField();

                    // Return true only if it's a source field and not a primary key or custom field
                    return rorsf.isPresent() && !isPrimaryKey && !isCustomField;
                })
                .map(PropertyDescriptor::getName).collect(Collectors.toList());
    }

    /**
     * Returns the EQUALS relationships of the given parent record type which point to its precedents:
     * all many-to-one relationships, and one-to-one relationships whose source field is not the record id.
     * N-to-many relationships are never included.
     *
     * @param parentRecordType the parent record type for which to generate the precedent relationships
     * @return the set of precedent relationships; an empty set if the record type has no relationships
     */
    public static Set<ReadOnlyRecordRelationship> getPrecedents(AbstractRecordType parentRecordType) {
        ImmutableList<ReadOnlyRecordRelationship> recordRelationshipCfgsReadOnly = parentRecordType
                .getRecordRelationshipCfgsReadOnly();
        if (recordRelationshipCfgsReadOnly == null) {
            return Collections.emptySet();
        }

        return recordRelationshipCfgsReadOnly.stream()
                .filter(rr -> RelationshipOperator.EQUALS.equals(rr.getRelationshipOperator()))
                .filter(rr -> isRelevantRelationship(rr, parentRecordType))
                .collect(Collectors.toSet());
    }

    /**
     * Checks if the given relationship is considered "relevant."
     * 
     * A relationship is considered relevant based on the relationship type:
     * - For MANY_TO_ONE relationships, the relationship is always relevant.
     * - For n-to-many relationships, the relationship is not relevant. 
     * - For ONE_TO_ONE relationships, the relationship is relevant if the source field exists and is not the record id. 
     * - For any other relationship type, the relationship is considered not relevant.
     *
     * @param rr the relationship to check
     * @param parentRecordType the parent record type that contains the relationship
     * @return true if the relationship is relevant; false otherwise
     */
    private static boolean isRelevantRelationship(ReadOnlyRecordRelationship rr,
            AbstractRecordType parentRecordType) {
        if (RelationshipType.MANY_TO_ONE.equals(rr.getRelationshipType())) {
            return true;
        } else if (RelationshipType.isNToMany(rr.getRelationshipType())) {
            return false;
        } else if (RelationshipType.ONE_TO_ONE.equals(rr.getRelationshipType())) {
            String sourceFieldUuid = rr.getSourceRecordTypeFieldUuid();
            Optional<ReadOnlyRecordSourceField> maybeId = parentRecordType
                    .getRecordSourceFieldByUuid(sourceFieldUuid);
            return maybeId.isPresent() ? !maybeId.get().getIsRecordId() : false;
        }

        return false;
    }

    /**
     * Returns the EQUALS relationships of the given parent record type which point to its dependents:
     * all one-to-many relationships, and one-to-one relationships whose source field is missing or is
     * the record id. Many-to-one relationships are never included.
     *
     * @param parentRecordType the parent record type for which to generate the dependent relationships
     * @return the set of dependent relationships
     */
    public static Set<ReadOnlyRecordRelationship> getDependents(AbstractRecordType parentRecordType) {
        return parentRecordType.getRecordRelationshipCfgsReadOnly().stream()
                .filter(rr -> RelationshipOperator.EQUALS.equals(rr.getRelationshipOperator()))
                .filter(rr -> {
                    if (RelationshipType.MANY_TO_ONE.equals(rr.getRelationshipType())) {
                        return false;
                    } else if (RelationshipType.isOneToMany(rr.getRelationshipType())) {
                        return true;
                    } else if (RelationshipType.ONE_TO_ONE.equals(rr.getRelationshipType())) {
                        String sourceFieldUuid = rr.getSourceRecordTypeFieldUuid();
                        Optional<ReadOnlyRecordSourceField> maybeId = parentRecordType
                                .getRecordSourceFieldByUuid(sourceFieldUuid);
                        // A missing source field counts as a dependent here, so every one-to-one
                        // EQUALS relationship lands in exactly one of getPrecedents and
                        // getDependents.
                        return maybeId.isPresent() ? maybeId.get().getIsRecordId() : true;
                    }

                    return false;
                })
                .collect(Collectors.toSet());
    }

    /**
     * Unselects and disconnects every RelatedRecordCheckbox that has no relationship from the primary
     * record and is the target of a relationship whose source is unselected. Repeats while such a
     * checkbox was selected, so the change propagates through the hierarchy.
     * 
     * @param listToModify the list of related record selections to modify. The selected and connected
     *                     attributes of these elements are modified in place.
     * @param relatedRecords the related record relationships, with the source and target record type UUIDs.
     */
    public static void trimDisconnected(List<RelatedRecordCheckbox> listToModify, RelatedRecord[] relatedRecords) {
        // gets all unselected UUIDs for related records in model hierarchy
        Set<String> unselectedUuids = listToModify.stream().filter(rrc -> !rrc.selected)
                .map(rrc -> rrc.targetRecordUuid).collect(Collectors.toSet());
        Set<String> newlyDisconnectedNodes = new HashSet<>();

        // One pass collects only the direct targets of unselected sources. Deeper records are
        // reached by the recursive call once their parent has been unselected.
        for (RelatedRecord rr : relatedRecords) {
            if (unselectedUuids.contains(rr.sourceRecordUuid)) {
                // add modelUuid -> newly disconnected
                newlyDisconnectedNodes.add(rr.targetRecordUuid);
            }
        }

        // AtomicBoolean is used only because the lambda below cannot assign a local variable.
        AtomicBoolean removed = new AtomicBoolean(false);

        listToModify.forEach(rrc -> {
            if (rrc.relationshipFromPrimary == null && newlyDisconnectedNodes.contains(rrc.targetRecordUuid)) {
                // Entries that are already unselected are still marked not connected, but only a
                // change from selected triggers another round.
                if (rrc.selected) {
                    removed.set(true);
                }
                rrc.selected = false;
                rrc.connected = false;
            }
        });

        // if removed, means a new node was disconnected
        if (removed.get()) {
            // Each round only turns selected entries off, and the call recurses only after at
            // least one did. It therefore ends after at most one round more than the number of
            // selected entries.
            trimDisconnected(listToModify, relatedRecords);
        }
    }

    /**
     * Sorts the provided list of RelatedRecordCheckbox objects in place.
     * The list is sorted by the relationship from the primary record:
     * 1. Many to One
     * 2. One to One
     * 3. Other relationships
     * 4. No relationship
     * Within each group the entries are ordered by target record name, an unreadable target's
     * missing name last.
     * 
     * @param unsorted the list of RelatedRecordCheckbox objects to be sorted
     */
    public static void sortRelatedRecordCheckbox(List<RelatedRecordCheckbox> unsorted) {
        // Create a comparator chain
        unsorted.sort(Comparator
                .comparing((RelatedRecordCheckbox rrc) -> rrc, (left, right) -> {
                    RelationshipType leftRt = left.relationshipFromPrimary;
                    RelationshipType rightRt = right.relationshipFromPrimary;

                    // Equal types, including two nulls, tie. Types other than many-to-one and
                    // one-to-one all tie with each other, so the name comparison decides their
                    // order.
                    if (leftRt == rightRt) {
                        return 0;
                    } else if (leftRt == null) {
                        // empty goes last
                        return 1;
                    } else if (rightRt == null) {
                        // empty goes last
                        return -1;
                    } else if (leftRt.equals(RelationshipType.MANY_TO_ONE)) {
                        // M:1 goes at top
                        return -1;
                    } else if (rightRt.equals(RelationshipType.MANY_TO_ONE)) {
                        return 1;
                    } else if (leftRt.equals(RelationshipType.ONE_TO_ONE)) {
                        // 1:1 is above 1:M
                        return -1;
                    } else if (rightRt.equals(RelationshipType.ONE_TO_ONE)) {
                        return 1;
                    } else {
                        // ties are ordered by target record name afterwards
                        return 0;
                    }
                })
                        .thenComparing(rrc -> rrc, Comparator.comparing(rrc -> rrc.targetRecordName,
                                Comparator.nullsLast(Comparator.<String>naturalOrder()))));
    }

    /**
     * Marks as connected every unselected RelatedRecordCheckbox whose path from the origin record is
     * fully selected. Only relationships which are not n-to-one are taken into account.
     * 
     * @param listToModify the list of related record selections to modify. The "connected" attribute of
     *                     these elements will be modified in place.
     * @param relatedRecords the list of related record relationships, with required attributes of
     *                    "sourceToTargetRelationship", "pathFromOrigin" and the target record type UUID.
     */
    public static void enableConnected(List<RelatedRecordCheckbox> listToModify, RelatedRecord[] relatedRecords) {
        Set<String> selectedUuids = listToModify.stream().filter(rrc -> rrc.selected)
                .map(rrc -> rrc.targetRecordUuid).collect(Collectors.toSet());

        Map<String, Set<String>> recordUuidToPathUuids = new HashMap<>();

        for (RelatedRecord rr : relatedRecords) {
            if (!RelationshipType.isNToOne(rr.sourceToTargetRelationship)) {
                // intermediate records of the path, without its first and last entry
                List<String> pathUuids = rr.pathFromOrigin.subList(1, rr.pathFromOrigin.size() - 1);
                // Several paths to the same target merge their intermediate records, so every
                // record on all of those paths must be selected.
                Set<String> pathUuidsSet = recordUuidToPathUuids.getOrDefault(rr.targetRecordUuid, new HashSet<>());
                pathUuidsSet.addAll(pathUuids);
                recordUuidToPathUuids.put(rr.targetRecordUuid, pathUuidsSet);
            }
        }

        listToModify.stream().filter(rrc -> !rrc.selected)
                // filter for record types which have a fully selected path from primary
                .filter(rrc -> selectedUuids.containsAll(
                        recordUuidToPathUuids.getOrDefault(rrc.targetRecordUuid, new HashSet<>())))
                .forEach(rrc -> rrc.connected = true);
    }

    /**
     * Convert list of RelatedRecordCheckbox to Appian type.
     *
     * @param relatedRecordCheckboxes the related record checkboxes
     * @param context the script context
     * @return Appian type value
     */
    public static Value convertToAppianType(List<RelatedRecordCheckbox> relatedRecordCheckboxes,
            AppianScriptContext context) {
        Gson gson = new Gson();

        // Map each RelatedRecordCheckbox to an ImmutableDictionary
        List<ImmutableDictionary> rrcs = relatedRecordCheckboxes.stream()
                .map(rrc -> gson.fromJson(gson.toJson(rrc), Map.class))
                .map(rrcMap -> ImmutableDictionary.of(rrcMap, v -> Value.valueOf(context.getSession(), v)))
                .toList();

        return Type.LIST_OF_MAP.valueOf(rrcs.toArray(new ImmutableDictionary[0]));
    }

    /**
     * Generates the context map for a primary record in the Record Sample Data Generation feature in Appian.
     * The context map includes the record's name, the current date, the number of rows, additional
     * instructions and the field information of the requested fields, where present.
     *
     * @param mainRecordType the main record type for which the context map is being generated
     * @param numRowsForPrimary the number of rows to generate for the primary record
     * @param addInstructionsForPrimary optional additional instructions for the primary record data generation
     * @param requestedFieldsForPrimary a list of specific fields requested for sample data generation
     * @return a map containing the primary record's context information
     */
    public static Map<String, String> getPrimaryContextMap(AbstractRecordType mainRecordType, Integer numRowsForPrimary,
            String addInstructionsForPrimary, String[] requestedFieldsForPrimary) {
        Map<String, String> contextmap = new HashMap<>();

        // Fixed entries
        if (mainRecordType != null) {
            contextmap.put(NAME, mainRecordType.getName());
        }
        contextmap.put(DATE, LocalDateTime.now().toString());

        // A null count leaves NUM_ROWS out.
        if (numRowsForPrimary != null) {
            contextmap.put(NUM_ROWS, numRowsForPrimary.toString());
        }
        if (!StringUtils.isBlank(addInstructionsForPrimary)) {
            contextmap.put(ADDITIONAL_INSTRUCTIONS, addInstructionsForPrimary);
        }

        // populate the keys related to fields;
        Map<String, String> dict = getRequestedFields(mainRecordType, requestedFieldsForPrimary);
        String[] keys = { DATA_FIELDS, DATATYPES, FIELD_DESCRIPTIONS, DISPLAY_NAMES, TABLE_DESCRIPTION };

        // iterate through the keys and add the value if it exists and is not blank.
        for (String key : keys) {
            // getRequestedFields omits keys it has nothing for, so both absent and blank values
            // keep the key out of the context map.
            String value = dict.getOrDefault(key, "");
            if (!StringUtils.isBlank(value)) {
                contextmap.put(key, value);
            }
        }

        return contextmap;
    }

    /**
     * Constructs a map of field information (field names, data types, etc.) for a given main record type. The method processes
     * fields and evaluates whether they should be included based on filters for specific criteria.
     *
     * @param recordType the main record type from which fields are retrieved
     * @param requestedFields a list of fields explicitly requested for sample data generation
     * @return a map containing field information with keys for fields, datatypes, etc.
     */
    public static Map<String, String> getRequestedFields(AbstractRecordType recordType, String[] requestedFields) {
        // The return comes before the lists are reset, so lists from an earlier call stay in place
        // for later parsing.
        if (recordType == null) {
            return new HashMap<>();
        }

        // This resets this thread's lists shared with processField, buildResultMap and parseCsvRow,
        // so it must run before any field is added. The lists are not cleared on return, because
        // parseOutputCSV reads them afterwards.
        initializeFieldLists(recordType.getRecordFieldsReadOnly().size());
        List<String> aiSuppliableFieldNames = getAiSuppliableFieldNames(recordType);
        // An empty set, from a null or empty array, means every AI-suppliable field is included.
        Set<String> requestedFieldSet = createRequestedFieldSet(requestedFields);

        // Fields are added in the order of getRecordFieldsReadOnly. That order fixes the
        // DATA_FIELDS text and the value order parseCsvRow expects.
        recordType.getRecordFieldsReadOnly().stream()
                .filter(PropertyDescriptorWithUuid.class::isInstance)
                .map(PropertyDescriptorWithUuid.class::cast)
                .filter(pdwu -> isRequestedField(pdwu, aiSuppliableFieldNames, requestedFieldSet))
                .forEach(pdwu -> processField(recordType, pdwu));

        return buildResultMap(recordType);
    }

    /**
     * Initializes the lists used to store field information, such as names, types, and descriptions.
     * It pre-allocates the list capacity based on the size of the record type's fields.
     *
     * @param size the number of fields in the record type. Used to initialize the capacity of the lists
     */
    private static void initializeFieldLists(int size) {
        fields.set(new ArrayList<>(size));
        fieldTypes.set(new ArrayList<>(size));
        fieldDisplayName.set(new ArrayList<>(size));
        fieldDescription.set(new ArrayList<>(size));
    }

    /**
     * Creates a set of requested fields from the provided array. If no fields are specified, returns an empty set
     * indicating all fields should be included.
     *
     * @param requestedFields an array of fields requested by the user for sample data generation
     * @return a set of strings representing the requested fields
     */
     private static Set<String> createRequestedFieldSet(String[] requestedFields) {
        Set<String> requestedFieldSet = new HashSet<>();
        if (requestedFields != null && requestedFields.length > 0) {
            Collections.addAll(requestedFieldSet, requestedFields);
        }
        return requestedFieldSet;
    }

    /**
     * Determines if a field should be included based on whether it is part of the valid field names returned from getAiSuppliableFieldNames and if it's specifically requested.
     *
     * @param pdwu the PropertyDescriptorWithUuid object representing the field
     * @param validFieldNames a list of valid field names that are generated from the getAiSuppliableFieldNames method
     * @param requestedFieldSet a set of fields that were explicitly requested
     * @return true if the field should be included, false otherwise
     */
    private static boolean isRequestedField(PropertyDescriptorWithUuid pdwu, List<String> validFieldNames,
            Set<String> requestedFieldSet) {
        return validFieldNames.contains(pdwu.getName()) && (requestedFieldSet.isEmpty() || requestedFieldSet.contains(pdwu.getName()));
    }

    /**
     * Processes a field by extracting its name and formatted data type, and adding it to the corresponding lists.
     *
     * @param recordType the record type containing the field
     * @param pdwu the PropertyDescriptorWithUuid representing the field
     */
    private static void processField(AbstractRecordType recordType, PropertyDescriptorWithUuid pdwu) {
        String name = pdwu.getName();
        String type = pdwu.getType().getTypeName();

        // fields and fieldTypes are always appended together, so index i of one matches index i of
        // the other; parseCsvRow relies on this.
        fields.get().add(name);
        fieldTypes.get().add(getFieldType(recordType, pdwu, name, type));

        addFieldDisplayNameAndDescription(recordType, pdwu, name);
    }

    /**
     * Determines the appropriate field type for a given property descriptor based on its type name.
     *
     * @param recordType the record type containing the field
     * @param pdwu the property descriptor for the field
     * @param name the name of the field
     * @param type the type name from the property descriptor
     * @return the formatted field type string
     */
    private static String getFieldType(AbstractRecordType recordType, PropertyDescriptorWithUuid pdwu, String name, String type) {
        if (type.equals(FIELD_TYPE_TEXT)) {
            return getTextFieldType(recordType, pdwu, name);
        } else if (type.equals(FIELD_TYPE_DATE)) {
            // Dates are described as date and time so that their values are read by parseDateTime;
            // parseValue has no case for plain "Date".
            return name + ": " + FIELD_TYPE_DATE_AND_TIME;
        } else {
            return name + ": " + type;
        }
    }

    /**
     * Gets the specific text field type by examining the source field configuration.
     *
     * @param recordType the record type containing the field
     * @param pdwu the property descriptor for the field
     * @param name the name of the field
     * @return the formatted text field type with maximum length
     */
    private static String getTextFieldType(AbstractRecordType recordType, PropertyDescriptorWithUuid pdwu, String name) {
        for (ReadOnlyRecordSourceField r : recordType.getDefinition().getSourceConfiguration().getSourceAndCustomFieldsReadOnly()) {
            if (pdwu.getUuid().equals(r.getUuid())) {
                String specifiedLength = getSourceFieldTypeSpecifiedLength(r.getSourceFieldType());
                // The length falls back to 255 when the source type has no parenthesised part. Any
                // other length text is copied as found, and parseText must later read it as an
                // integer.
                return specifiedLength != null ? name + ": Text (" + specifiedLength + ")" : name + ": " + FIELD_TYPE_TEXT_255;
            }
        }
        // A field with no source or custom field of the same UUID is also described as 255
        // characters long.
        return name + ": " + FIELD_TYPE_TEXT_255;
    }

    /**
     * Adds the display name and description of a field to respective lists if they are not blank.
     *
     * @param recordType the record type containing the field
     * @param pdwu the property descriptor for the field
     * @param name the name of the field
     */
    private static void addFieldDisplayNameAndDescription(AbstractRecordType recordType, PropertyDescriptorWithUuid pdwu, String name) {
        Optional<ReadOnlyRecordSourceField> rorsf = recordType.getRecordSourceFieldByUuid(pdwu.getUuid());

        String displayName = rorsf.map(ReadOnlyRecordSourceField::getDisplayName).orElse(null);
        String description = rorsf.map(ReadOnlyRecordSourceField::getDescription).orElse(null);

        // Display names and descriptions are added only when not blank, so these lists can be
        // shorter than fields and do not line up with it by index. For that reason each entry
        // carries the field name as a prefix.
        if (StringUtils.isNotBlank(displayName)) {
            fieldDisplayName.get().add(name + ": " + displayName);
        }

        if (StringUtils.isNotBlank(description)) {
            fieldDescription.get().add(name + ": " + description);
        }
    }

    /**
     * Builds and returns the result map containing field information.
     *
     * @param recordType the record type for which the map is built
     * @return a map containing the field names, data types, and other details
     */
    private static Map<String, String> buildResultMap(AbstractRecordType recordType) {
        // With no fields the map is empty even if the record type has a description, so
        // getPrimaryContextMap then adds no TABLE_DESCRIPTION.
        if (fields.get().isEmpty()) {
            return new HashMap<>();
        }

        Map<String, String> resultMap = new HashMap<>();
        resultMap.put(DATA_FIELDS, Joiner.on(", ").join(fields.get()));
        resultMap.put(DATATYPES, Joiner.on(", ").join(fieldTypes.get()));

        if (!fieldDescription.get().isEmpty()) {
            resultMap.put(FIELD_DESCRIPTIONS, Joiner.on(", ").join(fieldDescription.get()));
        }

        if (!fieldDisplayName.get().isEmpty()) {
            resultMap.put(DISPLAY_NAMES, Joiner.on(", ").join(fieldDisplayName.get()));
        }

        if (StringUtils.isNotBlank(recordType.getDescription())) {
            resultMap.put(TABLE_DESCRIPTION, recordType.getDescription());
        }

        return resultMap;
    }

    /**
     * Generates a detailed prompt for a record table based on the provided configuration and related record information.
     * 
     * <p>
     * This method constructs a narrative-style text describing a table's structure, including:
     * <ul>
     * <li>The table's name</li>
     * <li>Number of rows to be generated</li>
     * <li>Field details, including data types and relationships</li>
     * <li>Any additional instructions for data generation</li>
     * </ul>
     * </p>
     *
     * @param recordTypeUuidOfTableBeingProcessed the UUID of the record type described by the prompt
     * @param numRowsForTable the number of rows to generate; 0 omits the row count
     * @param addInstructionsForTable additional instructions for the table, may be null or empty
     * @param reqFieldsForTable the names of the requested non-foreign-key fields
     * @param relatedRecUUIDs the UUIDs of the related record types taking part in the generation
     * @param uuidOfMainRecord the UUID of the primary record type
     * @param listOfOneToManyNonDirectlyRelatedRecordUuids the UUIDs of record types that get one row per parent relationship
     * @param recordTypeGetter the getter used to look up record types
     * @return a string contains a narrative-style description of the table's structure and data generation context
     */
    private static String generateTableDetailsForPrompt(String recordTypeUuidOfTableBeingProcessed,
            int numRowsForTable,
            String addInstructionsForTable,
            List<String> reqFieldsForTable,
            List<String> relatedRecUUIDs, String uuidOfMainRecord,
            List<String> listOfOneToManyNonDirectlyRelatedRecordUuids, RecordTypeGetter recordTypeGetter) {
        StringBuilder promptBuilder = new StringBuilder();
        // Any failure is logged and the text built so far is returned, so one bad table does not
        // stop the rest of the prompt. This includes a field that is not a
        // PropertyDescriptorWithUuid.
        try {
            AbstractRecordType table = recordTypeGetter.getByUuid_readOnly(recordTypeUuidOfTableBeingProcessed);
            promptBuilder.append("Table: ").append(table.getName()).append("\n");

            // A count of 0 means no "Rows:" line, and the primary table is always passed 0.
            if (numRowsForTable != 0) {
                if (listOfOneToManyNonDirectlyRelatedRecordUuids
                        .contains(recordTypeUuidOfTableBeingProcessed)) {
                    promptBuilder.append("Rows: ").append(numRowsForTable)
                            .append(" (One per fk relationship with parent) \n");
                } else {
                    promptBuilder.append("Rows: ").append(numRowsForTable).append("\n");
                }

            }
            // Map source field UUID to the corresponding relationship
            Map<String, ReadOnlyRecordRelationship> uuidToRelationshipMap = getFkRelationships(table);

            for (ReadOnlyPropertyDescriptor field : table.getRecordFieldsReadOnly()) {
                PropertyDescriptorWithUuid fieldWithUuid = (PropertyDescriptorWithUuid) field;
                // Foreign key fields are listed whether or not they were requested, but only when
                // their target is the primary record or one of the related records. Otherwise they
                // are left out entirely, even if requested.
                if (uuidToRelationshipMap.containsKey(fieldWithUuid.getUuid())) {

                    ReadOnlyRecordRelationship rel = uuidToRelationshipMap.get(fieldWithUuid.getUuid());

                    // Check if the target record type UUID is in the related records UUID set
                    // or the target record uuid is the uuid of the main record
                    if (relatedRecUUIDs.contains(rel.getTargetRecordTypeUuid())
                            || rel.getTargetRecordTypeUuid()
                                    .equals(uuidOfMainRecord)) {

                        String relTableName = recordTypeGetter.get(uuidToRelationshipMap.get(
                                fieldWithUuid.getUuid())
                                .getTargetRecordTypeUuid())
                                .getName();

                        String relType = uuidToRelationshipMap.get(fieldWithUuid.getUuid())
                                .getRelationshipType()
                                .toString();

                        promptBuilder.append(field.getName())
                                .append(" (")
                                .append(field.getType().getTypeName())
                                .append(", ")
                                .append("foreign key to ")
                                .append(relTableName)
                                .append(" table, ")
                                .append(relType)
                                .append(")\n");
                    }
                } else if (reqFieldsForTable != null
                        && reqFieldsForTable.contains(field.getName())) {

                    String typeName = field.getType().getTypeName();
                    // Dates are described as "Date and Time", matching getFieldType.
                    if (typeName.equals(FIELD_TYPE_DATE)) {
                        typeName = FIELD_TYPE_DATE_AND_TIME;
                    }
                    promptBuilder.append(field.getName())
                            .append(" (")
                            .append(typeName)
                            .append(")\n");
                }

            }

            if (addInstructionsForTable != null && !addInstructionsForTable.isEmpty()) {
                promptBuilder.append("<Additional Instructions for ").append(table.getName())
                        .append(">");
                promptBuilder.append(addInstructionsForTable);
                promptBuilder.append("</Additional Instructions for ").append(table.getName())
                        .append(">");
            }
            // The final newline keeps this table's block apart from the next one when blocks are
            // concatenated.
            promptBuilder.append("\n");

        } catch (Exception e) {
            LOG.error("Error getting record " + recordTypeUuidOfTableBeingProcessed
                    + "while generating table info for prompt. " + e.getMessage());
        }

        return promptBuilder.toString();
    }

    /**
     * Parses the raw CSV-formatted output into a list of maps, where each map represents a row of data.
     * The parsed values are converted into appropriate field types based on the predefined field type information.
     * The method stops processing once the desired number of rows is reached.
     *
     * @param generatedText the raw CSV-formatted string to be parsed
     * @param rows the maximum number of rows to parse from the output
     * @return a list of maps where each map represents a row of parsed data, with field names as keys and parsed values as values
     */
    public static List<Map<String, Object>> parseOutputCSV(String generatedText, Integer rows) {
        // Initialize the list to hold parsed data rows
        List<Map<String, Object>> parsedData = new ArrayList<>();

        // Validate the generated text for null or blank input
        if (StringUtils.isBlank(generatedText)) {
            LOG.warn("Raw output is blank or null.");
            return parsedData;
        }

        try {
            // rows is unboxed when it is passed on, so a null row count throws
            // NullPointerException inside this try and is rethrown as AppianRuntimeException.
            parseRows(generatedText, parsedData, rows);
        } catch (Exception e) {
            LOG.error("Unexpected error while parsing claude response: {}" + e.getMessage());
            ProductMetricsAggregatedDataCollector
            .recordData("recordTypeDesigner.generateSampleRecordData.error.parseClaudeResponse.genericError");
            throw new AppianRuntimeException(ErrorCode.GENERIC_RUNTIME_ERROR,
                    new Object[] { e });
        }

        return parsedData;
    }

    /**
     * Splits the generated text into individual rows and processes each row, stopping
     * once the desired number of rows are reached.
     *
     * @param generatedText the raw CSV-formatted string to be parsed
     * @param parsedData the list to hold parsed rows
     * @param rows the maximum number of rows to parse
     * @throws Exception if an error occurs during parsing
     */
    private static void parseRows(String generatedText, List<Map<String, Object>> parsedData, int rows) throws Exception {
        String[] rowArray = CsvParser.parse(generatedText, '\n');

        for (String rowData : rowArray) {
            // With rows at 0 or less the first non-empty parsed row already meets the limit, so
            // exactly one row is returned.
            if (processRow(rowData, parsedData, rows)) {
                LOG.info("Reached the desired number of rows: " + rows);
                break;
            }
        }
    }

    /**
     * Processes a single row of data by parsing it into a map of fields and their values.
     * If valid data is parsed, it is added to the result list, and a check is performed
     * to determine if the desired number of rows has been reached.
     *
     * @param rowData the raw CSV string for the row
     * @param parsedData the list to hold parsed rows
     * @param rows the maximum number of rows to parse
     * @return true if the desired number of rows has been reached, false otherwise
     */
    private static boolean processRow(String rowData, List<Map<String, Object>> parsedData, int rows) {
        Map<String, Object> parsedRow = parseCsvRow(rowData);

        if (parsedRow != null && !parsedRow.isEmpty()) {
            parsedData.add(parsedRow);
            // Only non-empty rows count toward the limit. Tag lines, blank lines, rejected rows
            // and rows where every value failed are passed over without counting.
            return parsedData.size() >= rows;
        }

        return false;
    }

    /**
     * Parses a single row of CSV data into a map where keys are field names and values
     * are the parsed data, converted according to their respective field types.
     * It iterates over each field and converts the string value according to the expected type.
     *
     * @param data the raw CSV string of a single row
     * @return a map where each entry represents a field and its parsed value; empty or partial if parsing fails
     */
    private static Map<String, Object> parseCsvRow(String data) {
        Map<String, Object> mappedRow = new HashMap<>();

        try {
            // Skip empty, opening, or closing tags
            if (data.isEmpty() || data.equals("<data>") || data.equals("</data>")) {
                return mappedRow;
            }

            // Values are matched to fields by position. Once the first column is dropped, value i
            // belongs to field i and field type i, so the columns must follow the order in which
            // getRequestedFields added the fields. Those lists hold whatever this thread's latest
            // getRequestedFields call with a non-null record type left in them.
            List<String> rowDataList = parseCsvData(data);

            // Reject rows with more values than defined fields
            if (fieldTypes.get().size() < rowDataList.size() || fields.get().size() < rowDataList.size()) {
                LOG.error("Mismatch between field definitions and CSV row data.");
                return mappedRow;
            }

            // Both lists always have the same size, so the minimum only bounds the index.
            int limit = Math.min(fieldTypes.get().size(), fields.get().size());
            // Process each field and add to the row map
            for (int i = 0; i < limit; i++) {
                String value = rowDataList.get(i);
                // An empty value leaves its key out of the map instead of storing an empty or
                // default value.
                if (value != null && !value.isEmpty()) {
                    String typeSubstring = extractTypeSubstring(fieldTypes.get().get(i));
                    processField(value, typeSubstring, fields.get().get(i), mappedRow);
                }
            }

        } catch (Exception e) {
            ProductMetricsAggregatedDataCollector.recordData(
                    "recordTypeDesigner.generateSampleRecordData.error.parseClaudeCsvRow");
            LOG.debug("Failed to parse a row from claude response", e);
            return mappedRow;
        }

        return mappedRow;
    }

    /**
     * Parses a raw CSV row into a list of fields.
     * This method splits the CSV row by commas and removes the first element,
     * assuming the first field is an identifier or unwanted header.
     *
     * @param data the raw CSV string for a single row
     * @return a list of strings where each entry represents a field's value
     */
    private static List<String> parseCsvData(String data) {
        String[] rowDataArray = CsvParser.parse(data, ',');

        List<String> rowDataList = new ArrayList<>(Arrays.asList(rowDataArray));

        // Remove the first element if the list is not empty
        if (!rowDataList.isEmpty()) {
            // The first column is skipped because it has no counterpart in fields. For
            // "7,Alice,30" the list becomes ["Alice", "30"].
            rowDataList.remove(0);
        }

        return rowDataList;
    }

    /**
     * Extracts the type substring from the full field type definition.
     * For example, extracts the type "Text (255)" from "certain data: Text (255)".
     *
     * @param type the full type definition string
     * @return the type substring starting from the actual type
     */
    private static String extractTypeSubstring(String type) {
        // The type is taken from after the first ": " in the entry, so "title: Text (255)" gives
        // "Text (255)".
        return type.substring(type.indexOf(": ") + 2);
    }

    /**
     * Processes a single field by parsing its value based on its type and storing it in the mapped row.
     *
     * @param value The string value to parse.
     * @param typeSubstring The type of the field (e.g., "Number (Integer)").
     * @param fieldName The name of the field.
     * @param mappedRow The map to which the parsed value will be added.
     */
    private static void processField(String value, String typeSubstring, String fieldName,
            Map<String, Object> mappedRow) {
        try {
            Object parsedValue = parseValue(value, typeSubstring);
            if (parsedValue != null) {
                mappedRow.put(fieldName, parsedValue);
            }
        } catch (Exception e) {
            LOG.error("Unexpected error processing field '" + fieldName + "': " + e.getMessage(), e);
        }
    }

    /**
     * Parses a value according to its type and returns the parsed object.
     *
     * @param value The string value to parse.
     * @param typeSubstring The type of the field.
     * @return The parsed value as an appropriate Java object, or null if it cannot be parsed.
     */
    private static Object parseValue(String value, String typeSubstring) {
        Object result = null;
        try {
            // The cases match the part after ": " in the entries built by getFieldType. A "Date"
            // field only reaches parseDateTime because getFieldType lists it as "Date and Time".
            switch (typeSubstring) {
            case FIELD_TYPE_INT:
                result = parseInt(value);
                break;
            case FIELD_TYPE_DOUBLE:
                result = parseDouble(value);
                break;
            case FIELD_TYPE_DATE_AND_TIME:
                result = parseDateTime(value);
                break;
            case FIELD_TYPE_BOOLEAN:
                result = parseBoolean(value);
                break;
            default:
                result = parseText(value, typeSubstring);
                break;
            }
        } catch (NumberFormatException e) {
            LOG.debug("Invalid number format for value: " + value, e);
        } catch (DateTimeParseException e) {
            LOG.debug("Invalid date format for value: " + value, e);
        }
        return result;
    }

    /**
     * Text such as "3.0" or " 3" throws NumberFormatException, which parseValue turns into null.
     */
    private static Integer parseInt(String value) {
        return Integer.parseInt(value);
    }

    private static Double parseDouble(String value) {
        return Double.parseDouble(value);
    }

    private static Long parseDateTime(String value) {
        // This reads the date-time with no fraction or up to nine digits after the '.', and
        // ignores anything that follows, such as the "Z" of "2024-03-05T14:30:00.123456789Z".
        LocalDateTime ldt = LocalDateTime.from(DateTimeFormatter.ISO_LOCAL_DATE_TIME.parse(value, new ParsePosition(0)));
        // No zone is set on the builder, so the result is epoch milliseconds in the JVM default
        // time zone. The parsed fraction is not carried over, so the value has whole-second
        // precision.
        Calendar.Builder calendarBuilder = new Calendar.Builder();
        // Calendar months are zero-based
        return calendarBuilder.setDate(ldt.getYear(), ldt.getMonthValue() - 1, ldt.getDayOfMonth())
                .setTimeOfDay(ldt.getHour(), ldt.getMinute(), ldt.getSecond())
                .build()
                .getTimeInMillis();
    }

    /**
     * The result is never null: anything other than "true", in any case, gives false.
     */
    private static Boolean parseBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    private static Object parseText(String value, String typeSubstring) {
        if (typeSubstring.startsWith("Text (") && typeSubstring.endsWith(")")) {
            // For "Text (255)" the characters between index 6 and the closing parenthesis give
            // 255. A non-numeric length throws NumberFormatException, which parseValue turns into
            // null.
            int charLimit = Integer.parseInt(typeSubstring.substring(LENGTH_PREFIX_START_INDEX, typeSubstring.length() - 1));
            // Over-long text is cut to exactly charLimit characters, the last three being "...".
            // With "Text (255)" a 300-character value becomes its first 252 characters plus "...".
            // A limit below 3 makes substring throw, which processField logs, and the field is
            // left out.
            return (value.length() > charLimit) ? (value.substring(0, charLimit - 3) + "...") : value;
        } else {
            LOG.warn("Invalid field type format: " + typeSubstring);
            return null;
        }
    }

    private static String getSourceFieldTypeSpecifiedLength(String sourceFieldType) {
        String regex = "\\(([^)]+)\\)";
        // Compile the pattern
        Pattern pattern = Pattern.compile(regex);

        // Create a matcher for the input string
        Matcher matcher = pattern.matcher(sourceFieldType);

        // Check if a match is found
        if (matcher.find()) {
            // Only the first parenthesised group is used: for a source type ending in "(100)" this
            // returns "100".
            return matcher.group(1); // Extract the text inside parentheses
        }

        return null; // Return null if no match is found
    }

}
