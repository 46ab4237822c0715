/*
 * Script function that returns the names of the AI-suppliable fields of the record type whose uuid
 * is given. It loads the record type read-only and delegates the field selection to
 * `RecordSampleDataGenerationUtils`. Any failure while loading or selecting results in an empty
 * list instead of an error.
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
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.service.RecordTypeGetter;
import com.torneno.recordsampledatageneration.RecordSampleDataGenerationUtils;

import java.util.List;

public class GetAiSuppliableFieldsFunction extends Function {

    private static final String FN_NAME = "sdgGetAiSuppliableFields_appian_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final RecordTypeGetter recordTypeGetter;

    public GetAiSuppliableFieldsFunction(RecordTypeGetter recordTypeGetter) {
        this.recordTypeGetter = recordTypeGetter;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
        // An empty uuid is rejected up front, outside the try, so it surfaces as an error to the
        // caller.
        String recordTypeUuid = Type.STRING.castStorage(values[0], context);

        if (recordTypeUuid.isEmpty()) {
            throw new IllegalArgumentException("recordType required");
        }

        try {
            AbstractRecordType recordType = recordTypeGetter.getByUuid_readOnly(recordTypeUuid);
            List<String> aiSuppliableFieldNames = RecordSampleDataGenerationUtils.getAiSuppliableFieldNames(recordType);
            return Type.LIST_OF_STRING.valueOf(aiSuppliableFieldNames.toArray(new String[0]));
        } catch (Throwable t) {
            // Every throwable is swallowed here, so a missing record type and a type with no
            // suppliable fields both return an empty list.
            return Type.LIST_OF_STRING.valueOf(new String[0]);
        }
    }
}
