package com.google.android.gms.b;

/**
 * The base of a task result (see CompletableTask, which completes it once).
 */
public abstract class Task<TResult> {
}
