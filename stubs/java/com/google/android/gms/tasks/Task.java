/*
 * Stand-in for Google Play services' Task, as the remote config stand-in returns it: a task that
 * has already finished, so a listener added to it is told at once. isSuccessful() is its
 * success.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Called synchronously here; Play services posts the callback to the main thread.
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
