/* Stand-in for Google Play services' task: the outcome of a request that has already run. */
package com.google.android.gms.tasks;

public final class Task<T> {
    private final Exception failure;

    public Task(Exception failure) { this.failure = failure; }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) listener.onFailure(failure);
        return this;
    }
}
