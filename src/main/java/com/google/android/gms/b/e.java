package com.google.android.gms.b;

/**
 * A task result that can be completed once, either with a value or with an exception.
 */
final class e<TResult> extends a_2<TResult> {
    private final Object a = new Object();
    private final d<TResult> b = new d<>();
    private boolean c_3;
    private TResult d;
    private Exception e;

    private void a() {
        com.google.android.gms.common.internal.c.a(!this.c_3, "Task is already complete");
    }

    public void a(Exception exception) {
        com.google.android.gms.common.internal.c.a(exception, "Exception must not be null");
        // The completed flag, result and exception change together under the lock; listeners are
        // notified outside it.
        synchronized (this.a) {
            a();
            this.c_3 = true;
            this.e = exception;
        }
        this.b.a(this);
    }

    public void a(TResult result) {
        synchronized (this.a) {
            a();
            this.c_3 = true;
            this.d = result;
        }
        this.b.a(this);
    }

    /**
     * Unlike the other completers, this returns false instead of failing when the task is already
     * complete.
     */
    public boolean b(Exception exception) {
        com.google.android.gms.common.internal.c.a(exception, "Exception must not be null");
        synchronized (this.a) {
            if (this.c_3) {
                return false;
            }
            this.c_3 = true;
            this.e = exception;
        }
        this.b.a(this);
        return true;
    }
}
