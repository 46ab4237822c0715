/*
 * Script function that reports which record types a given record type depends on through its
 * foreign-key relationships. `eval` builds a root `RecordDependency` from the record's name and
 * uuid, then fills its children from `getRecordDependency`. The tree goes through a Gson round
 * trip to plain maps and is wrapped as a dictionary value. A failure at the root raises an
 * `AppianRuntimeException` carrying the uuid, while a failure on any single dependency only drops
 * that dependency.
 */
package com.torneno.recordsampledatageneration.fn;

import com.torneno.core.data.ImmutableDictionary;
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
import com.torneno.recordsampledatageneration.models.RecordDependency;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class GetRecordDependenciesFunction extends Function {

    private static final String FN_NAME = "getRecordDependencies_appian_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final RecordTypeGetter recordTypeGetter;

    public GetRecordDependenciesFunction(RecordTypeGetter recordTypeGetter) {
        this.recordTypeGetter = recordTypeGetter;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
        String recordTypeUuid = Type.STRING.castStorage(values[0], context);

        if (recordTypeUuid.isEmpty()) {
            throw new IllegalArgumentException("recordTypeUuid required");
        }

        try {
            AbstractRecordType recordType = recordTypeGetter.getByUuid_readOnly(recordTypeUuid);
            RecordDependency root = new RecordDependency();
            root.setRecordName(recordType.getName());
            root.setRecordTypeUuid(recordTypeUuid);
            // Only one level is built: the child entries get a name and uuid but no dependencies
            // of their own.
            root.setDependencies(getRecordDependency(root));
            Gson gson = new Gson();
            String rootJson = gson.toJson(root);
            // Serializing to JSON and reading it back as a `Map` turns the bean tree into nested
            // maps and lists that `ImmutableDictionary.of` can convert.
            Map rootMap = gson.fromJson(rootJson, Map.class);
            // Each value is converted with the caller's session via `Value.valueOf`.
            return Type.MAP.valueOf(ImmutableDictionary.of(
                    rootMap,
                    v -> Value.valueOf(context.getSession(), v)
            ));
        } catch (Throwable t) {
            // Wraps any failure, including a failed root lookup, as a generic runtime error with
            // the uuid attached.
            throw new AppianRuntimeException(t, ErrorCode.GENERIC_RUNTIME_ERROR, recordTypeUuid);
        }
    }

    /**
     * Maps each foreign-key relationship of the parent to a child holding the target's uuid and
     * name. There is no deduplication, so two relationships to the same target give two entries.
     */
    private List<RecordDependency> getRecordDependency(RecordDependency parent) {
        try {
            AbstractRecordType parentRt = recordTypeGetter.getByUuid_readOnly(parent.getRecordTypeUuid());
            return RecordSampleDataGenerationUtils.getFkRelationships(parentRt)
                    .values()
                    .stream()
                    .map(targetRelationship -> {
                        try {
                            RecordDependency rd = new RecordDependency();
                            rd.setRecordTypeUuid(targetRelationship.getTargetRecordTypeUuid());
                            AbstractRecordType depRt = recordTypeGetter.getByUuid_readOnly(rd.getRecordTypeUuid());
                            rd.setRecordName(depRt.getName());
                            return rd;
                        } catch (Exception e) {
                            return null; // skip this relationship
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // If the parent itself cannot be loaded or its relationships read, the root gets an
            // empty dependency list.
            return Collections.emptyList();
        }
    }


}
