/*
 * Wires the sample data generation feature into Spring. It declares two feature toggles, both off
 * by default, and one bean for each expression function, passing in the record, object-query and
 * language-model services those functions need. It then gathers eleven of those functions into a
 * single FunctionSupplier keyed by each class's FN_ID. The convert function is built on the same
 * preview function instance that is also registered on its own, so both share one preview
 * implementation.
 */
package com.torneno.recordsampledatageneration;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.providers.CopilotIdPicker;
import com.torneno.calllanguagemodel.CallLanguageModelSpringConfig;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.object.AppianObjectService;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.record.RecordCommonSpringConfig;
import com.torneno.record.RecordFunctionsSpringConfig;
import com.torneno.record.data.RecordDataAccessSpringConfig;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeGetter;
import com.torneno.recordsampledatageneration.fn.ConvertClaudeResponseToRecordMapV2Function;
import com.torneno.recordsampledatageneration.fn.ExpandSelectedRelationshipsFunction;
import com.torneno.recordsampledatageneration.fn.GenerateClaudeResponseFunction;
import com.torneno.recordsampledatageneration.fn.GetAiSuppliableFieldsFunction;
import com.torneno.recordsampledatageneration.fn.GetRecordDependenciesFunction;
import com.torneno.recordsampledatageneration.fn.GetRelatedRecordsV2Function;
import com.torneno.recordsampledatageneration.fn.InitializeRelatedRecordCheckboxesFunction;
import com.torneno.recordsampledatageneration.fn.PreviewDataToRecordMapsV2Function;
import com.torneno.recordsampledatageneration.fn.ResetSelectedRelationshipsFunction;
import com.torneno.recordsampledatageneration.fn.RetrieveClaudeResponseFunction;
import com.torneno.recordsampledatageneration.fn.TrimSelectedRelationshipsFunction;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The imported configurations join this context, so the services taken as bean method parameters
 * below (RecordTypeGetter, RecordDataReadService, QueryLmAsync and the rest) can be resolved from
 * them.
 */
@Configuration
@Import({
  CallLanguageModelSpringConfig.class,
  RecordCommonSpringConfig.class,
  RecordDataAccessSpringConfig.class,
  RecordFunctionsSpringConfig.class,
  ObjectQuerySpringConfig.class,
})
public class RecordSampleDataGenerationSpringConfig {
  // The toggle is defined only by its key and its default of false; this class never reads it.
  @Bean
  FeatureToggleDefinition recordSampleDataGenerationFeatureToggle() {
    return new FeatureToggleDefinition("ae.aic-sdg.record-sample-data-generation", false);
  }

  @Bean
  FeatureToggleDefinition recordSampleDataGenerationV2FeatureToggle() {
    return new FeatureToggleDefinition("ae.aic-sdg.record-sample-data-generation-v2", false);
  }

  // Spring resolves each parameter by type, so every function here is the singleton built by the
  // bean methods below. The supplier exposes them to expressions under their FN_ID.
  @Bean
  public FunctionSupplier recordSampleDataGenerationFunctions(
      PreviewDataToRecordMapsV2Function previewDataToRecordMapsV2Function,
      GetRecordDependenciesFunction getRecordDependenciesFunction,
      GetAiSuppliableFieldsFunction getAiSuppliableFieldsFunction,
      TrimSelectedRelationshipsFunction trimSelectedRelationshipsFunction,
      ExpandSelectedRelationshipsFunction expandSelectedRelationshipsFunction,
      GenerateClaudeResponseFunction generateClaudeResponseFunction,
      RetrieveClaudeResponseFunction retrieveClaudeResponseFunction,
      GetRelatedRecordsV2Function getRelatedRecordsV2Function,
      InitializeRelatedRecordCheckboxesFunction initializeRelatedRecordCheckboxesFunction,
      ResetSelectedRelationshipsFunction resetSelectedRelationshipsFunction,
      ConvertClaudeResponseToRecordMapV2Function convertClaudeResponseToRecordMapV2Function) {
    // Guava's builder throws at build() when two entries share a key, so two classes with equal
    // FN_ID values would stop the context from starting instead of one silently replacing the
    // other.
    ImmutableMap<Id, Function> functions =
        ImmutableMap.<Id, Function>builder()
            .put(PreviewDataToRecordMapsV2Function.FN_ID, previewDataToRecordMapsV2Function)
            .put(GetRecordDependenciesFunction.FN_ID, getRecordDependenciesFunction)
            .put(GetAiSuppliableFieldsFunction.FN_ID, getAiSuppliableFieldsFunction)
            .put(TrimSelectedRelationshipsFunction.FN_ID, trimSelectedRelationshipsFunction)
            .put(ExpandSelectedRelationshipsFunction.FN_ID, expandSelectedRelationshipsFunction)
            .put(GenerateClaudeResponseFunction.FN_ID, generateClaudeResponseFunction)
            .put(RetrieveClaudeResponseFunction.FN_ID, retrieveClaudeResponseFunction)
            .put(GetRelatedRecordsV2Function.FN_ID, getRelatedRecordsV2Function)
            .put(
                InitializeRelatedRecordCheckboxesFunction.FN_ID,
                initializeRelatedRecordCheckboxesFunction)
            .put(ResetSelectedRelationshipsFunction.FN_ID, resetSelectedRelationshipsFunction)
            .put(
                ConvertClaudeResponseToRecordMapV2Function.FN_ID,
                convertClaudeResponseToRecordMapV2Function)
            .build();
    return new FunctionSupplier(functions);
  }

