/*
 * Recomputes the related-record checkbox list after one checkbox is toggled. eval parses the
 * related records and current checkboxes from JSON and sets the selected flag on the toggled
 * checkbox. When adding, it then enables connected checkboxes, and when removing, it trims
 * disconnected ones. Finally it sorts the list and converts it back to a script value. Any failure
 * is logged and rethrown as a generic runtime error.
 */
package com.torneno.recordsampledatageneration.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.recordsampledatageneration.RecordSampleDataGenerationUtils;
import com.torneno.recordsampledatageneration.models.RelatedRecord;
import com.torneno.recordsampledatageneration.models.RelatedRecordCheckbox;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class ResetSelectedRelationshipsFunction extends Function {

    private static final String FN_NAME = "sdgResetSelectedRelationships_appian_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final Logger LOG = Logger.getLogger(ResetSelectedRelationshipsFunction.class);


    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
        try {
            Gson gson = new Gson();
            // Arguments by position are related records, the adding flag, current checkboxes and
            // the toggled target uuid; records and checkboxes round-trip through JSON so Gson can
            // fill the model classes.
            final RelatedRecord[] relatedRecords = gson.fromJson(values[0].toJson(), RelatedRecord[].class);
            // isAdding is true only when the argument casts to BOOLEAN_TRUE; any other value is
            // treated as a removal.
            final Boolean isAdding = Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(values[1], context));
            // Arrays.asList gives a fixed-size list over the parsed array; selection changes below
            // mutate its elements in place.
            final List<RelatedRecordCheckbox> currentCheckboxes =
                    Arrays.asList(gson.fromJson(values[2].toJson(), RelatedRecordCheckbox[].class));
            final String toggledCheckbox = Type.STRING.castStorage(values[3], context);

            for (RelatedRecordCheckbox rrc : currentCheckboxes) {
                // Every checkbox whose target uuid matches is updated, not just the first one.
                if (rrc.targetRecordUuid.equals(toggledCheckbox)) {
                    rrc.selected = isAdding;
                }
            }

            // This step runs after the toggle, so enableConnected or trimDisconnected sees the new
            // selection state.
            if (isAdding) {
                RecordSampleDataGenerationUtils.enableConnected(currentCheckboxes, relatedRecords);
            }
            else {
                RecordSampleDataGenerationUtils.trimDisconnected(currentCheckboxes, relatedRecords);
            }

            // The list is sorted before conversion, so the output order comes from the sort rather
            // than from the input order.
            RecordSampleDataGenerationUtils.sortRelatedRecordCheckbox(currentCheckboxes);
            return RecordSampleDataGenerationUtils.convertToAppianType(currentCheckboxes, context);
        }
        catch (Throwable t) {
            LOG.warn("Exception while updating selection", t);
            throw new AppianRuntimeException(t, ErrorCode.GENERIC_RUNTIME_ERROR, "Exception while updating selection");
        }
    }
}
