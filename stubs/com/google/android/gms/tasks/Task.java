// Stand-in for Google Play services' tasks (com.google.android.gms.tasks, served only as an .aar): a task that the
// stand-ins end at once, with a result or an exception; its listeners are called when added.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isComplete() { return true; }
    public boolean isSuccessful() { return exception == null; }
    public T getResult() {
        if (exception != null) {
            // The SDK throws RuntimeExecutionException here, not IllegalStateException.
            throw new IllegalStateException("The task failed", exception);
        }
        return result;
    }
    public Exception getException() { return exception; }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }
}
