package com.google.android.gms.b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** e completes once: a second completion fails, b() answers false once complete, null exceptions are refused. */
public class GmsTaskTest {
    @Test
    public void completesOnce() {
        e<String> done = new e<>();
        done.a("result");
        assertThrows(IllegalStateException.class, () -> done.a("again"));
        assertThrows(IllegalStateException.class, () -> done.a(new Exception("late")));
        assertFalse(done.b(new Exception("late")));

        e<String> failed = new e<>();
        assertTrue(failed.b(new Exception("first")));
        assertFalse(failed.b(new Exception("second")));
        assertThrows(IllegalStateException.class, () -> failed.a("late"));

        e<String> fresh = new e<>();
        assertThrows(NullPointerException.class, () -> fresh.a((Exception) null));
        assertThrows(NullPointerException.class, () -> fresh.b(null));
        assertTrue(fresh.b(new Exception("still open")));
    }
}
