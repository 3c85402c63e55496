package com.google.android.gms.b;

/**
 * The base of a task result (see e, which completes it once).
 */
public abstract class a_2<TResult> {
}
