package com.garbevex.talnodor.bsi_na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevex.talnodor.stubs.pt_lock;
import com.talnodor.pt_kevlok.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class UserDeviceTest extends AppTestBase {

    /** Taps the paired lock in list, which opens its lock screen. */
    user_device lock_screen() {
        // Index 0 is the only lock that paired_lock set up.
        tap_lock(0);
        return next(screen, user_device.class);
    }

    static String text(user_device d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static int image(user_device d, int id) {
        // Gives the resource id that the drawable was made from, so tests can compare it with
        // R.drawable values.
        return shadowOf(((ImageView) d.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shows_the_lock_and_reads_its_status() {
        prefs("Name").edit().putString(MAC, "Front door").apply();
        pt_lock lock = paired_lock(key(-60, 3600, "1", 5, 65));
        // Counting frames before the screen opens makes get(asks) the first frame the screen
        // itself writes.
        int asks = lock.frames.size();
        user_device d = lock_screen();
        assertEquals("Front door", text(d, R.id.txt_devicename));
        assertEquals("Admin　　", text(d, R.id.txt_user));
        assertEquals(R.drawable.png_admin, image(d, R.id.imageView_user));
        // The weekday mask 65 sets bits 0 and 6, which the screen shows as Sun and Sat, each
        // followed by a space.
        assertEquals("Sun Sat ", text(d, R.id.txt_date));
        assertEquals("Security Code: 11", text(d, R.id.txt_ser));
        // This is the status query, command 04: it carries ID and password 0000, has CRC 41+05+04
        // = 4A, and ends with 7D.
        assertEquals("410500000000044A7D", lock.frames.get(asks));
    }

    @Test
    public void open_sends_the_frame_and_the_lock_uses_up_an_opening() {
        pt_lock lock = paired_lock(key(-60, 3600, "0", 5, 127));
        user_device d = lock_screen();
        // The reply will carry 03 09, which the app stores as 3.9 V.
        lock.power = "0309";
        d.findViewById(R.id.imageView1).performClick();
        assertEquals(R.drawable.png_unlock, image(d, R.id.imageView1));
        idle();
        // The open frame, command 01, carries 1234/5678; 41+05+12+34+56+78+01 = 0x15B, so its CRC
        // is 5B.
        assertEquals("410512345678015B7D", lock.frames.get(lock.frames.size() - 1));
        assertTrue(lock.open);
        assertEquals("4", prefs("OpenCount").getString(MAC, ""));
        assertEquals("3.9", prefs("Power").getString(MAC, ""));
        // The unlocked icon lasts until 5 seconds have passed, and then it turns back to the
        // locked one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.drawable.png_lock, image(d, R.id.imageView1));
    }

    @Test
    public void an_open_the_lock_refuses_updates_the_power_only() {
        pt_lock lock = paired_lock(key(-60, 3600, "0", 5, 127));
        user_device d = lock_screen();
        // With the password changed, the frame's 5678 no longer matches, so the lock answers
        // 620311 with its power and stays shut.
        lock.pwd = "0000";
        lock.power = "0309";
        d.findViewById(R.id.imageView1).performClick();
        idle();
        assertFalse(lock.open);
        assertEquals("3.9", prefs("Power").getString(MAC, ""));
        assertEquals("5", prefs("OpenCount").getString(MAC, ""));
    }

    /** An expired key, a used-up count and a weekday not allowed send nothing. */
    @Test
    public void open_is_refused_by_the_key_rules() {
        pt_lock lock = paired_lock(key(-7200, -3600, "0", 5, 127));
        prefs("User").edit().putString("device_address", MAC).apply();
        // The three keys are expired dates, zero openings left, and a weekday mask with today's
        // bit removed.
        String[] keys = {key(-7200, -3600, "0", 5, 127), key(-60, 3600, "0", 0, 127),
                key(-60, 3600, "0", 5, 127 - today_bit())};
        String[] toasts = {"Your key is expired", "Your key is expired", "You don’t have access authority today"};
        for (int i = 0; i < keys.length; i++) {
            prefs("Pwd").edit().putString(MAC, keys[i]).apply();
            // Clearing OpenCount makes each round take its count from the key, not from an earlier
            // round.
            prefs("OpenCount").edit().clear().apply();
            user_device d = Robolectric.buildActivity(user_device.class).setup().get();
            idle();
            d.findViewById(R.id.imageView1).performClick();
            idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.png_lock, image(d, R.id.imageView1));
        }
        // Across all three rounds, no open command with this ID and password ever reached the
        // lock.
        assertFalse(lock.frames.stream().anyMatch(f -> f.startsWith("41051234567801")));
    }

    @Test
    public void rename_keeps_a_new_name_and_ignores_an_empty_one() {
        paired_lock(key(-60, 3600, "2", 99, 127));
        user_device d = lock_screen();
        d.findViewById(R.id.imgbtn_edit).performClick();
        answer("Back door");
        assertEquals("Back door", text(d, R.id.txt_devicename));
        d.findViewById(R.id.imgbtn_edit).performClick();
        // An empty answer has to leave the name saved before it in place.
        answer("");
        assertEquals("Back door", prefs("Name").getString(MAC, ""));
    }

    @Test
    public void security_code_is_kept_shown_and_the_status_reloaded() {
        pt_lock lock = paired_lock(key(-60, 3600, "2", 99, 127));
        prefs("User").edit().putString("security", "Y").apply();
        user_device d = lock_screen();
        d.findViewById(R.id.txt_ser).performClick();
        answer("987");
        assertEquals("987", prefs("SerPwd").getString(MAC, ""));
        assertEquals("Security Code: 987", text(d, R.id.txt_ser));
        // After a new code is saved, the screen writes a 4106 frame with command 0C, and the lock
        // keeps its status byte 03.
        assertEquals("03", lock.status);
        d.findViewById(R.id.txt_ser).performClick();
        answer("");
        assertEquals("987", prefs("SerPwd").getString(MAC, ""));
    }

    @Test
    public void delete_empties_the_locks_records_after_confirmation() {
        paired_lock(key(-60, 3600, "2", 99, 127));
        prefs("OpenCount").edit().putString(MAC, "99").apply();
        String[] files = {MAC + "appkey", MAC + "PMkey", MAC + "Oncekey"};
        for (String file : files) {
            prefs(file).edit().putString("01", "x").apply();
        }
        user_device d = lock_screen();
        d.findViewById(R.id.imgbtn_del).performClick();
        assertEquals("Deleted?", shadowOf(dialog()).getMessage());
        // Declining must leave the key and the per-lock files untouched.
        confirm(false);
        assertTrue(prefs("Pwd").contains(MAC));
        assertEquals("x", prefs(files[2]).getString("01", ""));

        d.findViewById(R.id.imgbtn_del).performClick();
        confirm(true);
        // Confirming removes this lock's entry from the shared files, empties its three own files
        // and closes the screen.
        for (String file : new String[]{"Pwd", "SerPwd", "OpenCount"}) {
            assertFalse(file, prefs(file).contains(MAC));
        }
        for (String file : files) {
            assertTrue(file, prefs(file).getAll().isEmpty());
        }
        assertTrue(d.isFinishing());
    }

    @Test
    public void send_key_is_for_admins_and_pairers_only() {
        paired_lock(key(-60, 3600, "0", 5, 127));
        // A key with role "0" shows a toast and starts no activity.
        user_device guest = lock_screen();
        guest.findViewById(R.id.imgbtn_send).performClick();
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(guest).getNextStartedActivity());

        String[] roles = {"1", "2"};
        int[] pages = {1, 3};
        for (int i = 0; i < roles.length; i++) {
            prefs("Pwd").edit().putString(MAC, key(-60, 3600, roles[i], 5, 127)).apply();
            user_device d = Robolectric.buildActivity(user_device.class).setup().get();
            d.findViewById(R.id.imgbtn_send).performClick();
            keyring k = next(d, keyring.class);
            // Roles "1" and "2" both open keyring, with 1 and 3 pager pages respectively.
            assertEquals(pages[i], ((ViewPager) k.findViewById(R.id.pager)).getAdapter().getCount());
        }
    }
}
