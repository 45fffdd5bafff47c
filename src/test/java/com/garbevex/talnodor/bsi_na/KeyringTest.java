package com.garbevex.talnodor.bsi_na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevex.talnodor.stubs.pt_lock;
import com.talnodor.pt_kevlok.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

public class KeyringTest extends AppTestBase {
    pt_lock lock;

    /** The lock's key screen, opened from its lock screen by a user of the given role. */
    ActivityController<keyring> keyring_of(String role) {
        lock = paired_lock(key(-60, 3600, role, 99, 127));
        tap_lock(0);
        user_device d = next(screen, user_device.class);
        d.findViewById(R.id.imgbtn_send).performClick();
        ActivityController<keyring> c = Robolectric.buildActivity(keyring.class,
                shadowOf(d).getNextStartedActivity()).setup();
        idle();
        return c;
    }

    /** Shows page i and clicks its add control. */
    static void add(keyring k, int page, int first_row) {
        ((ViewPager) k.findViewById(R.id.pager)).setCurrentItem(page);
        idle();
        ((ViewGroup) k.findViewById(first_row).getParent()).getChildAt(0).performClick();
        idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void fill(keyring_add a, String name, String start, String end, String count, int... days) {
        ((EditText) a.findViewById(R.id.edt_name)).setText(name);
        ((EditText) a.findViewById(R.id.edt_start)).setText(start);
        ((EditText) a.findViewById(R.id.edt_end)).setText(end);
        ((EditText) a.findViewById(R.id.edt_count)).setText(count);
        for (int day : days) {
            ((CheckBox) a.findViewById(day)).setChecked(true);
        }
        a.findViewById(R.id.btn_save).performClick();
        idle();
    }

    @Test
    public void app_keys_are_made_shown_once_shared_and_deleted() throws Exception {
        ActivityController<keyring> c = keyring_of("1");
        keyring k = c.get();
        add(k, 0, R.id.c01_tr00);
        keyring_add a = next(k, keyring_add.class);
        fill(a, "Anna", "2026-01-01 08:00:00", "2030-01-01 08:00:00", "5", R.id.chk_day1, R.id.chk_day3);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String code = "5678" + sdf.parse("2026-01-01 08:00:00").getTime() / 1000
                + sdf.parse("2030-01-01 08:00:00").getTime() / 1000 + "005010" + "1234";
        assertEquals(code + "ⒸAnna", prefs(MAC + "appkey").getString("0", ""));
        show_pwd shown = next(a, show_pwd.class);
        assertEquals(code, text(shown.getWindow().getDecorView(), R.id.txt_pwd));
        assertTrue(a.isFinishing());

        c.pause().resume();
        idle();
        View row = k.findViewById(R.id.c01_tr00);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("Anna", text(row, R.id.tr00_keyname));
        assertEquals("Mon Wed", text(row, R.id.tr00_Date).trim());
        assertEquals("2026-01-01 08:00:00", text(row, R.id.tr00_sDT));
        assertEquals("2030-01-01 08:00:00", text(row, R.id.tr00_eDT));
        assertEquals(R.drawable.png_guest, shadowOf(((ImageView) row.findViewById(R.id.tr00_imguser))
                .getDrawable()).getCreatedFromResId());

        row.performClick();
        Intent share = shadowOf(k).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(code, share.getStringExtra(Intent.EXTRA_TEXT));

        prefs(MAC + "appkey").edit().putString("1", code + "ⒸBob").apply();
        row.performLongClick();
        confirm(true);
        assertEquals(code + "ⒸBob", prefs(MAC + "appkey").getString("0", ""));
        assertFalse(prefs(MAC + "appkey").contains("1"));
        assertEquals("Bob", text(row, R.id.tr00_keyname));
        assertEquals(View.GONE, k.findViewById(R.id.c01_tr01).getVisibility());
    }

    /** A wrong form shows its message and keeps nothing; so does a full key file. */
    @Test
    public void keyring_add_keeps_nothing_for_a_wrong_form() {
        prefs("User").edit().putString("device_address", MAC).apply();
        prefs("Pwd").edit().putString(MAC, key(-60, 3600, "2", 99, 127)).apply();
        String ok = "2026-01-01 08:00:00";
        String[][] forms = {{"", ok, ok, "5"}, {"Sixteen letters!", ok, ok, "5"},
                {"Anna", "2026-02-30 25:61:00", ok, "5"}, {"Anna", ok, "2025-01-01 08:00:00", "5"},
                {"Anna", ok, ok, "0"}, {"Anna", ok, ok, "100"}};
        String[] messages = {"Name must be 1-15 characters", "Name must be 1-15 characters", "Wrong date",
                "End is before start", "Openings must be 1-99", "Openings must be 1-99"};
        for (int i = 0; i < forms.length; i++) {
            keyring_add a = Robolectric.buildActivity(keyring_add.class).setup().get();
            fill(a, forms[i][0], forms[i][1], forms[i][2], forms[i][3], R.id.chk_day0);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
        keyring_add a = Robolectric.buildActivity(keyring_add.class).setup().get();
        fill(a, "Anna", ok, ok, "99");
        assertEquals("Choose a weekday", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs(MAC + "appkey").getAll().isEmpty());

        for (int i = 0; i < 10; i++) {
            prefs(MAC + "appkey").edit().putString(Integer.toString(i), "kept").apply();
        }
        a = Robolectric.buildActivity(keyring_add.class).setup().get();
        fill(a, "Anna", ok, ok, "99", R.id.chk_day0);
        assertEquals("No free key", ShadowToast.getTextOfLatestToast());
        assertEquals("kept", prefs(MAC + "appkey").getString("0", ""));
    }

    /** Adds 1234, names it and deletes it on the given page; the lock must take each frame. */
    void pin_codes(int page, String file, String add, String del, int first_row, int code_id, int name_id) {
        keyring k = keyring_of("2").get();
        add(k, page, first_row);
        answer("1234");
        assertEquals("01020304FFFF", lock.pins.get(add + "01"));
        assertEquals("1234Ⓒ", prefs(MAC + file).getString("01", ""));
        View row = k.findViewById(first_row);
        assertEquals("  1234  ", text(row, code_id));

        row.performClick();
        answer("Front");
        assertEquals("1234ⒸFront", prefs(MAC + file).getString("01", ""));
        assertEquals("Front", text(row, name_id));

        row.performLongClick();
        confirm(true);
        assertTrue(lock.frames.get(lock.frames.size() - 1).startsWith("410612345678" + del + "01"));
        assertTrue(lock.pins.isEmpty());
        assertFalse(prefs(MAC + file).contains("01"));
        assertEquals(View.GONE, row.getVisibility());

        lock.go_out_of_range();
        add(k, page, first_row);
        answer("5678");
        assertTrue(prefs(MAC + file).getAll().isEmpty());
    }

    @Test
    public void permanent_pin_codes_are_added_named_and_deleted_at_the_lock() {
        pin_codes(1, "PMkey", "06", "0A", R.id.c02_tr00, R.id.tr00_c02, R.id.tr00_c02_name);
    }

    @Test
    public void one_time_pin_codes_are_added_named_and_deleted_at_the_lock() {
        pin_codes(2, "Oncekey", "07", "0E", R.id.c03_tr00, R.id.tr00_c03, R.id.tr00_c03_name);
    }

    @Test
    public void show_pwd_shows_the_password_once() {
        prefs("User").edit().putString("onepwd", "1234").apply();
        show_pwd s = Robolectric.buildActivity(show_pwd.class).setup().get();
        assertEquals("1234", text(s.getWindow().getDecorView(), R.id.txt_pwd));
        assertFalse(prefs("User").contains("onepwd"));
        s = Robolectric.buildActivity(show_pwd.class).setup().get();
        assertEquals("Error", text(s.getWindow().getDecorView(), R.id.txt_pwd));
        ((ViewGroup) s.findViewById(R.id.linearLayout)).getChildAt(1).performClick();
        assertTrue(s.isFinishing());
    }
}
