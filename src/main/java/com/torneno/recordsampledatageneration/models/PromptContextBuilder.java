/*
 * Holds the inputs gathered for one generation request, set through chained setters and read back
 * through plain getters. The setters can be called in any order, and nothing is checked, so an
 * unset field simply stays null. build() returns this same instance rather than a new object, so
 * the builder itself serves as the finished context that callers pass around.
 */
package com.torneno.recordsampledatageneration.models;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.service.RecordTypeGetter;

import java.util.List;

public class PromptContextBuilder {
    private AbstractRecordType primaryRecord;
    private String rowDataInJson;
    /**
     * The row count, additional instructions and requested fields are all kept as dictionaries
     * rather than as plain numbers or strings, so readers must pull the values out by key.
     */
    private ImmutableDictionary numRows;
    private ImmutableDictionary additionalInstructions;
    private ImmutableDictionary requestedFields;
    private AppianScriptContext context;
    /**
     * The list is stored by reference and the getter returns that same list, so changes made
     * through either side show in both.
     */
    private List<String> relatedRecordUuids;
    private List<String> listOfOneToManyNonDirectlyRelatedRecordUuids;
    /**
     * The getter is only stored and handed back here; no method in this class calls it.
     */
    private RecordTypeGetter recordTypeGetter;

    public PromptContextBuilder setPrimaryRecord(AbstractRecordType primaryRecord){
        this.primaryRecord = primaryRecord;
        return this;
    }

    public PromptContextBuilder setRowDataInJson(String rowDataInJson){
        this.rowDataInJson = rowDataInJson;
        return this;
    }

    public PromptContextBuilder setNumRows(ImmutableDictionary numRows){
        this.numRows = numRows;
        return this;
    }

    public PromptContextBuilder setAdditionalInstructions(ImmutableDictionary additionalInstructions){
        this.additionalInstructions = additionalInstructions;
        return this;
    }

    public PromptContextBuilder setRequestedFields(ImmutableDictionary requestedFields){
        this.requestedFields = requestedFields;
        return this;
    }

    public PromptContextBuilder setContext(AppianScriptContext context){
        this.context = context;
        return this;
    }

    public PromptContextBuilder setRelatedRecordUuids(List<String> relatedRecordUuids){
        this.relatedRecordUuids = relatedRecordUuids;
        return this;
    }

    public PromptContextBuilder setListOfOneToManyNonDirectlyRelatedRecordUuids(List<String> listOfOneToManyNonDirectlyRelatedRecordUuids){
        this.listOfOneToManyNonDirectlyRelatedRecordUuids = listOfOneToManyNonDirectlyRelatedRecordUuids;
        return this;
    }

    public PromptContextBuilder setRecordTypeGetter(RecordTypeGetter recordTypeGetter){
        this.recordTypeGetter = recordTypeGetter;
        return this;
    }

    public AbstractRecordType getPrimaryRecord() {
        return primaryRecord;
    }

    public String getRowDataInJson() {
        return rowDataInJson;
    }

    public ImmutableDictionary getNumRows() {
        return numRows;
    }

    public ImmutableDictionary getAdditionalInstructions() {
        return additionalInstructions;
    }

    public ImmutableDictionary getRequestedFields() {
        return requestedFields;
    }

    public AppianScriptContext getContext() {
        return context;
    }

    public List<String> getRelatedRecordUuids() {
        return relatedRecordUuids;
    }

    public List<String> getListOfOneToManyNonDirectlyRelatedRecordUuids() {
        return listOfOneToManyNonDirectlyRelatedRecordUuids;
    }

    public RecordTypeGetter getRecordTypeGetter() {
        return recordTypeGetter;
    }

    /**
     * Returns the same object rather than a copy, so setter calls made after build() still change
     * the context that earlier callers hold.
     */
    public PromptContextBuilder build(){
        return this;
    }
}
