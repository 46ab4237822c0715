/*
 * Grows a set of selected related records after some are added, by repeatedly pulling in related
 * records whose path from the origin runs through an added record. It parses the related records
 * from JSON, merges the added records into the selection, and repeats passes until a pass selects
 * nothing new. It returns the whole selection as a list of strings.
 */
package com.torneno.recordsampledatageneration.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.recordsampledatageneration.models.RelatedRecord;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ExpandSelectedRelationshipsFunction extends Function {

  private static final String FN_NAME = "sdgExpandSelectedRelationships_appian_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context)
      throws ScriptException {
    try {
      Gson gson = new Gson();
      // The first argument is round-tripped through JSON into the RelatedRecord model, which
      // supplies targetRecordUuid and pathFromOrigin.
      RelatedRecord[] relatedRecords = gson.fromJson(values[0].toJson(), RelatedRecord[].class);
      Set<String> selectedRecords =
          new HashSet<>(Arrays.asList(Type.LIST_OF_STRING.castStorage(values[1], context)));
      // A HashSet because newly added records are merged into it on each pass
      Set<String> addedRecords =
          new HashSet<>(Arrays.asList(Type.LIST_OF_STRING.castStorage(values[2], context)));

      // The first pass runs whenever records were added, even if they were already selected, so
      // what hangs below them is still added.
      selectedRecords.addAll(addedRecords);
      boolean added = !addedRecords.isEmpty();

      // Passes stop once addAll reports no change. The candidates are finite, so this always ends.
      while (added) {
        Set<String> newlyAdded = new HashSet<>();

        addedRecords.forEach(
            addedRecord -> {
              // For example, with the path [o, A, B] to target C and B just added, the path up to
              // B minus its first entry is [A]. C joins only if A is already selected. When B sits
              // at index 1, the sublist is empty and C joins directly.
              Set<String> indirectAddsForCurRecord =
                  Arrays.stream(relatedRecords)
                      .filter(
                          relatedRecord ->
                              !Objects.equals(relatedRecord.targetRecordUuid, addedRecord))
                      .filter(
                          relatedRecord ->
                              !selectedRecords.contains(relatedRecord.targetRecordUuid))
                      .filter(relatedRecord -> relatedRecord.pathFromOrigin.contains(addedRecord))
                      .filter(
                          relatedRecord -> {
                            List<String> pathToAddedRecord =
                                relatedRecord.pathFromOrigin.subList(
                                    1, relatedRecord.pathFromOrigin.indexOf(addedRecord));
                            return pathToAddedRecord.isEmpty()
                                || selectedRecords.containsAll(pathToAddedRecord);
                          })
                      .map(relatedRecord -> relatedRecord.targetRecordUuid)
                      .collect(Collectors.toSet());
              newlyAdded.addAll(indirectAddsForCurRecord);
            });

        // Every record ever added stays in addedRecords, so later passes also re-check paths
        // through records added in earlier passes.
        added = selectedRecords.addAll(newlyAdded);
        addedRecords.addAll(newlyAdded);
      }
      return Type.LIST_OF_STRING.valueOf(selectedRecords.toArray(new String[0]));

    } catch (Throwable t) {
      // Any failure, including a malformed JSON argument, reaches the caller as a generic runtime
      // error with this message.
      throw new AppianRuntimeException(
          t, ErrorCode.GENERIC_RUNTIME_ERROR, "Error while adding selected relationships");
    }
  }
}
