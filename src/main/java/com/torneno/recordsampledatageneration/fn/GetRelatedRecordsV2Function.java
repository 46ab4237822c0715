/*
 * Builds a list of entries describing the record types reachable from one origin record type
 * through its equality relationships, and returns it to expressions as a list of maps. eval seeds
 * a path with the origin and calls getRelatedRecords, which filters the source's relationships and
 * hands each one to getRelatedRecordsHelper. The helper skips cyclic, self-referencing and
 * unsynced targets, adds an entry built by createRelatedRecord, and recurses into the target only
 * along cascading one-to-many links. Entries go depth-first into one shared accumulator, so a
 * parent entry precedes its descendants. Each entry carries its path, a data check run as admin,
 * and the caller's read and edit rights on the target.
 */
package com.torneno.recordsampledatageneration.fn;

import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectSelectionResult;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectId;
import com.torneno.record.KnownRecordType;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipOperator;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeGetter;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordsampledatageneration.RecordSampleDataGenerationUtils;
import com.torneno.recordsampledatageneration.models.RelatedRecord;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class GetRelatedRecordsV2Function extends Function {
    private static final String FN_NAME = "sdg_getRelatedRecords_v2_appian_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final Logger LOG = Logger.getLogger(GetRelatedRecordsV2Function.class);

    private final RecordTypeGetter recordTypeGetter;
    private final SyncedDataValidityHelper syncedDataValidityHelper;
    private final AppianObjectService aos;
    private final RecordDataReadService recordDataReadService;

    public GetRelatedRecordsV2Function(
            RecordTypeGetter recordTypeGetter,
            AppianObjectService aos,
            RecordDataReadService recordDataReadService,
            SyncedDataValidityHelper syncedDataValidityHelper
    ) {
        this.recordTypeGetter = recordTypeGetter;
        this.aos = aos;
        this.recordDataReadService = recordDataReadService;
        this.syncedDataValidityHelper = syncedDataValidityHelper;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
        // values[0] is the origin record type UUID; an empty string is rejected before any lookup
        // happens.
        String originRecordTypeUuid = Type.STRING.castStorage(values[0], context);
        if (originRecordTypeUuid.isEmpty()) {
            throw new IllegalArgumentException("recordTypeUuid required");
        }

        // we keep track of the path taken to avoid going in circles
        // E.g. Account -> Customer by Message --> Customer --> Account by Message.  Do not traverse from Customer to the
        // Account record because it effectively brings us back to Account
        try {
            // The path starts as [origin] and each branch extends its own copy, so it always lists
            // the record types from the origin down to the current source.
            Vector<String> originToSource = new Vector<>();
            originToSource.add(originRecordTypeUuid);
            // Loaded with the caller's rights; if the origin is missing or unreadable, the catch
            // below turns the failure into an empty result.
            AbstractRecordType origin = recordTypeGetter.getByUuid_readOnly(originRecordTypeUuid);
            List<RelatedRecord> relatedRecords = getRelatedRecords(origin, originToSource);

            List<ImmutableDictionary> relatedRecordsDictionary = relatedRecords.stream()
                    .map(rr -> {
                        // round-trip through JSON to get a Map of the related record's fields
                        Gson gson = new Gson();
                        String rrJson = gson.toJson(rr);
                        // Each map key is a RelatedRecord field as Gson serializes it; with Gson's
                        // default settings null fields such as an unread target name are left out
                        // of the map.
                        Map rrMap = gson.fromJson(rrJson, Map.class);
                        return ImmutableDictionary.of(rrMap, v -> Value.valueOf(context.getSession(), v));
                    }).toList();
            return Type.LIST_OF_MAP.valueOf(relatedRecordsDictionary.toArray(new ImmutableDictionary[0]));
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            LOG.warn("Error retrieving record type", e);
        }
        // Reached only after a privilege or not-found error, so callers get an empty list instead
        // of an exception.
        return Type.LIST_OF_MAP.valueOf(new ImmutableDictionary[0]);
    }

    /**
     * Adds entries for the source's relevant relationships in their configured order; recursion
     * through the helper appends deeper entries to the same list.
     */
    private List<RelatedRecord> getRelatedRecords(AbstractRecordType source, Vector<String> originToSource) {
        List<RelatedRecord> relatedRecordsAccumulator = new ArrayList<>();

        List<ReadOnlyRecordRelationship> relevantRelatedRecords = getRelevantRelationships(source);
        relevantRelatedRecords.forEach(rorr ->
                getRelatedRecordsHelper(relatedRecordsAccumulator, source, originToSource, rorr));

        return relatedRecordsAccumulator;
    }

    private void getRelatedRecordsHelper(List<RelatedRecord> relatedRecordsAccumulator, AbstractRecordType sourceRecordType, Vector<String> originToSource, ReadOnlyRecordRelationship relationshipFromSource) {
        String targetRecordTypeUuid = relationshipFromSource.getTargetRecordTypeUuid();

        // skip record types already on the path from the origin
        if (originToSource.contains(targetRecordTypeUuid)) {
            return;
        }

        if (targetRecordTypeUuid.equals(sourceRecordType.getUuid())) {
            // skip self-referencing relationships
            return;
        }

        if (!syncedDataValidityHelper.isValid(targetRecordTypeUuid)) {
            // skip targets without valid synced data
            return;
        }

        // Copying keeps sibling branches independent: with origin A linking to B and C, the B
        // branch path is [A, B], so if B cascades one-to-many to C, C is reached again and gets a
        // second entry with path [A, B, C].
        Vector<String> pathFromOrigin = new Vector<>(originToSource);
        pathFromOrigin.add(targetRecordTypeUuid);
        RelatedRecord rr = createRelatedRecord(sourceRecordType, relationshipFromSource, pathFromOrigin);
        relatedRecordsAccumulator.add(rr);

        // Only cascading one-to-many links are followed further; every other relationship adds a
        // single entry for its target and stops there.
        if (RelationshipType.isOneToMany(relationshipFromSource.getRelationshipType()) && UpdateBehavior.CASCADING.equals(relationshipFromSource.getUpdateBehavior())) {
            // recurse cascading one-to-many relationships to get children of children
            try {
                // createRelatedRecord already tried this lookup with the caller's rights, so a
                // failure here sets the same flags on the entry that is already in the
                // accumulator.
                AbstractRecordType target = recordTypeGetter.getByUuid_readOnly(targetRecordTypeUuid);
                relatedRecordsAccumulator.addAll(getRelatedRecords(target, pathFromOrigin));
            } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
                // target record type is not accessible
                rr.canReadTargetRecord = false;
                rr.canWriteTargetRecord = false;
                rr.hasData = false;
            }
        }
    }

    /**
     * Selects the record type by UUID, asking only for the CAN_EDIT property, and reads that
     * boolean from the first result of the returned page.
     */
    @VisibleForTesting
    public boolean canEdit(String recordTypeUuid) {
        AppianObjectSelectionResult result = aos.select(SelectId.buildUuidReference(AppianTypeLong.RECORD_TYPE_ID, recordTypeUuid))
                .getAll(ObjectPropertyName.CAN_EDIT);
        return ((Dictionary) result.getResultPage().getResults()[0]).get(ObjectPropertyName.CAN_EDIT.getParameterName()).booleanValue();
    }

    /**
     * Runs as admin, so the answer reflects whether any rows exist regardless of the caller's
     * access; the query selects only the identifier field with start index 0 and batch size 1, and
     * compares the total count with zero.
     */
    private boolean hasData(String recordTypeUuid) {
        return SpringSecurityContextHelper.runAsAdmin(() -> {
            AbstractRecordType recordType = recordTypeGetter.getByUuid_readOnly(recordTypeUuid);
            Query<TypedValue> query = TypedValueQuery.builder()
                    .select(recordType.getIdentifierFieldUuid())
                    .page(new PagingInfo(0, 1))
                    .build();
            return recordDataReadService.queryRecords(recordType, query).getTotalCount() > 0;
        });
    }

    /**
     * Keeps only relationships whose operator is EQUALS and drops those that target the built-in
     * users record type; the result keeps the configured order.
     */
    private List<ReadOnlyRecordRelationship> getRelevantRelationships(AbstractRecordType parentRecordType) {
        return parentRecordType.getRecordRelationshipCfgsReadOnly().stream()
                .filter(rorr -> RelationshipOperator.EQUALS.equals(rorr.getRelationshipOperator()))
                .filter(rorr -> !KnownRecordType.USERS_RECORD_TYPE.getUuid().equals(rorr.getTargetRecordTypeUuid()))
                .collect(Collectors.toList());
    }

    private RelatedRecord createRelatedRecord(AbstractRecordType sourceRecordType, ReadOnlyRecordRelationship relationshipFromSource, Vector<String> pathFromOrigin) {
        RelatedRecord rr = new RelatedRecord();
        rr.sourceRecordName = sourceRecordType.getName();
        rr.sourceRecordUuid = sourceRecordType.getUuid();

        Optional<ReadOnlyRecordSourceField> maybeId = sourceRecordType.getRecordSourceFieldByUuid(relationshipFromSource.getSourceRecordTypeFieldUuid());
        // False when the relationship's source field cannot be found on the source record type.
        rr.isSourceRecordSourceFieldId = maybeId.isPresent() && maybeId.get().getIsRecordId();


        rr.targetRecordUuid = relationshipFromSource.getTargetRecordTypeUuid();
        rr.sourceToTargetUpdateBehavior = relationshipFromSource.getUpdateBehavior();
        rr.sourceToTargetRelationship = relationshipFromSource.getRelationshipType();
        // Stored as a copy, so later additions to the caller's path cannot change this entry.
        rr.pathFromOrigin = new Vector<>(pathFromOrigin);

        // Computed as admin here, but reset to false below when the caller cannot load the target.
        rr.hasData = hasData(rr.targetRecordUuid);
        // A path of size 2 is [origin, target], so the source is the origin itself; a precedent
        // relationship of any deeper source gives false.
        Set<ReadOnlyRecordRelationship> precedents = RecordSampleDataGenerationUtils.getPrecedents(sourceRecordType);
        // a precedent relationship directly from the origin is required for the origin
        rr.isRequiredForOrigin = precedents.contains(relationshipFromSource) && pathFromOrigin.size() == 2;

        try {
            // this will throw an exception if the user does not have permission
            AbstractRecordType target = recordTypeGetter.getByUuid_readOnly(rr.targetRecordUuid);
            rr.canReadTargetRecord = true;
            // Reached only when the caller can read the target; edit rights are checked separately
            // through canEdit.
            rr.canWriteTargetRecord = canEdit(rr.targetRecordUuid);
            rr.targetRecordName = target.getName();
        } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
            // target record type is not accessible
            rr.canReadTargetRecord = false;
            rr.canWriteTargetRecord = false;
            rr.hasData = false;
        }
        return rr;
    }

}
