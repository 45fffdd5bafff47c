package com.garbevex.talnodor.bsi_na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garbevex.talnodor.stubs.pt_lock;
import com.talnodor.pt_kevlok.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

public class ListTest extends AppTestBase {
    static final String ASK = "410500000000044A7D";

    Menu menu() {
        return ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
    }

    void refresh() throws Exception {
        SwipeRefreshLayout layout = screen.findViewById(R.id.refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle();
    }

    @Test
    public void scans_connects_asks_and_shows_locks_three_a_row_by_power() {
        start_list();
        prefs("Pwd").edit().putString("C0:FF:EE:00:00:09", key(-60, 60, "2", 99, 127)).apply();
        prefs("Name").edit().putString("C0:FF:EE:00:00:09", "Back door").apply();
        pt_lock ok = new pt_lock("C0:FF:EE:00:00:01", "0508");
        pt_lock bad = new pt_lock("C0:FF:EE:00:00:02", "0309");
        pt_lock dead = new pt_lock("C0:FF:EE:00:00:03", "070F");
        ok.come_in_range(app);
        bad.come_in_range(app);
        dead.come_in_range(app);

        assertEquals(Collections.singletonList(ASK), ok.frames);
        assertNotNull(app.getMACtoGATT(bad.address));
        String grid = grid();
        assertTrue(grid, grid.startsWith("Back door=png_lockmatch"));
        assertTrue(grid, grid.contains("KevLok=png_lockok") && grid.contains("KevLok=png_lockbad"));
        assertEquals("7.0", prefs("Power").getString(dead.address, ""));
        // Four locks take two rows of icons and two of names.
        assertEquals(4, ((TableLayout) screen.findViewById(R.id.table)).getChildCount());
    }

    @Test
    public void refresh_asks_again_and_a_lock_without_key_leaves_when_it_disconnects() throws Exception {
        pt_lock paired = paired_lock(key(-60, 60, "2", 99, 127));
        pt_lock other = new pt_lock("C0:FF:EE:00:00:02", "0508");
        other.id = "4321";
        other.pwd = "8765";
        prefs("Pwd").edit().putString(other.address, "8765" + key(-60, 60, "2", 99, 127).substring(4, 30) + "4321").apply();
        other.come_in_range(app);
        pt_lock lock = new pt_lock("C0:FF:EE:00:00:03", "0508");
        lock.come_in_range(app);
        lock.power = "0309";
        paired.frames.clear();
        other.frames.clear();
        refresh();
        assertEquals(2, Collections.frequency(lock.frames, ASK));
        // Both keyed locks answer the ask together; each gets one status frame of its own.
        for (pt_lock keyed : new pt_lock[]{paired, other}) {
            assertEquals(1, keyed.frames.stream().filter(f -> f.startsWith("4106" + keyed.id + keyed.pwd + "0C")).count());
            assertEquals(2, keyed.frames.size());
        }
        assertTrue(grid(), grid().endsWith(" KevLok=png_lockbad"));

        lock.go_out_of_range();
        assertEquals("KevLok=png_lockok KevLok=png_lockok", grid());
        assertEquals(null, app.getMACtoGATT(lock.address));

        other.go_out_of_range();
        paired.go_out_of_range();
        assertEquals("KevLok=png_lockmatch KevLok=png_lockmatch", grid());
    }

    /** A lock's disconnection arrives on another thread; here it lands while a refresh asks the first lock. */
    @Test
    public void a_lock_that_drops_during_a_refresh_leaves_the_others_asked() throws Exception {
        start_list();
        pt_lock[] locks = {new pt_lock("C0:FF:EE:00:00:01", "0508"), new pt_lock("C0:FF:EE:00:00:02", "0508"),
                new pt_lock("C0:FF:EE:00:00:03", "0508")};
        for (pt_lock lock : locks) {
            lock.come_in_range(app);
        }
        BluetoothGatt first = app.getMACtoGATT(locks[0].address), second = app.getMACtoGATT(locks[1].address);
        BluetoothGattCallback lock_side = shadowOf(first).getGattCallback();
        shadowOf(first).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                lock_side.onCharacteristicWrite(g, c, status);
                if (!shadowOf(second).isClosed()) {
                    shadowOf(second).notifyDisconnection(locks[1].address);
                }
            }
        });
        locks[2].frames.clear();
        refresh();
        assertEquals(Collections.singletonList(ASK), locks[2].frames);
        assertEquals(null, app.getMACtoGATT(locks[1].address));
    }

    /** A refused permission ends the chain instead of being asked for again at once; a grant moves it on. */
    @Test
    public void a_refused_permission_is_not_asked_again_at_once() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        start_list(); // Robolectric answers each request at once, here with a refusal.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.onRequestPermissionsResult(101, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(102, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void pairing_keeps_the_key_and_the_locks_new_id() {
        start_list();
        pt_lock lock = new pt_lock(MAC, "0508");
        lock.come_in_range(app);
        tap_lock(0);
        assertEquals("Please press pair button for 3 seconds", shadowOf(dialog()).getTitle());

        lock.press_pair_button();
        idle();
        assertNotEquals("0000", lock.id);
        assertEquals(lock.pwd + "12622752004102416000299127" + lock.id, prefs("Pwd").getString(MAC, ""));
        assertEquals(lock.id, prefs("User").getString(MAC, ""));
        assertEquals("11", prefs("SerPwd").getString(MAC, ""));
        assertFalse(dialog().isShowing());
        assertEquals("00", lock.status);
    }

    @Test
    public void a_pairing_the_lock_refuses_keeps_nothing() {
        start_list();
        pt_lock lock = new pt_lock(MAC, "0508");
        lock.come_in_range(app);
        tap_lock(0);
        lock.binder_thread = true;
        lock.press_pair_button();
        lock.button = false;
        idle();
        assertEquals("Pair Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
        assertFalse(prefs("Pwd").contains(MAC));
    }

    @Test
    public void a_known_lock_asks_for_a_34_digit_key_then_opens_directly() {
        start_list();
        pt_lock lock = new pt_lock(MAC, "0508");
        lock.id = "1234";
        lock.come_in_range(app);
        tap_lock(0);
        assertEquals("Enter Your Key", shadowOf(dialog()).getTitle());
        answer("12345678");
        assertEquals("Wrong Format", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("Pwd").contains(MAC));

        String key = key(-60, 3600, "1", 5, 127);
        tap_lock(0);
        answer(key);
        next(screen, user_device.class);
        assertEquals(key, prefs("Pwd").getString(MAC, ""));
        assertEquals(MAC, prefs("User").getString("device_address", ""));
        tap_lock(0);
        assertEquals(user_device.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void security_switch_keeps_the_mode_and_reloads_every_lock() {
        pt_lock lock = paired_lock(key(-60, 3600, "2", 99, 127));
        prefs("SerPwd").edit().putString(MAC, "1234").apply();
        Switch sw = menu().findItem(R.id.nav_security).getActionView().findViewById(R.id.switch_security);
        sw.setChecked(true);
        idle();
        assertEquals("Y", prefs("User").getString("security", ""));
        assertEquals("Security Code", menu().findItem(R.id.nav_security).getTitle());
        assertEquals("04", lock.status);

        sw.setChecked(false);
        idle();
        assertEquals("N", prefs("User").getString("security", ""));
        assertEquals("Slide to open", menu().findItem(R.id.nav_security).getTitle());
        assertEquals("00", lock.status);
    }

    @Test
    public void language_changes_the_drawer_at_once() {
        start_list();
        screen.onNavigationItemSelected(menu().findItem(R.id.nav_lang));
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals("zh", prefs("User").getString("lang", ""));
        assertEquals("設定", menu().findItem(R.id.nav_setting).getTitle());
        assertEquals("滑動開門", menu().findItem(R.id.nav_security).getTitle());
        assertEquals("關於 KevLok", menu().findItem(R.id.nav_about).getTitle());
    }

    @Test
    public void about_opens_the_about_screen() {
        start_list();
        screen.onNavigationItemSelected(menu().findItem(R.id.nav_about));
        about screen_about = next(screen, about.class);
        ViewGroup content = screen_about.findViewById(android.R.id.content);
        assertEquals("KevLok\n6.2.3", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void version_shows_in_a_toast() {
        start_list();
        screen.onNavigationItemSelected(menu().findItem(R.id.nav_ver));
        assertEquals("6.2.3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void a_code_on_the_reader_opens_the_lock_and_counts_a_use() {
        pt_lock lock = paired_lock(key(-60, 3600, "0", 5, 127));
        prefs("User").edit().putString("security", "Y").apply();
        lock.type_code("11");
        idle();
        assertTrue(lock.open);
        assertEquals("410512345678035D7D", lock.frames.get(lock.frames.size() - 1));
        assertEquals("4", prefs("OpenCount").getString(MAC, ""));
    }

    /** 62070D is answered 03 only when all four conditions hold, else 13; nothing without a key. */
    @Test
    public void a_code_on_the_reader_is_refused_unless_every_condition_holds() {
        pt_lock lock = paired_lock(key(-60, 3600, "0", 5, 127));
        prefs("User").edit().putString("security", "Y").apply();
        String refused = "41051234567813";
        lock.type_code("12");
        idle();
        assertTrue(lock.frames.get(lock.frames.size() - 1).startsWith(refused));

        prefs("User").edit().putString("security", "N").apply();
        lock.type_code("11");
        idle();
        assertTrue(lock.frames.get(lock.frames.size() - 1).startsWith(refused));

        prefs("User").edit().putString("security", "Y").apply();
        lock.id = "4321";
        lock.type_code("11");
        idle();
        assertTrue(lock.frames.get(lock.frames.size() - 1).startsWith(refused));

        lock.id = "1234";
        prefs("Pwd").edit().putString(MAC, key(-7200, -3600, "0", 5, 127)).apply();
        lock.type_code("11");
        idle();
        assertTrue(lock.frames.get(lock.frames.size() - 1).startsWith(refused));
        assertFalse(lock.open);

        prefs("Pwd").edit().putString(MAC, "5678").apply();
        int sent = lock.frames.size();
        lock.type_code("11");
        idle();
        assertEquals(sent, lock.frames.size());
        assertEquals("5", prefs("OpenCount").getString(MAC, ""));
    }

    @Test
    public void id_0000_from_the_lock_wipes_its_records() throws Exception {
        pt_lock lock = paired_lock(key(-60, 3600, "2", 99, 127));
        prefs(MAC + "appkey").edit().putString("0", "x").apply();
        prefs(MAC + "PMkey").edit().putString("01", "1234Ⓒ").apply();
        prefs(MAC + "Oncekey").edit().putString("01", "5678Ⓒ").apply();
        lock.id = "0000";
        refresh();
        for (String file : new String[]{"Pwd", "SerPwd", "OpenCount", "Name"}) {
            assertFalse(file, prefs(file).contains(MAC));
        }
        assertTrue(prefs(MAC + "appkey").getAll().isEmpty());
        assertTrue(prefs(MAC + "PMkey").getAll().isEmpty());
        assertTrue(prefs(MAC + "Oncekey").getAll().isEmpty());
        assertEquals("0000", prefs("User").getString(MAC, ""));
        assertEquals("KevLok=png_lockok", grid());
    }

    @Test
    public void opened_at_the_lock_updates_power_and_counts_a_use() {
        pt_lock lock = paired_lock(key(-60, 3600, "0", 5, 127));
        lock.power = "0309";
        lock.open_by_hand();
        idle();
        assertEquals("3.9", prefs("Power").getString(MAC, ""));
        assertEquals("4", prefs("OpenCount").getString(MAC, ""));
    }
}
