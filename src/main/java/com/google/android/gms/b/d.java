package com.google.android.gms.b;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The listeners waiting on one task; each is called once, when the task completes.
 */
final class d<TResult> {
    interface a<TResult> {
        void a(a_2<TResult> task);
    }

    private final Queue<a<TResult>> a = new ArrayDeque<>();

    public void a(a<TResult> listener) {
        synchronized (this.a) {
            this.a.add(listener);
        }
    }

    public void a(a_2<TResult> task) {
        while (true) {
            a<TResult> listener;
            synchronized (this.a) {
                listener = this.a.poll();
            }
            if (listener == null) {
                return;
            }
            listener.a(task);
        }
    }
}
