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

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        list screen = Robolectric.buildActivity(list.class).setup().get();
        new pt_lock("C0:FF:EE:00:00:01", "0508").come_in_range(app);
        new pt_lock("C0:FF:EE:00:00:02", "0309").come_in_range(app);
        shadowOf(Looper.getMainLooper()).idle();

        TableLayout table = screen.findViewById(R.id.table);
        System.out.println("Lock list:");
        for (int r = 0; r + 1 < table.getChildCount(); r += 2) {
            TableRow icons = (TableRow) table.getChildAt(r), names = (TableRow) table.getChildAt(r + 1);
            for (int i = 0; i < icons.getChildCount(); i++) {
                ImageView icon = (ImageView) icons.getChildAt(i);
                int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
                System.out.println("  " + ((TextView) names.getChildAt(i)).getText() + "  "
                        + app.getResources().getResourceEntryName(res));
            }
        }
    }
}
