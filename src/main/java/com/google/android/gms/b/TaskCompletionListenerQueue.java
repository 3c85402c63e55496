/*
 * Queues the listeners of one task and calls each of them once when flush runs, taking them off in
 * the order they were added.
 */
package com.google.android.gms.b;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The listeners waiting on one task; each is called once, when the task completes.
 */
final class TaskCompletionListenerQueue<TResult> {
    interface Listener<TResult> {
        void onComplete(Task<TResult> task);
    }

    private final Queue<Listener<TResult>> queue = new ArrayDeque<>();

    public void add(Listener<TResult> listener) {
        synchronized (this.queue) {
            this.queue.add(listener);
        }
    }

    /**
     * Each listener is removed under the lock and then called outside it, so a listener added
     * during a flush also runs, and two concurrent flushes share the queue without calling one
     * listener twice.
     */
    public void flush(Task<TResult> task) {
        while (true) {
            Listener<TResult> listener;
            synchronized (this.queue) {
                listener = this.queue.poll();
            }
            if (listener == null) {
                return;
            }
            listener.onComplete(task);
        }
    }
}
