/*
 * Generates sample data for a record type by asking a copilot language model, exposed as a script
 * function. `eval` reads six positional arguments and builds a conversation whose context map
 * describes the primary record type. It sends that conversation and parses the reply text as CSV
 * rows. If no related records are requested, the rows are serialized to JSON, cached under a fresh
 * UUID, and that single id is returned. Otherwise each parsed row drives its own asynchronous
 * request for related-record data, and the result lists the retrieval id of each request that was
 * queued without error.
 */
package com.torneno.recordsampledatageneration.fn;

import com.appian.aiservices.audit.AiAuditor;
import com.appian.copilot.consumer.bridge.AuditConfig;
import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.consumer.bridge.CopilotSendRequest;
import com.appian.copilot.consumer.bridge.CopilotSendResult;
import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.appian.copilot.consumer.models.Conversation;
import com.appian.copilot.consumer.models.GenericConversation;
import com.appian.copilot.providers.CopilotIdPicker;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;
import com.torneno.calllanguagemodel.models.LanguageModelResponse;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.service.RecordTypeGetter;
import com.torneno.recordsampledatageneration.RecordSampleDataGenerationUtils;
import com.torneno.recordsampledatageneration.models.PromptContextBuilder;
import com.google.gson.Gson;

import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class GenerateClaudeResponseFunction extends Function {

    /**
     * Function id in the SYS domain under which this function is called from expressions.
     */
    public static final Id FN_ID = new Id(Domain.SYS, "generateClaudeResponse_appian_internal");
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(GenerateClaudeResponseFunction.class);
    /**
     * Timeout in minutes passed with every asynchronous copilot request.
     */
    private static final int ASYNC_REQUEST_TIMEOUT_MINS = 5;
    private final transient RecordTypeGetter recordTypeGetter;
    private final QueryLmAsync queryLmAsync;
    private final transient CopilotRequestBridge handler;
    /**
     * Candidate copilot template ids for the primary-record request;
     * `copilotIdPicker.pickSupportedCopilotId` receives the whole list and returns the id used.
     */
    private final static List<String> SDG_MAIN_TEMPLATES = Arrays.asList(
            "sampleDataMainUuidSonnet35",
            "sampleDataMainUuidSonnet3"
    );
    /**
     * Candidate template ids for the per-row related-record requests, kept separate so those
     * requests use a different prompt from the primary one.
     */
    private final static List<String> SDG_ROW_TEMPLATES = Arrays.asList(
            "sampleDataRowUuidSonnet35",
            "sampleDataRowUuidSonnet3"
    );
    /**
     * Fixed user message that opens every conversation; the actual table details travel in the
     * conversation's context map.
     */
    private final static String CONVERSATION_PROMPT = "Based on the system prompt, generate sample data. ";
    /**
     * Tags that `extractDataTag` looks for to trim the audited output down to the data payload.
     */
    private static final String DATA_START_TAG = "<data>";
    private static final String DATA_CLOSE_TAG = "</data>";
    /**
     * Shared audit base; each request calls `builder()` on it and adds its own input and output
     * formatters.
     */
    private static final AuditConfig AUDIT_CONFIG = new AuditConfig(AiAuditor.Feature.SAMPLE_DATA_GENERATION);
    /**
     * Holds responses under retrieval UUIDs; the primary-only path stores an already completed
     * result here so callers fetch it the same way as asynchronous ones.
     */
    private final LmAsyncResponseCache lmAsyncResponseCache;
    private final transient CopilotIdPicker copilotIdPicker;
    private final Gson gson = new Gson();

    public GenerateClaudeResponseFunction(
            RecordTypeGetter recordTypeGetter,
            QueryLmAsync queryLmAsync,
            LmAsyncResponseCache lmAsyncResponseCache,
            CopilotRequestBridge handler,
            CopilotIdPicker copilotIdPicker
    ) {
        this.recordTypeGetter = recordTypeGetter;
        this.queryLmAsync = queryLmAsync;
        this.lmAsyncResponseCache = lmAsyncResponseCache;
        this.handler = handler;
        this.copilotIdPicker = copilotIdPicker;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) {
        // Argument order: 0 record type uuid, 1 row counts, 2 additional instructions, 3 requested
        // fields, 4 related record uuids, 5 one-to-many non-directly-related uuids. The three maps
        // are keyed by record type uuid.
        if (values.length < 2) {
            throw new IllegalArgumentException("recordTypeUuid, num-rows required");
        }
        final String recordTypeUuid =
                Type.STRING.castStorage(values[0], context);
        final ImmutableDictionary numRows = Type.MAP.castStorage(values[1], context);
        final ImmutableDictionary additionalInstruction = Type.MAP.castStorage(values[2], context);
        final ImmutableDictionary requestedFields = Type.MAP.castStorage(values[3], context);
        // An empty list here selects the primary-only path below.
        final List<String> requestedRelatedRecords = Arrays.asList(Type.LIST_OF_STRING.castStorage(values[4], context));
        final List<String> listOfOneToManyNonDirectlyRelatedRecordUuids = Arrays.asList(
                Type.LIST_OF_STRING.castStorage(values[5], context));
        // Collects the ids the caller later uses to fetch responses, either the cached primary
        // result or one per related-record request.
        final List<String> retrievalIds = new ArrayList<>();
        List<ChatMessage> chatMessages = new ArrayList<>();
        final AbstractRecordType mainRecordType;
        final List<Map<String, Object>> mainRecordTypeLlmResponse;

        try {
            mainRecordType = recordTypeGetter.getByUuid_readOnly(recordTypeUuid);
            // Looks up the primary's entries by its uuid, e.g. row counts {"uuidA": 10} with
            // recordTypeUuid "uuidA" gives 10 rows.
            final Integer numRowsForPrimary = Type.INTEGER.castStorage(numRows.get(recordTypeUuid), context);
            final String addInstructionsForPrimary = Type.STRING.castStorage(additionalInstruction.get(recordTypeUuid), context);
            final String[] requestedFieldsForPrimary = Type.LIST_OF_STRING.castStorage(requestedFields.get(recordTypeUuid), context);

            // The conversation starts with the single fixed prompt; the record-specific
            // instructions come from the context map built next.
            chatMessages.add(new ChatMessage(ChatParticipant.USER, ChatParticipant.LLM, CONVERSATION_PROMPT));
            Map < String, String > contextmap = RecordSampleDataGenerationUtils.getPrimaryContextMap(
                    mainRecordType, numRowsForPrimary, addInstructionsForPrimary, requestedFieldsForPrimary);
            final Conversation conversation= new GenericConversation(
                    chatMessages,contextmap
            );

            // The audit for this request logs the table name, fields, types and display names as
            // input, and only the `<data>` section of the reply as output.
            CopilotSendRequest request = new CopilotSendRequest.Builder()
                    .conversation(conversation)
                    .copilot(copilotIdPicker.pickSupportedCopilotId(SDG_MAIN_TEMPLATES))
                    .to(ChatParticipant.USER)
                    .audit(AUDIT_CONFIG.builder()
                            .inputFormatter(GenerateClaudeResponseFunction::extractTableDetails)
                            .outputFormatter(GenerateClaudeResponseFunction::extractDataTag)
                            .build())
                    .build();

            Consumer<Exception> exceptionLogger = e -> LOG.error("Error during SDG Copilot request", e);

            // Queues the same request asynchronously under the effective user; the returned id is
            // not kept on this path.
            queryLmAsync.queryAsyncCopilotCompletionRequest(
                    context.getEffectiveUsername(),
                    ASYNC_REQUEST_TIMEOUT_MINS,
                    request,
                    handler,
                    exceptionLogger);

            // Synchronous send: the primary rows are needed immediately, because each one seeds a
            // related-record prompt later.
            final CopilotSendResult responseMessage =
                    handler.sendCopilotCompletionRequest(request);
            final ChatMessage fullResponse = responseMessage.getChatMessage();

            String recordOutput = fullResponse.getText();

            //Parse contents from Claude.
            mainRecordTypeLlmResponse = RecordSampleDataGenerationUtils.
                    parseOutputCSV(recordOutput, numRowsForPrimary);

            // With no related records requested, the parsed primary rows are the whole result.
            if (requestedRelatedRecords.isEmpty()) {

                final UUID primaryUUID = UUID.randomUUID();
                final LanguageModelResponse lmResponse =
                        new LanguageModelResponse(gson.toJson(mainRecordTypeLlmResponse));

                // Stored as a completed future, so the caller gets a one-element id list and
                // retrieves the rows like any asynchronous response.
                lmAsyncResponseCache.put(primaryUUID, CompletableFuture.completedFuture(lmResponse));
                retrievalIds.add(primaryUUID.toString());
                return Type.LIST_OF_STRING.valueOf(retrievalIds.toArray(new String[0]));
            }
        } catch (Throwable t) {
            // Any failure while loading the record type, sending or parsing is logged at warn
            // level and yields a null value rather than an error.
            LOG.warn(t);
            return Value.getNull();
        }
        // RELATED RECORD - We only get here if there are some related records to generate sample data for

        for (Map<String, Object> row : mainRecordTypeLlmResponse) {
            try {
                // A fresh message list per row keeps each row's conversation independent of
                // earlier ones.
                chatMessages = new ArrayList<>();
                chatMessages.add(new ChatMessage(ChatParticipant.USER, ChatParticipant.LLM, CONVERSATION_PROMPT));
                // The full argument maps and both uuid lists are passed along with the row as
                // JSON, not just the primary's entries.
                Map<String, String> contextMapRow = RecordSampleDataGenerationUtils.generatePromptForSpecificRow(
                        new PromptContextBuilder()
                                .setPrimaryRecord(mainRecordType)
                                .setRowDataInJson(gson.toJson(row))
                                .setNumRows(numRows)
                                .setAdditionalInstructions(additionalInstruction)
                                .setRequestedFields(requestedFields)
                                .setContext(context)
                                .setRelatedRecordUuids(requestedRelatedRecords)
                                .setListOfOneToManyNonDirectlyRelatedRecordUuids(listOfOneToManyNonDirectlyRelatedRecordUuids)
                                .setRecordTypeGetter(recordTypeGetter)
                                .build());

                final Conversation conversation = new GenericConversation(
                        chatMessages, contextMapRow);

                // Audit here formats only the input, from the primary and related record details;
                // the output is logged without the `<data>` trimming.
                final CopilotSendRequest sdgRequest = new CopilotSendRequest.Builder()
                        .conversation(conversation)
                        //use a different prompt
                        .copilot(copilotIdPicker.pickSupportedCopilotId(SDG_ROW_TEMPLATES))
                        .to(ChatParticipant.USER)
                        .audit(AUDIT_CONFIG.builder()
                                .inputFormatter(GenerateClaudeResponseFunction::extractTablesInformation)
                                .build())
                        .build();

                final Consumer<Exception> exceptionLogger = e -> LOG.error("Error during SDG Copilot request", e);
                // Add the LM asynchronous response to the retrievalIds list for subsequent fetch operations

                final UUID llmResponseRetrievalId = queryLmAsync.queryAsyncCopilotCompletionRequest(
                        context.getEffectiveUsername(),
                        ASYNC_REQUEST_TIMEOUT_MINS,
                        sdgRequest,
                        handler,
                        exceptionLogger);

                // An id is added only when its string form is non-empty; otherwise the row is
                // skipped.
                if (StringUtil.isNullOrEmpty(llmResponseRetrievalId.toString())) {
                    LOG.debug("RecordSampleDataGeneration: llmResponseRetrievalId is null or empty, " +
                            "skipping addition to retrievalIds.");
                    continue;
                }
                // One entry per queued row; the caller polls the cache with these ids.
                retrievalIds.add(llmResponseRetrievalId.toString());

            } catch (Exception e) {
                // A failure on one row is logged at debug level and the loop moves on, so the
                // result can hold fewer ids than there were rows.
                LOG.debug("RecordSampleDataGeneration: an error occurred writing related record: " + e.getMessage());
            }
        }
        // If parsing produced no rows, this returns an empty list.
        return Type.LIST_OF_STRING.valueOf(retrievalIds.toArray(new String[0]));
    }

    /**
     * Audit input formatter for the primary request: fills a fixed template from four context
     * keys; a missing key prints as "null". Returns null when the conversation or its context is
     * absent.
     */
    private static String extractTableDetails(Conversation conv) {
        if (conv == null || conv.getContext() == null) {
            return null;
        }

        return "Name: %s\nFields: %s\nEach field has these data types: %s\nEach field has these display names: %s\n".formatted(
                conv.getContext().get("name"),
                conv.getContext().get("fields"),
                conv.getContext().get("datatypes"),
                conv.getContext().get("displayNames"));
    }

    // Returns the text between the first <data> and the last </data>, or the whole message if either tag is missing.
    private static String extractDataTag(ChatMessage message) {
        if (message == null) {
            return null;
        }

        String messageText = message.getText();
        // Example: "x<data>a,b</data>y" yields "a,b"; using `lastIndexOf` for the close tag keeps
        // everything up to the final `</data>`.
        int dataStartTagIndex = messageText.indexOf(DATA_START_TAG);
        int dataCloseTagLastIndex = messageText.lastIndexOf(DATA_CLOSE_TAG);
        if (dataStartTagIndex != -1 && dataCloseTagLastIndex != -1) {
            return messageText.substring(dataStartTagIndex + DATA_START_TAG.length(), dataCloseTagLastIndex);
        } else {
            return messageText;
        }
    }

    /**
     * Audit input formatter for the per-row requests: concatenates the primary and related record
     * details from the context, with a missing key printing as "null".
     */
    private static String extractTablesInformation(Conversation conv) {
        if (conv == null || conv.getContext() == null) {
            return null;
        }

        return conv.getContext().get("primaryRecDetails") + conv.getContext().get("relatedRecDetails");
    }
}
