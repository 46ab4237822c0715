// Stand-in for the hosting platform's asynchronous language model query.
package com.torneno.calllanguagemodel.functions;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.consumer.bridge.CopilotSendRequest;
import com.torneno.calllanguagemodel.models.LanguageModelResponse;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * Sends copilot requests on its own daemon threads and keeps each pending answer in the cache
 * under a new retrieval id.
 */
public class QueryLmAsync {

    private static final Logger LOG = Logger.getLogger(QueryLmAsync.class);
    private static final AtomicInteger THREAD_NUMBERS = new AtomicInteger();

    private final LmAsyncResponseCache cache;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "lm-async-" + THREAD_NUMBERS.incrementAndGet());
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
        // The cached future is completed from the request's outcome, so a time-out is cached with
        // the same descriptive exception that onError gets.
        CompletableFuture<LanguageModelResponse> response = new CompletableFuture<>();
        cache.put(id, response);
        CompletableFuture
                .supplyAsync(() -> bridge.sendCopilotCompletionRequest(request), executor)
                .orTimeout(timeoutMinutes, TimeUnit.MINUTES)
                .thenApply(result -> new LanguageModelResponse(result.getChatMessage().getText()))
                .whenComplete((answer, failure) -> {
                    if (failure == null) {
                        response.complete(answer);
                        return;
                    }
                    Exception exception = toException(failure, timeoutMinutes);
                    response.completeExceptionally(exception);
                    if (onError != null) {
                        onError.accept(exception);
                    }
                });
        return id;
    }

    private static Exception toException(Throwable failure, int timeoutMinutes) {
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof TimeoutException && cause.getMessage() == null) {
            TimeoutException timeout = new TimeoutException(
                    "The language model did not answer within " + timeoutMinutes + " minutes");
            timeout.initCause(cause);
            return timeout;
        }
        if (cause instanceof Exception) {
            return (Exception) cause;
        }
        return new Exception(cause);
    }
}
