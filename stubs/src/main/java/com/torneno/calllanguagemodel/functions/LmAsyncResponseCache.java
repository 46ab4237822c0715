// Stand-in for the hosting platform's cache of asynchronous language model responses.
package com.torneno.calllanguagemodel.functions;

import com.torneno.calllanguagemodel.models.LanguageModelResponse;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps pending and finished language model responses by retrieval id. Safe to use from several
 * threads.
 */
public class LmAsyncResponseCache {

    private final Map<UUID, CompletableFuture<LanguageModelResponse>> responses = new ConcurrentHashMap<>();

    public void put(UUID id, CompletableFuture<LanguageModelResponse> response) {
        responses.put(id, response);
    }

    /**
     * PENDING while the response is not done, ERROR with the failure's message when it failed or
     * the id is unknown, otherwise COMPLETE with the answered text.
     */
    public LmAsyncResponse get(UUID id) {
        CompletableFuture<LanguageModelResponse> response = responses.get(id);
        if (response == null) {
            return new LmAsyncResponse(LmAsyncResponse.Status.ERROR, null,
                    "No language model response is known for id " + id);
        }
        if (!response.isDone()) {
            return new LmAsyncResponse(LmAsyncResponse.Status.PENDING, null, null);
        }
        try {
            return new LmAsyncResponse(LmAsyncResponse.Status.COMPLETE, response.join().getText(), null);
        } catch (CompletionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return new LmAsyncResponse(LmAsyncResponse.Status.ERROR, null, String.valueOf(cause));
        }
    }

    public static class LmAsyncResponse {

        public enum Status {
            PENDING,
            COMPLETE,
            ERROR
        }

        private final Status status;
        private final String lmOutput;
        private final String errorMessage;

        private LmAsyncResponse(Status status, String lmOutput, String errorMessage) {
            this.status = status;
            this.lmOutput = lmOutput;
            this.errorMessage = errorMessage;
        }

        public Status getStatus() {
            return status;
        }

        /** The answered text when COMPLETE, otherwise null. */
        public String getLmOutput() {
            return lmOutput;
        }

        /** Why the response failed when ERROR, otherwise null. */
        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
