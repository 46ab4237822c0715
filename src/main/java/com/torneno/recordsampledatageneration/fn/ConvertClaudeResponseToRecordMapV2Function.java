/*
 * Turns a generated response into record map values for the primary record type. The response is a
 * dictionary from record type UUID to a list of row dictionaries. eval chooses between two paths.
 * With no selected related types, it returns only the primary type's record maps from the preview
 * function. Otherwise it previews every type, then links each child row to its parent through the
 * matcher ids that the preview reports as relationship foreign keys. Finally it writes the
 * children, nested recursively, into the parent record maps under the matching relationship, and
 * returns only the primary-type maps.
 */
package com.torneno.recordsampledatageneration.fn;

import com.torneno.core.Data;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.RecordTypeGetter;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no mutable state of its own. Each call builds its maps locally, so concurrent evaluations
 * share only the two injected collaborators.
 */
public class ConvertClaudeResponseToRecordMapV2Function extends Function {

  private static final String FN_NAME = "rtd_sdg_convertClaudeResponseToRecordMapV2";
  /**
   * The config registers the instance under this id, so changing FN_NAME changes how expressions
   * call it.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private final RecordTypeGetter recordTypeGetter;
  private final PreviewDataToRecordMapsV2Function previewDataToRecordMapsV2Function;

  public ConvertClaudeResponseToRecordMapV2Function(
      RecordTypeGetter recordTypeGetter,
      PreviewDataToRecordMapsV2Function previewDataToRecordMapsV2Function) {
    this.recordTypeGetter = recordTypeGetter;
    this.previewDataToRecordMapsV2Function = previewDataToRecordMapsV2Function;
    // The keyword order fixes the positions read in eval: values[0] is the primary type, values[1]
    // the selected types and values[2] the response.
    setKeywords(
        new String[]{
            "primaryRecordTypeUuid", "selectedRecordUuids", "claudeResponse",
        });
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context)
      throws ScriptException {
    String primaryRecordTypeUuid = Type.STRING.castStorage(values[0], context);
    String[] selectedRecordTypeUuids = Type.LIST_OF_STRING.castStorage(values[1], context);
    ImmutableDictionary claudeResponse = Type.MAP.castStorage(values[2], context);

    List<Value> primaryRecordMaps;

    // A null or empty selection takes the flat path. Any other selection takes the linked path,
    // which previews every type key in the response, not just the selected ones.
    if (selectedRecordTypeUuids != null && selectedRecordTypeUuids.length != 0) {
      primaryRecordMaps =
          convertWithRelatedRecords(primaryRecordTypeUuid, claudeResponse, context);
    } else {
      primaryRecordMaps =
          convertWithoutRelatedRecords(primaryRecordTypeUuid, claudeResponse, context);
    }

    return Type.LIST.valueOf(primaryRecordMaps.toArray(new Value[0]));
  }

  private List<Value> convertWithoutRelatedRecords(
      String primaryRecordTypeUuid, ImmutableDictionary claudeResponse, AppianScriptContext context) {
    // Passes a null EvalPath, the type UUID, the whole response, and the key under which each row
    // carries its generated matcher id. The preview returns one wrapper dictionary per row.
    Value recordMapWrapperVals =
        previewDataToRecordMapsV2Function.eval(
            null,
            new Value[]{
                Type.STRING.valueOf(primaryRecordTypeUuid),
                Type.MAP.valueOf(claudeResponse),
                Type.LIST_OF_STRING.valueOf(new String[]{"bdq-aint-rcx"})
            },
            context);
    ImmutableDictionary[] rmWrapperDictionaries = Type.LIST_OF_MAP.castStorage(recordMapWrapperVals, context);
    // The flat path keeps only each wrapper's recordMap, dropping the matcher and foreign-key
    // entries.
    return Arrays.stream(rmWrapperDictionaries)
        .map(
            wrapperDictionary ->
                wrapperDictionary.get("recordMap"))
        .toList();
  }

  private List<Value> convertWithRelatedRecords(
      String primaryRecordTypeUuid, ImmutableDictionary claudeResponse, AppianScriptContext context) {
    // All matcher ids are mapped to their types before any row is processed, because a row's
    // foreign key may point at a row of a type that has not been visited yet.
    Map<String, String> cgIdToRecordTypeUuid = mapMatcherToType(claudeResponse, context);
    try {
      // Map from claudeGeneratedId to RecordMapWrapper
      Map<String, RecordMapWrapper> cgIdToRecordMapWrapper = new HashMap<>();

      // Map from target record claudeGeneratedId to map<relationshipField:recordType, related records>
      Map<String, Map<String, List<RecordMapWrapper>>>
          targetCgidToRelationshipExprToRelatedRecords = new HashMap<>();

      // Each response key is previewed separately, so a type with N rows adds N wrappers to the
      // maps below.
      for (var recordTypeUuid : claudeResponse.getKeys()) {
        Value recordMapWrapperVals =
            previewDataToRecordMapsV2Function.eval(
                null,
                new Value[]{
                    Type.STRING.valueOf(recordTypeUuid),
                    Type.MAP.valueOf(claudeResponse),
                    Type.LIST_OF_STRING.valueOf(new String[]{"bdq-aint-rcx"})
                },
                context);
        ImmutableDictionary[] rmWrapperDictionaries = Type.LIST_OF_MAP.castStorage(recordMapWrapperVals, context);
        Arrays.stream(rmWrapperDictionaries)
            .forEach(
                wrapperDictionary -> {
                  String claudeGeneratedId =
                      (String) wrapperDictionary.get("matcher").getValue();
                  Value rm =
                      wrapperDictionary.get("recordMap");
                  ImmutableDictionary relationshipFkMap =
                      Type.MAP.castStorage(wrapperDictionary.get("relationshipFks"), context);

                  // Set claudeGeneratedId and recordMap for RecordMapWrapper
                  RecordMapWrapper rmWrapper = new RecordMapWrapper();
                  rmWrapper.claudeGeneratedId = claudeGeneratedId;
                  rmWrapper.recordMap = rm;

                  // Gather the target record's claudeGeneratedId and relationshipField:recordType
                  // pair to create the rmWrapper's related record and pulled-back relationship
                  if (relationshipFkMap.isNotEmpty()) {
                    // Each entry maps a relationship field UUID on this row to the matcher id of
                    // the row it points at. This row is filed as a related record under that
                    // target.
                    relationshipFkMap.forEach(
                        (relationshipFieldUuid, targetMatcherIdValue) -> {
                          String targetMatcherId = (String) targetMatcherIdValue.getValue();
                          String targetRecordTypeUuid = cgIdToRecordTypeUuid.get(targetMatcherId);
                          // For example, child c1 with field F pointing at matcher p1, where p1 is
                          // of type T1, gives the key "F:T1" under target p1.
                          String precedentRelatedRecordExpr =
                              relationshipFieldUuid + ":" + targetRecordTypeUuid;
                          addToRelationshipsMap(
                              targetCgidToRelationshipExprToRelatedRecords,
                              targetMatcherId,
                              rmWrapper,
                              precedentRelatedRecordExpr);
                        });
                  }

                  // A repeated matcher id replaces the earlier wrapper here, so only the last row
                  // with that id keeps its record map.
                  cgIdToRecordMapWrapper.put(rmWrapper.claudeGeneratedId, rmWrapper);
                });
      }

      // The second pass runs only after every wrapper exists. That way each target can receive the
      // lists of children gathered from all types.
      cgIdToRecordMapWrapper.forEach(
          (claudeGeneratedId, rmWrapper) -> {
            if (targetCgidToRelationshipExprToRelatedRecords.containsKey(claudeGeneratedId)) {
              Map<String, List<RecordMapWrapper>> relationExprToRelatedRecords =
                  targetCgidToRelationshipExprToRelatedRecords.get(claudeGeneratedId);
              relationExprToRelatedRecords.forEach(
                  (relationExpr, relatedRecordWrappers) -> {
                    // This splits the key built in the first pass back into the child's field UUID
                    // and the parent's record type UUID.
                    String relationshipFieldUuid = relationExpr.split(":")[0];
                    String sourceRecordTypeUuid = relationExpr.split(":")[1];
                    String relationshipUuid = null;
                    try {
                      // Finds the parent type's relationship whose target field is the child's
                      // foreign-key field. Continuing the example, T1's relationship targeting F
                      // yields relationship R.
                      relationshipUuid =
                          recordTypeGetter
                              .get(sourceRecordTypeUuid)
                              .getRecordRelationshipCfgsReadOnly()
                              .stream()
                              .filter(
                                  (rr) ->
                                      relationshipFieldUuid.equals(
                                          rr.getTargetRecordTypeFieldUuid()))
                              .map(ReadOnlyRecordRelationship::getUuid)
                              .findFirst()
                              .orElse(null);
                    } catch (InsufficientPrivilegesException
                             | ObjectNotFoundException recordNotFound) {
                      // A parent type that can't be read or found aborts the whole conversion. The
                      // outer catch then rewraps this exception.
                      throw new RuntimeException(recordNotFound);
                    }
                    // With no matching relationship, these children are left unattached to this
                    // parent.
                    if (relationshipUuid == null) {
                      return;
                    }
                    RecordRelationshipReference rrr =
                        EvaluationEnvironment.getLiteralStorageTypeFactory()
                            .createRecordRelationship(
                                relationshipUuid, sourceRecordTypeUuid, null);
                    // Keys that resolve to the same relationship reference share one entry, so a
                    // later list replaces an earlier one.
                    rmWrapper.oneToManies.put(rrr, relatedRecordWrappers);
                  });
            }
          });

      // Keeps only wrappers whose matcher id maps to the primary type. The result follows HashMap
      // iteration order, not the row order in the response.
      List<Value> primaryRecordMaps =
          cgIdToRecordMapWrapper.entrySet().stream()
              .filter(
                  entry ->
                      primaryRecordTypeUuid.equals(cgIdToRecordTypeUuid.get(entry.getKey())))
              .map(
                  entry -> {
                    RecordMapWrapper rmw = entry.getValue();
                    Value recordMap = rmw.recordMap;

                    if (!rmw.oneToManies.isEmpty()) {
                      for (RecordRelationshipReference rrr : rmw.oneToManies.keySet()) {
                        List<RecordMapWrapper> relatedRecordWrappers = rmw.oneToManies.get(rrr);

                        List<Value> relatedRecordValues =
                            relatedRecordWrappers.stream()
                                .map(
                                    relatedRecordMapWrapper ->
                                        convertToLinkedRecordMapValue(
                                            relatedRecordMapWrapper, context))
                                .toList();
                        Value relatedRecordsValue = Type.LIST.valueOf(relatedRecordValues.toArray(new Value[0]));

                        // Sets the related-record list at the relationship path on the record map.
                        // The result is reassigned, so each relationship is applied to the map
                        // returned by the previous update.
                        recordMap =
                            Data.update(
                                recordMap,
                                new Value[]{Type.RECORD_RELATIONSHIP.valueOf(rrr)},
                                relatedRecordsValue,
                                UpdateMode.UPDATE_V1_SYSTEM,
                                context.getSession());
                      }
                    }

                    return recordMap;
                  })
              .toList();

      return primaryRecordMaps;
    } catch (Throwable t) {
      // Any failure, including the RuntimeException above, reaches the caller as a generic runtime
      // error.
      throw new AppianRuntimeException(t, ErrorCode.GENERIC_RUNTIME_ERROR);
    }
  }

  /**
   * Builds a related record's map the same way the primary loop does, recursing into its own
   * children first. A grandchild therefore ends up nested inside its child before the child is
   * attached to the primary record.
   */
  private Value convertToLinkedRecordMapValue(
      RecordMapWrapper rmw, AppianScriptContext context) {
    Value recordMap = rmw.recordMap;

    if (!rmw.oneToManies.isEmpty()) {
      for (RecordRelationshipReference rrr : rmw.oneToManies.keySet()) {
        List<RecordMapWrapper> relatedRecordWrappers = rmw.oneToManies.get(rrr);

        List<Value> relatedRecordValues =
            relatedRecordWrappers.stream()
                .map(
                    relatedRecordMapWrapper ->
                        convertToLinkedRecordMapValue(relatedRecordMapWrapper, context))
                .toList();
        Value relatedRecordsValue = Type.LIST.valueOf(relatedRecordValues.toArray(new Value[0]));

        recordMap =
            Data.update(
                recordMap,
                new Value[]{Type.RECORD_RELATIONSHIP.valueOf(rrr)},
                relatedRecordsValue,
                UpdateMode.UPDATE_V1_SYSTEM,
                context.getSession());
      }
    }

    return recordMap;
  }