  @Bean
  PreviewDataToRecordMapsV2Function previewDataToRecordMapsV2Function(
      RecordTypeGetter recordTypeGetter, RecordDataReadService recordDataReadService) {
    return new PreviewDataToRecordMapsV2Function(recordTypeGetter, recordDataReadService);
  }

  @Bean
  GetRecordDependenciesFunction getRecordDependenciesFunction(RecordTypeGetter recordTypeGetter) {
    return new GetRecordDependenciesFunction(recordTypeGetter);
  }

  @Bean
  GetAiSuppliableFieldsFunction getAiSuppliableFieldsFunction(RecordTypeGetter recordTypeGetter) {
    return new GetAiSuppliableFieldsFunction(recordTypeGetter);
  }

  // The bean name comes from this method name, not from the type. Injection into the supplier is
  // by type, so the mismatch only matters to lookups by name.
  @Bean
  TrimSelectedRelationshipsFunction trimRelationshipsFunction() {
    return new TrimSelectedRelationshipsFunction();
  }

  @Bean
  ExpandSelectedRelationshipsFunction expandSelectedRelationshipsFunction() {
    return new ExpandSelectedRelationshipsFunction();
  }

  // Every parameter is matched by type. If the context holds more than one QueryLmAsync bean,
  // Spring falls back to matching the parameter name queryLmAsyncForSampleDataGeneration against
  // bean names.
  @Bean
  GenerateClaudeResponseFunction generateClaudeResponseFunction(
      RecordTypeGetter recordTypeGetter,
      QueryLmAsync queryLmAsyncForSampleDataGeneration,
      LmAsyncResponseCache lmAsyncResponseCache,
      CopilotRequestBridge handler,
      CopilotIdPicker copilotIdPicker) {
    return new GenerateClaudeResponseFunction(
        recordTypeGetter,
        queryLmAsyncForSampleDataGeneration,
        lmAsyncResponseCache,
        handler,
        copilotIdPicker);
  }

  @Bean
  RetrieveClaudeResponseFunction retrieveClaudeResponseFunction(
      RecordTypeGetter recordTypeGetter, LmAsyncResponseCache lmAsyncResponseCache) {
    return new RetrieveClaudeResponseFunction(recordTypeGetter, lmAsyncResponseCache);
  }

  // The short parameter name aos is only a local name; the bean is resolved by its
  // AppianObjectService type.
  @Bean
  GetRelatedRecordsV2Function getRelatedRecordsV2Function(
      RecordTypeGetter recordTypeGetter,
      AppianObjectService aos,
      RecordDataReadService recordDataReadService,
      SyncedDataValidityHelper syncedDataValidityHelper) {
    return new GetRelatedRecordsV2Function(
        recordTypeGetter, aos, recordDataReadService, syncedDataValidityHelper);
  }

  @Bean
  InitializeRelatedRecordCheckboxesFunction initializeRelatedRecordCheckboxesFunction() {
    return new InitializeRelatedRecordCheckboxesFunction();
  }

  @Bean
  ResetSelectedRelationshipsFunction resetSelectedRelationshipsFunction() {
    return new ResetSelectedRelationshipsFunction();
  }

  // Receives the singleton preview bean, which is the same instance the supplier registers under
  // its own id.
  @Bean
  ConvertClaudeResponseToRecordMapV2Function convertClaudeResponseToRecordMapV2Function(
      RecordTypeGetter recordTypeGetter,
      PreviewDataToRecordMapsV2Function previewDataToRecordMapsV2Function) {
    return new ConvertClaudeResponseToRecordMapV2Function(
        recordTypeGetter, previewDataToRecordMapsV2Function);
  }
}
