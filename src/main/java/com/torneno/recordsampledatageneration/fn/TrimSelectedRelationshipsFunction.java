/*
 * Removes record UUIDs from a selection and, through a worklist, also removes the records whose
 * path from the origin passes through a removed one. The arguments are a related-record list
 * converted through JSON, the selected UUIDs and the UUIDs to remove. The result is the remaining
 * selection in set order, and any failure is rethrown as a generic runtime error.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TrimSelectedRelationshipsFunction extends Function {
    private final static String FN_NAME = "sdgTrimSelectedRelationships_appian_internal";
    public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
        try {
            Gson gson = new Gson();

            RelatedRecord[] relatedRecords = gson.fromJson(values[0].toJson(), RelatedRecord[].class);
            Set<String> selectedRecords = new HashSet<>(Arrays.asList(Type.LIST_OF_STRING.castStorage(values[1], context)));
            Set<String> removedRecords = new HashSet<>(Arrays.asList(Type.LIST_OF_STRING.castStorage(values[2], context)));

            // Maps each UUID to the targets whose path from the origin contains it.
            Map<String, Set<String>> dependencies = buildDependentsMap(relatedRecords);

            // A popped UUID is expanded only if it was still selected. Dependents are removed from
            // the selection at once, so when they are popped later their remove returns false and
            // they are not expanded again. A removed UUID that was never selected keeps its
            // dependents.
            while (!removedRecords.isEmpty()) {
                Iterator<String> iterator = removedRecords.iterator();
                String removedRecord = iterator.next();
                iterator.remove();
                boolean removed = selectedRecords.remove(removedRecord);
                if (removed) {
                    Set<String> dependentRecords = dependencies.getOrDefault(removedRecord, Collections.emptySet());
                    selectedRecords.removeAll(dependentRecords);
                    removedRecords.addAll(dependentRecords);
                }
            }

            return Type.LIST_OF_STRING.valueOf(selectedRecords.toArray(new String[0]));
        } catch (Throwable t) {
            throw new AppianRuntimeException(t, ErrorCode.GENERIC_RUNTIME_ERROR, "yoo");
        }
    }

    /**
     * For each related record, every UUID on its pathFromOrigin gains that record's
     * targetRecordUuid. Example: a target C with path [A, B] adds C to the sets of both A and B.
     */
    private Map<String, Set<String>> buildDependentsMap(RelatedRecord[] relatedRecords) {
        Map<String, Set<String>> dependents = new HashMap<>();

        Arrays.stream(relatedRecords).forEach(relatedRecord -> relatedRecord.pathFromOrigin.forEach(pathItem -> {
            Set<String> dependentsSet = dependents.getOrDefault(pathItem, new HashSet<>());
            dependentsSet.add(relatedRecord.targetRecordUuid);
            dependents.put(pathItem, dependentsSet);
        }));

        return dependents;
    }
}