  /**
   * Rows without the matcher key are skipped. An id that appears under two types ends up mapped to
   * whichever type is visited last.
   */
  private Map<String, String> mapMatcherToType(ImmutableDictionary claudeResponse, AppianScriptContext context) {
    Map<String, String> matcherIdToRecordTypeUuid = new HashMap<>();
    for (String recordTypeUuid : claudeResponse.getKeys()) {
      ImmutableDictionary[] claudeResponseRows = Type.LIST_OF_MAP.castStorage(claudeResponse.get(recordTypeUuid), context);
      for (ImmutableDictionary claudeResponseRow : claudeResponseRows) {
        Value claudeGeneratedId = claudeResponseRow.get("bdq-aint-rcx");
        if (claudeGeneratedId != null) {
          matcherIdToRecordTypeUuid.put(
              (String) claudeGeneratedId.getValue(), recordTypeUuid);
        }
      }
    }
    return matcherIdToRecordTypeUuid;
  }

  /**
   * Creates the inner map and list on first use. For target p1 and key "F:T1", the first child
   * creates both, and later children are appended to the same list.
   */
  private void addToRelationshipsMap(
      Map<String, Map<String, List<RecordMapWrapper>>>
          targetMatcherIdToRelationshipExprToRelatedRecords,
      String targetMatcherId,
      RecordMapWrapper rmWrapper,
      String relatedRecordExpr) {
    Map<String, List<RecordMapWrapper>> relationshipsForTarget =
        targetMatcherIdToRelationshipExprToRelatedRecords.getOrDefault(
            targetMatcherId, new HashMap<>());

    List<RecordMapWrapper> recordMaps =
        relationshipsForTarget.getOrDefault(relatedRecordExpr, new ArrayList<>());
    recordMaps.add(rmWrapper);
    // Both puts are needed: getOrDefault does not store the fresh defaults, so without them a new
    // map or list would be lost.
    relationshipsForTarget.put(relatedRecordExpr, recordMaps);
    targetMatcherIdToRelationshipExprToRelatedRecords.put(
        targetMatcherId, relationshipsForTarget);
  }

  /**
   * A mutable node of the child tree. oneToManies holds, per relationship, the wrappers of rows
   * whose foreign key points at this one.
   */
  static class RecordMapWrapper {
    public String claudeGeneratedId;
    public Value recordMap;
    public Map<RecordRelationshipReference, List<RecordMapWrapper>> oneToManies = new HashMap<>();
  }
}
