package com.brivofen.android.ottplayer.backend.service;

import net.jodah.failsafe.AsyncExecution;

/**
 * Wrapper class over {@link net.jodah.failsafe.AsyncExecution}.
 *
 * @param <T> the type of the desired success response we should return
 */
public abstract class FailsafeWrapperCallback<T> implements ARestService.WrapperCallback<T> {
    private AsyncExecution asyncExecution;
    /**
     * Private so that every instance is created with an AsyncExecution.
     */
    private FailsafeWrapperCallback() { }

    public FailsafeWrapperCallback(AsyncExecution asyncExecution) {
        this.asyncExecution = asyncExecution;
    }

    /**
     * Calls {@link AsyncExecution#complete()}.
     */
    public void complete() {
        // Ends the Failsafe execution without a result, so no further retries happen.
        asyncExecution.complete();
    }

    /**
     * Calls {@link AsyncExecution#complete(Object)}.
     */
    public boolean complete(T result) {
        return asyncExecution.complete(result);
    }

    /**
     * Calls {@link AsyncExecution#retryOn(Throwable)}.
     */
    public boolean retry(Throwable failure) {
        // Returns whether Failsafe scheduled another attempt for this failure.
        return asyncExecution.retryOn(failure);
    }
}
