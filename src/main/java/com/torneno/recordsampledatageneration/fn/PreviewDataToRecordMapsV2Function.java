/*
 * Converts generated preview rows for one record type into record maps, each paired with the row's
 * matcher value and relationship foreign keys. eval reads the rows stored under the record type
 * uuid, drops empty rows, and builds one RecordMap per row from the keys that name non-id record
 * fields. Foreign-key fields that are not already in a row's relationshipFks are filled by
 * querying the target record types. For one-to-one relationships, each row draws from a shuffled
 * pool of unused target ids, and that pool is shared by all rows of one call through oneToOneKeys.
 * Other relationships pick a random id from the first page of target values.
 */
package com.torneno.recordsampledatageneration.fn;

import com.torneno.common.query.Filter;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.API;
import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.PropertyDescriptorWithUuid;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.record.KnownRecordType;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeGetter;
import com.torneno.recordsampledatageneration.RecordSampleDataGenerationUtils;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.TypedValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class PreviewDataToRecordMapsV2Function extends Function {

    private static final String FN_NAME = "sdgPreviewDataToRecordMaps_v2";
    /**
     * Identifies the function in the SYS domain under FN_NAME.
     */
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final Logger LOG = Logger.getLogger(PreviewDataToRecordMapsV2Function.class);
    private final RecordTypeGetter recordTypeGetter;
    private final RecordDataReadService recordDataReadService;
    /**
     * Caps every field query at the first 10000 rows, so random picks and one-to-one pools only
     * ever see that page.
     */
    private final int MAX_RECORD_PAGE_SIZE = 10000;
    /**
     * Names the field used to limit queries on the built-in users record type to active users.
     */
    private static final String USER_RECORD_TYPE_ACTIVE_FIELD = "SYSTEM_RECORD_TYPE_USER_FIELD_active";

    public PreviewDataToRecordMapsV2Function(
            RecordTypeGetter recordTypeGetter,
            RecordDataReadService recordDataReadService
    ) {
        this.recordTypeGetter = recordTypeGetter;
        this.recordDataReadService = recordDataReadService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) {
        // Arguments by position are the record type uuid, a list whose first dictionary holds row
        // arrays keyed by record type uuid, and field names to leave out.
        String recordTypeUuid = Type.STRING.castStorage(values[0], context);
        ImmutableDictionary[] dataToSave = Type.LIST_OF_MAP.castStorage(values[1], context);
        String[] skippedFieldNames = Type.LIST_OF_STRING.castStorage(values[2], context);
        Set<String> skippedFieldNamesSet = new HashSet<>();
        if (skippedFieldNames != null && skippedFieldNames.length >0) {
            Collections.addAll(skippedFieldNamesSet, skippedFieldNames);
        }
        // relationshipFks is always skipped, so the row's own foreign-key map never becomes a
        // record field; its keys are used later to decide which relationships still need filling.
        skippedFieldNamesSet.add("relationshipFks");

        // This check sits outside the try, so an empty uuid surfaces as IllegalArgumentException
        // rather than being wrapped.
        if (recordTypeUuid.isEmpty()) {
            throw new IllegalArgumentException("recordTypeUuid required");
        }
        try {
            AbstractRecordType recordType = recordTypeGetter.getByUuid_readOnly(recordTypeUuid);
            // Only the first dictionary of the list is read, and its entry under the record type
            // uuid must hold an array of row dictionaries.
            ImmutableDictionary[] recordDataToSave = (ImmutableDictionary[]) dataToSave[0].get(recordTypeUuid).getValue();
            // Empty rows get no record map, so they are dropped here too, to keep the rows in line
            // with the record maps.
            recordDataToSave = Arrays.stream(recordDataToSave).filter(data -> !data.isEmpty())
                    .toArray(ImmutableDictionary[]::new);
            // Created once per call, so each one-to-one pool is consumed across all rows and a
            // target id given to one row is not given to another.
            Map<String, List<Value>> oneToOneKeys = new HashMap<>();
            RecordMap[] recordMaps = makeRecordMapFromDictionary(recordType, recordDataToSave, skippedFieldNamesSet, oneToOneKeys);
            // Indexes line up because the filter above and makeRecordMapFromDictionary both skip
            // empty rows; e.g. rows [A, {}, B] become [A, B], matching recordMaps[0] and
            // recordMaps[1].
            Value[] recordMappingMap = new Value[recordDataToSave.length];
            for (int i = 0; i < recordDataToSave.length; i++) {
                HashMap<String, Value> recordMapping = new HashMap<>();
                recordMapping.put("recordMap", RecordProxyDatatypeUtils.getProxyType(recordTypeUuid).valueOf(recordMaps[i]));
                recordMapping.put("matcher", recordDataToSave[i].get("bdq-aint-rcx"));
                recordMapping.put("relationshipFks", recordDataToSave[i].get("relationshipFks"));

                recordMappingMap[i] = Value.valueOf(recordMapping);
            }
            // Each list entry is a dictionary with the keys recordMap, matcher and
            // relationshipFks.
            return Type.LIST.valueOf(recordMappingMap);
        }
        catch (Throwable t) {
            // Any failure, including the record type lookup, is rethrown as a generic runtime
            // error that carries the record type uuid.
            throw new AppianRuntimeException(t, ErrorCode.GENERIC_RUNTIME_ERROR, recordTypeUuid);
        }
    }

    /**
     * Generates Value records, by referencing generated records and relationship models.
     * Skips fields that are in skippedFieldNamesSet
     */
    private RecordMap[] makeRecordMapFromDictionary(
        AbstractRecordType recordType,
        ImmutableDictionary[] dataToSave,
        Set<String> skippedFieldNamesSet,
        Map<String, List<Value>> oneToOneKeys
    ) {
        ArrayList<RecordMap> recordMaps = new ArrayList<>();
        // Every record map built in this call shares these hidden attributes: a reference to the
        // record type and the current version marker.
        ImmutableDictionary recordMapHiddenAttrs = ImmutableDictionary.of(
                "recordType", Type.RECORD_TYPE_REFERENCE.valueOf(EvaluationEnvironment.getLiteralStorageTypeFactory()
                        .createRecordTypeReference(recordType.getUuid())),
                "V", HiddenAttributes.CURRENT_VERSION_VALUE
        );

        // Maps field names to uuids for every record field except the record id, so a row's id
        // column is never copied into a map.
        Map<String, String> keyNameUuid = new HashMap<>();
        recordType.getRecordFieldsReadOnly().forEach(ropd -> {
            String keyName = ropd.getName();
            String keyUuid = ((PropertyDescriptorWithUuid) ropd).getUuid();
            // The .get() requires every record field to have a matching source field; a missing
            // one throws and fails the whole call.
            if (recordType.getRecordSourceFieldByUuid(keyUuid).get().getIsRecordId()) {
                // Skip Record Id
                return;
            }
            keyNameUuid.put(keyName, keyUuid);
        });

        for (ImmutableDictionary data: dataToSave) {
            if (data.isEmpty()) {
                continue;
            }
            String[] keys = data.getKeys();

            List<String> keyUuids = new ArrayList<>(keys.length);
            List<Value<?>> values = new ArrayList<>(keys.length);

            // A key is copied only if it is not skipped and names a non-id record field; e.g. a
            // row {name, id, relationshipFks, extra}, where name is a field, keeps only name.
            Arrays.stream(keys)
                .filter(key -> !skippedFieldNamesSet.contains(key))
                .filter(keyNameUuid::containsKey)
                .forEach(key -> {
                keyUuids.add(keyNameUuid.get(key));
                values.add(data.getValue(key));
            });

            // Each row must carry a relationshipFks dictionary whose keys are the foreign-key
            // field uuids the row already has.
            Value generatedFkFields = data.get("relationshipFks");

            // Starts from all foreign-key relationships of the type, keyed by field uuid, and
            // removes the ones already in the row, leaving only those that must be queried.
            Map<String, ReadOnlyRecordRelationship> fksToPopulate =
                    RecordSampleDataGenerationUtils.getFkRelationships(recordType);
            for (String generatedFk : ((ImmutableDictionary) generatedFkFields.getValue()).getKeys()) {
                fksToPopulate.remove(generatedFk);
            }
            // The filled foreign keys are appended after the copied fields, keeping keyUuids and
            // values aligned by index for the RecordMap constructor.
            populateFkFields(keyUuids, values, fksToPopulate, oneToOneKeys, recordType);
            recordMaps.add(new RecordMap(keyUuids.toArray(new String[0]), values.toArray(new Value[0]), recordMapHiddenAttrs));
        }
        return recordMaps.toArray(new RecordMap[0]);
    }

    /**
     Synchronously query target records for populating Fk fields.
     */
    private void populateFkFields(
        List<String> keysUuids,
        List<Value<?>> values,
        Map<String, ReadOnlyRecordRelationship> fkRelationships,
        Map<String, List<Value>> oneToOneKeys,
        AbstractRecordType recordType
    ) {
        // Each relationship is handled on its own; an exception logs a warning and leaves that
        // field out of the map instead of failing the row.
        fkRelationships.forEach((fkFieldUuid, fkRelationship) -> {
            try {
                AbstractRecordType targetRecordType = recordTypeGetter.getByUuid_readOnly(
                        fkRelationship.getTargetRecordTypeUuid());
                String targetRecordFieldUuid = fkRelationship.getTargetRecordTypeFieldUuid();

                Value targetRecordRowId = null;
                // For one-to-one, the pool for an fk field is built and shuffled on first use,
                // then each row takes its head, so no two rows get the same target.
                if (RelationshipType.ONE_TO_ONE.equals(fkRelationship.getRelationshipType())) {
                    List<Value> availableKeysList = oneToOneKeys.get(fkFieldUuid);
                    if (availableKeysList == null) {
                        availableKeysList = initializeAvailableRowIds(targetRecordType, targetRecordFieldUuid, recordType, fkFieldUuid);
                        oneToOneKeys.put(fkFieldUuid, availableKeysList);
                        Collections.shuffle(availableKeysList);
                    }
                    // E.g. a pool of 3 ids and 5 rows: rows 1 to 3 get distinct ids and rows 4 and
                    // 5 get null.
                    targetRecordRowId = availableKeysList.isEmpty() ? null : availableKeysList.remove(0);
                }
                else {
                    // Other relationship types may give the same target id to several rows.
                    targetRecordRowId = getRandomRowId(targetRecordType, targetRecordFieldUuid);
                }

                // A null id is still added, so the field is present in the map with a null value.
                keysUuids.add(fkFieldUuid);
                values.add(targetRecordRowId);
            }
            catch (Exception e) {
                LOG.warn("Exception populating relationship fields", e);
            }
        });
    }

    /*
      Exclude rows that are used in related tables. Will not pick same row used in first generation round.
     */
    private List<Value> initializeAvailableRowIds(
        AbstractRecordType targetRecordType,
        String targetRecordFieldUuid,
        AbstractRecordType sourceRecordType,
        String fkFieldUuid
    ) {
        try {
            // Starts from target values and takes out values the source type already holds in this
            // fk field. removeAll drops every equal occurrence, so e.g. available [1,2,3,4] and
            // used [2,4] leave [1,3].
            List<Value> availableKeys = queryForField(targetRecordType, targetRecordFieldUuid);
            List<Value> usedKeys = queryForField(sourceRecordType, fkFieldUuid);
            availableKeys.removeAll(usedKeys);
            return availableKeys;
        }
        catch (Exception e) {
            LOG.warn("Error while grabbing available row ids", e);
            return null;
        }
    }

    private Value getRandomRowId(AbstractRecordType recordType, String recordTypeFieldUuid) {
        List<Value> rowIds = queryForField(recordType, recordTypeFieldUuid);
        // nextInt's upper bound is exclusive, so e.g. 3 ids give nextInt(0, 3), which returns 0, 1
        // or 2.
        final int maxIndex = Math.min(rowIds.size(), MAX_RECORD_PAGE_SIZE);
        // The empty check must come first, since nextInt(0, 0) throws IllegalArgumentException.
        return rowIds.isEmpty() ? null : rowIds.get(ThreadLocalRandom.current().nextInt(0, maxIndex));
    }

    private List<Value> queryForField(AbstractRecordType recordType, String fieldUuid) {
        Filter filter = null;
        // Only for the users record type, the query is limited to active users; for any other type
        // the filter stays null and no criteria apply.
        if (KnownRecordType.USERS_RECORD_TYPE.getUuid().equals(recordType.getUuid())) {
            filter = TypedValueQuery.TypedValueBuilder.FilterOpLiteral
                    .eq(USER_RECORD_TYPE_ACTIVE_FIELD, TypedValues.tvBoolean(Boolean.TRUE));
        }
        // The query selects only the one field and reads the first page of up to 10000 rows.
        Query query = TypedValueQuery.builder()
                .select(fieldUuid)
                .criteria(filter)
                .page(0, MAX_RECORD_PAGE_SIZE)
                .build();
        @SuppressWarnings("unchecked") DataSubset<TypedValue, TypedValue> records =
                SpringSecurityContextHelper.runAsAdmin(() -> recordDataReadService.queryRecords(recordType, query));

        // Each row is converted to a RecordMap and reduced to the selected field's value, in the
        // order the query returns them.
        return records.getData().stream()
                .map(API::typedValueToCore)
                .map(RecordMap.class::cast)
                .map(rm -> rm.getValue(fieldUuid))
                .collect(Collectors.toList());
    }
}
