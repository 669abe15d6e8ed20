/*
 * One callback object for every service callback type, so a test passes a single Got whatever the
 * call delivers. Each onSuccess completes one future, and onError completes it exceptionally with
 * the error text. value and error block for up to ten seconds and turn the wrong outcome into an
 * AssertionError that shows what arrived.
 */
package com.tv.rophimm.api;

import com.tv.rophimm.model.AuthTvStatusResponse;
import com.tv.rophimm.model.Playlist;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** Any of the services' callbacks: waits for its answer (value) or its error text (error). */
final class Got<T> implements MovieApiService.ApiCallback<T>, AuthApiService.StatusCallback,
        AuthApiService.PlaylistCallback {
    /**
     * Object, because the three onSuccess variants deliver different types that value casts back;
     * only the first completion counts.
     */
    private final CompletableFuture<Object> answer = new CompletableFuture<>();

    @Override public void onSuccess(T result) { answer.complete(result); }
    @Override public void onSuccess(AuthTvStatusResponse r) { answer.complete(r); }
    @Override public void onSuccess(List<Playlist> r) { answer.complete(r); }
    @Override public void onError(String error) { answer.completeExceptionally(new IllegalStateException(error)); }

    @SuppressWarnings("unchecked")
    <R> R value() throws Exception {
        try {
            // A timeout throws TimeoutException, not AssertionError.
            return (R) answer.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new AssertionError("onError: " + e.getCause().getMessage());
        }
    }

    String error() throws Exception {
        try {
            // Reached only on success, so a success fails the test with its result shown.
            throw new AssertionError("onSuccess: " + answer.get(10, TimeUnit.SECONDS));
        } catch (ExecutionException e) {
            return e.getCause().getMessage();
        }
    }
}
