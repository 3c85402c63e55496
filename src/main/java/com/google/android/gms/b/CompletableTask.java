/*
 * Holds one outcome for a Task, either a result or an exception, guarded by a private lock. The
 * first completion wins: later setResult or setException calls throw IllegalStateException, while
 * trySetException returns false. After each successful completion the waiting listeners are
 * flushed.
 */
package com.google.android.gms.b;

final class CompletableTask<TResult> extends Task<TResult> {
    private final Object lock = new Object();
    private final TaskCompletionListenerQueue<TResult> listeners = new TaskCompletionListenerQueue<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /**
     * Callers hold the lock, so the check and the write of complete happen together.
     */
    private void checkNotComplete() {
        com.google.android.gms.common.internal.Preconditions.checkState(!this.complete, "Task is already complete");
    }

    public void setException(Exception exception) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.exception = exception;
        }
        // Flushed after the lock is released, so listeners run without it held.
        this.listeners.flush(this);
    }

    public void setResult(TResult result) {
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            // A null result is accepted and still counts as completion.
            this.result = result;
        }
        this.listeners.flush(this);
    }

    /**
     * Like setException, but an already completed task makes it return false instead of throwing.
     */
    public boolean trySetException(Exception exception) {
        com.google.android.gms.common.internal.Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.flush(this);
        return true;
    }
}
