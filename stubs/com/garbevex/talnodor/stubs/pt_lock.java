package com.garbevex.talnodor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for a PT Bluetooth LE door lock, a device that no machine here has. It plays the lock
 * through Robolectric's Bluetooth shadows: it advertises the name "PT" and the lock's service,
 * serves the write (fff3) and notify (fff2) characteristics, checks each frame that the app
 * writes (0x41, length byte, byte-sum CRC, 0x7D) and answers from its own state.
 */
public class pt_lock {
    public static final UUID SERVICE_UUID = UUID.fromString("6e40fff0-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WCHAR_UUID = UUID.fromString("6e40fff3-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RCHAR_UUID = UUID.fromString("6e40fff2-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    /** The paired user id and pwd, 4 hex digits each; ID 0000 until paired. */
    public String id = "0000", pwd = "0000";
    /** Battery voltage as list.updatePOWER reads it: 05 08 is 5.8 V. */
    public String power;
    /** PIN codes by type ("06" permanent, "07" one-time) + slot, as their 6 code bytes. */
    public final Map<String, String> pins = new TreeMap<>();
    /** The last status byte that a 4106..0C frame set. */
    public String status = "";
    public boolean open, button;
    /** Notifications reach the app on a thread of their own, as a device's binder thread delivers them. */
    public boolean binder_thread;
    /** Every frame that passed the checks, in upper-case hex. */
    public final List<String> frames = new ArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app_callback;
    private BluetoothGattCharacteristic notify_char;

    public pt_lock(String address, String power) {
        this.address = address;
        this.power = power;
    }

    /** It advertises; every active scan whose filters take it sees it, and the app connects. */
    public void come_in_range(Application app) {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("PT");
        shadowOf(device).setGattConnectionInterceptor(this::serve);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan
                : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())) {
            boolean taken = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                taken |= filter.matches(result);
            }
            if (taken) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        if (gatt != null) {
            shadowOf(gatt).notifyConnection(address);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Goes out of range: the connection drops. */
    public void go_out_of_range() {
        shadowOf(gatt).notifyDisconnection(address);
        gatt = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pair button held for 3 seconds: the lock forgets its user and reports ID 0000. */
    public void press_pair_button() {
        button = true;
        id = "0000";
        notify_app("620505" + id);
    }

    /** A code typed on the lock's reader: one byte per digit, FF for the unused ones. */
    public void type_code(String code) {
        StringBuilder bytes = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            bytes.append(i < code.length() ? "0" + code.charAt(i) : "FF");
        }
        notify_app("62070D" + id + bytes);
    }

    /** Opened by hand at the lock. */
    public void open_by_hand() {
        open = true;
        notify_app("620503" + id + power);
    }

    private byte[] advertisement() {
        ByteBuffer uuid = ByteBuffer.allocate(16);
        byte[] be = uuid.putLong(SERVICE_UUID.getMostSignificantBits())
                .putLong(SERVICE_UUID.getLeastSignificantBits()).array();
        byte[] adv = new byte[3 + 18 + 4];
        adv[0] = 2; adv[1] = 0x01; adv[2] = 0x06;
        adv[3] = 17; adv[4] = 0x07;
        for (int i = 0; i < 16; i++) {
            adv[5 + i] = be[15 - i];
        }
        adv[21] = 3; adv[22] = 0x09; adv[23] = 'P'; adv[24] = 'T';
        return adv;
    }

    private void serve(BluetoothGatt g) {
        gatt = g;
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write_char = new BluetoothGattCharacteristic(WCHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify_char = new BluetoothGattCharacteristic(RCHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify_char.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write_char);
        service.addCharacteristic(notify_char);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notify_char);
        app_callback = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app_callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app_callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app_callback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (WCHAR_UUID.equals(c.getUuid())) {
                    receive(shadowOf(g).getLatestWrittenBytes());
                }
                app_callback.onCharacteristicWrite(g, c, status);
            }
        });
    }

    /** Checks a written frame and answers it; a frame that fails a check is ignored. */
    void receive(byte[] v) {
        int n = v.length;
        if (n < 4 || v[0] != 0x41 || (v[1] & 0xFF) != n - 4 || v[n - 1] != 0x7D) {
            return;
        }
        int sum = 0;
        for (int i = 0; i < n - 2; i++) {
            sum += v[i] & 0xFF;
        }
        if ((sum & 0xFF) != (v[n - 2] & 0xFF)) {
            return;
        }
        String f = hex(v);
        frames.add(f);
        String fid = f.substring(4, 8), fpwd = f.substring(8, 12), cmd = f.substring(12, 14);
        boolean own = fid.equals(id) && fpwd.equals(pwd);
        switch (f.substring(0, 4)) {
            case "4105":
                if ("04".equals(cmd)) {
                    notify_app("620504" + id + power);
                } else if ("02".equals(cmd)) {
                    if (button) {
                        id = fid;
                        pwd = fpwd;
                        button = false;
                        notify_app("620302" + power);
                    } else {
                        notify_app("620312");
                    }
                } else if ("01".equals(cmd)) {
                    open |= own;
                    notify_app((own ? "620301" : "620311") + power);
                } else if ("03".equals(cmd)) {
                    open = true;
                } else if ("13".equals(cmd)) {
                    open = false;
                }
                break;
            case "410C":
                pins.put(cmd + f.substring(14, 16), f.substring(16, 28));
                notify_app("6204" + cmd);
                break;
            case "4106":
                if ("0C".equals(cmd)) {
                    status = f.substring(14, 16);
                } else {
                    pins.remove(("0A".equals(cmd) ? "06" : "07") + f.substring(14, 16));
                    notify_app("6204" + cmd);
                }
                break;
        }
    }

    private void notify_app(String frame) {
        final byte[] value = new byte[frame.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(frame.substring(2 * i, 2 * i + 2), 16);
        }
        final BluetoothGatt g = gatt;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (g != null) {
                notify_char.setValue(value);
                Runnable deliver = () -> app_callback.onCharacteristicChanged(g, notify_char, value);
                if (binder_thread) {
                    Thread binder = new Thread(deliver);
                    binder.start();
                    try {
                        binder.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    deliver.run();
                }
            }
        });
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
