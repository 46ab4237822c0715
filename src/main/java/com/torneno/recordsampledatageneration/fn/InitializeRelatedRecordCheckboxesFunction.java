/*
 * Turns a JSON list of RelatedRecord entries into one sorted checkbox per target record type. eval
 * deserializes the entries with Gson, and initializeRelatedRecordCheckboxes groups them by target
 * and sets each checkbox's connection, selection and disabled state. The list then passes through
 * enableConnected and trimDisconnected, and eval sorts it. getDisabledReason scans the whole entry
 * array for each target, so a reason found on any path applies to that target. Any failure is
 * logged and rethrown as a generic runtime error.
 */
package com.torneno.recordsampledatageneration.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.recordsampledatageneration.RecordSampleDataGenerationUtils;
import com.torneno.recordsampledatageneration.models.RelatedRecord;
import com.torneno.recordsampledatageneration.models.RelatedRecordCheckbox;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class InitializeRelatedRecordCheckboxesFunction extends Function {
    private static final String FN_NAME = "sdgInitializeRelatedRecordCheckboxes_appian_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final Logger LOG = Logger.getLogger(InitializeRelatedRecordCheckboxesFunction.class);

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
        try {

            Gson gson = new Gson();
            // values[0] must serialize to JSON that matches the RelatedRecord fields; a malformed
            // value throws and ends in the catch below.
            RelatedRecord[] relatedRecords = gson.fromJson(values[0].toJson(), RelatedRecord[].class);
            List<RelatedRecordCheckbox> toReturn = initializeRelatedRecordCheckboxes(relatedRecords);
            // Sorting is needed because grouping by UUID produces the groups in hash-map order.
            RecordSampleDataGenerationUtils.sortRelatedRecordCheckbox(toReturn);
            return RecordSampleDataGenerationUtils.convertToAppianType(toReturn, context);
        } catch (Throwable t) {
            LOG.warn("Error trying to initialize related records checkboxes", t);
            // Because Throwable is caught, even errors are logged and then wrapped with the
            // generic runtime error code.
            throw new AppianRuntimeException(t, ErrorCode.GENERIC_RUNTIME_ERROR, t);
        }
    }

    private List<RelatedRecordCheckbox> initializeRelatedRecordCheckboxes(RelatedRecord[] relatedRecords) {
        // record types that are the target of an n:1 relationship
        Set<String> nToOnes = Arrays.stream(relatedRecords)
                .filter(rr -> RelationshipType.isNToOne(rr.sourceToTargetRelationship))
                .map(rr -> rr.targetRecordUuid)
                .collect(Collectors.toSet());

        // Groups every entry by target UUID, so a target reached by several paths gets one
        // checkbox; for example, entries with paths [O, T] and [O, X, T] collapse into a single
        // checkbox for T.
        List<RelatedRecordCheckbox> checkboxes = Arrays.stream(relatedRecords)
                .collect(Collectors.groupingBy(rr -> rr.targetRecordUuid))
                .values().stream()

                .map(relatedRecordsByUuid -> {
                    RelatedRecordCheckbox rrc = new RelatedRecordCheckbox();
                    // prefer a record directly related to the origin as the representative,
                    // otherwise choose the first one
                    Optional<RelatedRecord> directlyRelatedRecord = relatedRecordsByUuid.stream().filter(rr -> rr.pathFromOrigin.size() == 2).findAny();
                    RelatedRecord representative = directlyRelatedRecord.orElse(relatedRecordsByUuid.get(0));

                    rrc.targetRecordName = representative.targetRecordName;
                    rrc.targetRecordUuid = representative.targetRecordUuid;
                    rrc.canReadTargetRecord = representative.canReadTargetRecord;

                    // connected is true only when some entry reaches this target straight from the
                    // origin; otherwise relationshipFromPrimary stays null and the checkbox goes
                    // down the else branch.
                    rrc.connected = directlyRelatedRecord.isPresent();
                    rrc.relationshipFromPrimary = directlyRelatedRecord
                            .map(relatedRecord -> relatedRecord.sourceToTargetRelationship)
                            .orElse(null);
                    if (RelationshipType.ONE_TO_MANY.equals(rrc.relationshipFromPrimary)) {
                        // user can choose to generate 1:m related records
                        rrc.disabledReason = getDisabledReason(relatedRecords, rrc.targetRecordUuid);
                        rrc.disabled = rrc.disabledReason != null;
                        // Enabled one-to-many targets start selected, and disabled ones start
                        // unselected.
                        rrc.selected = !rrc.disabled;
                    } else {
                        // drop record types that are the target of an n:1 relationship
                        if (nToOnes.contains(rrc.targetRecordUuid)) {
                            // Returning null drops the group, and the nonNull filter removes it. A
                            // target whose direct relationship is one-to-many is kept even when it
                            // appears in nToOnes, because that case never reaches this branch.
                            return null;
                        }
                        // records without a 1:m relationship from the origin are not selected by default
                        rrc.selected = false;
                        rrc.disabledReason = getDisabledReason(relatedRecords, rrc.targetRecordUuid);
                        rrc.disabled = rrc.disabledReason != null;
                    }

                    return rrc;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
        RecordSampleDataGenerationUtils.enableConnected(checkboxes, relatedRecords);
        RecordSampleDataGenerationUtils.trimDisconnected(checkboxes, relatedRecords);
        return checkboxes;
    }

    /**
     * The checks run in order: NO_PERMISSION wins over NON_CASCADING, which wins over NO_DATA, and
     * null leaves the checkbox enabled. All four sets are rebuilt from the full array on each
     * call.
     */
    private String getDisabledReason(RelatedRecord[] relatedRecords, String recordUuid) {
        // Keyed by source, not target: a record type is flagged when it has a many-to-one link
        // whose target has no data, e.g. an entry with source T, MANY_TO_ONE and hasData false
        // makes T return NO_DATA unless an earlier check matches.
        Set<String> hasManyToOneWithoutData = Arrays.stream(relatedRecords)
                .filter(rr -> RelationshipType.MANY_TO_ONE.equals(rr.sourceToTargetRelationship))
                .filter(rr -> !rr.hasData)
                .map(rr -> rr.sourceRecordUuid)
                .collect(Collectors.toSet());

        // Applies the same source-keyed rule to one-to-one links, except that a link whose source
        // field is the record id does not count.
        Set<String> hasOneToOnePrecedentWithoutData = Arrays.stream(relatedRecords)
                .filter(rr -> RelationshipType.ONE_TO_ONE.equals(rr.sourceToTargetRelationship))
                // skip 1:1 relationships whose source field is the record id
                .filter(rr -> !rr.isSourceRecordSourceFieldId)
                .filter(rr -> !rr.hasData)
                .map(rr -> rr.sourceRecordUuid)
                .collect(Collectors.toSet());

        // Targets of any link other than many-to-one whose update behavior is not CASCADING,
        // including a null behavior; one such entry on any path is enough.
        Set<String> isNonCascading = Arrays.stream(relatedRecords)
                // many-to-one relationships are not checked for update behavior
                .filter(rr -> !RelationshipType.MANY_TO_ONE.equals(rr.sourceToTargetRelationship))
                .filter(rr -> !UpdateBehavior.CASCADING.equals(rr.sourceToTargetUpdateBehavior))
                .map(rr -> rr.targetRecordUuid)
                .collect(Collectors.toSet());

        // Targets the caller could not read on at least one entry, whatever path that entry took.
        Set<String> noViewerPermissions = Arrays.stream(relatedRecords)
                .filter(rr -> !rr.canReadTargetRecord)
                .map(rr -> rr.targetRecordUuid)
                .collect(Collectors.toSet());

        if (noViewerPermissions.contains(recordUuid)) {
            return "NO_PERMISSION";
        } else if (isNonCascading.contains(recordUuid)) {
            return "NON_CASCADING";
        } else if (hasManyToOneWithoutData.contains(recordUuid)) {
            return "NO_DATA";
        } else if (hasOneToOnePrecedentWithoutData.contains(recordUuid)) {
            return "NO_DATA";
        } else {
            return null;
        }
    }
}
