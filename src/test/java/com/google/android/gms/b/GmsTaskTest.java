/*
 * Checks that CompletableTask settles only once, whether by result or by exception. After that,
 * setResult and setException throw IllegalStateException and trySetException returns false. A null
 * exception is refused by both setters with NullPointerException and leaves the task open.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** CompletableTask completes once: a second completion fails, trySetException() answers false once complete, null exceptions are refused. */
public class GmsTaskTest {
    @Test
    public void completesOnce() {
        CompletableTask<String> done = new CompletableTask<>();
        done.setResult("result");
        assertThrows(IllegalStateException.class, () -> done.setResult("again"));
        assertThrows(IllegalStateException.class, () -> done.setException(new Exception("late")));
        // trySetException reports that the task is already complete by returning false rather than
        // throwing.
        assertFalse(done.trySetException(new Exception("late")));

        // A task settled through trySetException blocks any later result just as setResult does.
        CompletableTask<String> failed = new CompletableTask<>();
        assertTrue(failed.trySetException(new Exception("first")));
        assertFalse(failed.trySetException(new Exception("second")));
        assertThrows(IllegalStateException.class, () -> failed.setResult("late"));

        CompletableTask<String> fresh = new CompletableTask<>();
        // The refused null calls must not settle the task, so a later trySetException still
        // succeeds.
        assertThrows(NullPointerException.class, () -> fresh.setException(null));
        assertThrows(NullPointerException.class, () -> fresh.trySetException(null));
        assertTrue(fresh.trySetException(new Exception("still open")));
    }
}
