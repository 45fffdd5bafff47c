package com.garbevex.talnodor.bsi_na;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.garbevex.talnodor.stubs.pt_lock;
import com.garbevex.talnodor.stubs.run_list;
import com.talnodor.pt_kevlok.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/**
 * Starts the app from list, as a user who granted the permissions and has location and Bluetooth
 * on, and plays stand-in locks against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String MAC = "C0:FF:EE:00:00:01";
    GlobalBLE app;
    list screen;

    @Before
    public void grant() {
        app = (GlobalBLE) RuntimeEnvironment.getApplication();
        run_list.grant_and_turn_on(app);
    }

    list start_list() {
        screen = Robolectric.buildActivity(list.class).setup().get();
        idle();
        return screen;
    }

    /** A lock that is paired with id 1234 and pwd 5678, in range of a running list. */
    pt_lock paired_lock(String key) {
        prefs("Pwd").edit().putString(MAC, key).apply();
        prefs("SerPwd").edit().putString(MAC, "11").apply();
        pt_lock lock = new pt_lock(MAC, "0508");
        lock.id = "1234";
        lock.pwd = "5678";
        if (screen == null) {
            start_list();
        }
        lock.come_in_range(app);
        return lock;
    }

    /** A key for pwd 5678 and id 1234; the window runs from start to end seconds from now. */
    static String key(long start, long end, String role, int count, int mask) {
        long now = System.currentTimeMillis() / 1000L;
        return "5678" + String.format("%010d%010d", now + start, now + end) + role
                + String.format("%02d%03d", count, mask) + "1234";
    }

    static int today_bit() {
        return 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Activity.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and shows the activity that from started last, which must be of class cls. */
    <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return next;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types text into the latest dialog's own view and presses its positive button. */
    static void answer(String text) {
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void confirm(boolean ok) {
        dialog().getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The lock grid as "name=icon" entries, row by row. */
    String grid() {
        return String.join(" ", run_list.grid(screen));
    }

    /** Taps the grid icon of the lock at index i. */
    void tap_lock(int i) {
        TableLayout table = screen.findViewById(R.id.table);
        View icon = ((TableRow) table.getChildAt(i / 3 * 2)).getChildAt(i % 3);
        icon.performClick();
        idle();
    }
}
