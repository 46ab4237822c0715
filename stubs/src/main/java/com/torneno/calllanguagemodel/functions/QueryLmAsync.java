// Stand-in for the hosting platform's asynchronous language model query.
package com.torneno.calllanguagemodel.functions;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.consumer.bridge.CopilotSendRequest;
import com.torneno.calllanguagemodel.models.LanguageModelResponse;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * Sends copilot requests on its own daemon threads and keeps each pending answer in the cache
 * under a new retrieval id.
 */
public class QueryLmAsync {

    private static final Logger LOG = Logger.getLogger(QueryLmAsync.class);

    private final LmAsyncResponseCache cache;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "lm-async");
        thread.setDaemon(true);
        return thread;
    });

    public QueryLmAsync(LmAsyncResponseCache cache) {
        this.cache = cache;
    }

    /**
     * Starts the request and returns at once with the id its answer is cached under. A failure,
     * or no answer within the time-out, is handed to onError.
     */
    public UUID queryAsyncCopilotCompletionRequest(
            String username,
            int timeoutMinutes,
            CopilotSendRequest request,
            CopilotRequestBridge bridge,
            Consumer<Exception> onError
    ) {
        UUID id = UUID.randomUUID();
        LOG.debug("Sending language model request " + id + " for user " + username);
        CompletableFuture<LanguageModelResponse> response = CompletableFuture
                .supplyAsync(() -> bridge.sendCopilotCompletionRequest(request), executor)
                .orTimeout(timeoutMinutes, TimeUnit.MINUTES)
                .thenApply(result -> new LanguageModelResponse(result.getChatMessage().getText()));
        cache.put(id, response);
        response.whenComplete((answer, failure) -> {
            if (failure != null) {
                Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                        ? failure.getCause() : failure;
                onError.accept(cause instanceof Exception e ? e : new Exception(cause));
            }
        });
        return id;
    }
}
