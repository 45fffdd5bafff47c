package com.garbevex.talnodor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garbevex.talnodor.bsi_na.list;
import com.talnodor.pt_kevlok.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app under Robolectric, its host here, from its launcher activity list, as a
 * user who granted the permissions and has location and Bluetooth on, with two stand-in PT locks
 * in range, and prints what the lock list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class run_list {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(run_list.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What the lock list shows, row by row: each lock as "name=icon". */
    public static List<String> grid(list screen) {
        TableLayout table = screen.findViewById(R.id.table);
        List<String> locks = new ArrayList<>();
        for (int r = 0; r + 1 < table.getChildCount(); r += 2) {
            TableRow icons = (TableRow) table.getChildAt(r), names = (TableRow) table.getChildAt(r + 1);
            for (int i = 0; i < icons.getChildCount(); i++) {
                int res = shadowOf(((ImageView) icons.getChildAt(i)).getDrawable()).getCreatedFromResId();
                locks.add(((TextView) names.getChildAt(i)).getText() + "="
                        + screen.getResources().getResourceEntryName(res));
            }
        }
        return locks;
    }

    /** The user granted the permissions and has Bluetooth on; location (GPS) is on already. */
    public static void grant_and_turn_on(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        grant_and_turn_on(app);
        list screen = Robolectric.buildActivity(list.class).setup().get();
        new pt_lock("C0:FF:EE:00:00:01", "0508").come_in_range(app);
        new pt_lock("C0:FF:EE:00:00:02", "0309").come_in_range(app);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Lock list:");
        for (String lock : grid(screen)) {
            System.out.println("  " + lock);
        }
    }
}
