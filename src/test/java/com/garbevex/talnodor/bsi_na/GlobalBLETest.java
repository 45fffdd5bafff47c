package com.garbevex.talnodor.bsi_na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbevex.talnodor.stubs.pt_lock;

import org.junit.Test;

public class GlobalBLETest extends AppTestBase {

    /** Sets the key with its count not yet seeded and returns isCanOpen, checked against isCanOpen_status. */
    boolean can_open(String key, int status) {
        prefs("Pwd").edit().putString(MAC, key).apply();
        prefs("OpenCount").edit().clear().apply();
        assertEquals(status, app.isCanOpen_status(MAC));
        return app.isCanOpen(MAC);
    }

    @Test
    public void key_rules_window_weekday_count_and_pairer() {
        assertTrue(can_open(key(-60, 3600, "0", 5, 127), 0));
        assertFalse(can_open(key(60, 3600, "0", 5, 127), 1));
        assertFalse(can_open(key(-7200, -60, "0", 5, 127), 1));
        assertFalse(can_open(key(-60, 3600, "0", 5, 127 - today_bit()), 2));
        assertTrue(can_open(key(-60, 3600, "1", 5, today_bit()), 0));
        assertFalse(can_open(key(-60, 3600, "0", 0, 127), 1));
        // Role 2, the pairer, skips the window, weekday and count.
        assertTrue(can_open(key(-7200, -60, "2", 0, 0), 0));
    }

    @Test
    public void use_once_counts_down_to_zero_but_never_99_or_a_pairer() {
        can_open(key(-60, 3600, "0", 2, 127), 0);
        app.useOnce(MAC);
        app.useOnce(MAC);
        assertEquals("0", prefs("OpenCount").getString(MAC, ""));
        app.useOnce(MAC);
        assertEquals("0", prefs("OpenCount").getString(MAC, ""));

        can_open(key(-60, 3600, "0", 99, 127), 0);
        app.useOnce(MAC);
        assertEquals("99", prefs("OpenCount").getString(MAC, ""));

        can_open(key(-60, 3600, "2", 5, 127), 0);
        app.useOnce(MAC);
        assertEquals("5", prefs("OpenCount").getString(MAC, ""));
    }

    @Test
    public void status_frame_is_4E_when_the_key_cannot_open_now() {
        pt_lock lock = paired_lock(key(-7200, -60, "0", 5, 127));
        assertEquals("4106123456780C4EB57D", lock.frames.get(lock.frames.size() - 1));
        assertEquals("4E", lock.status);
    }
}
