/*
 * Finds nearby locks over Bluetooth LE, keeps a GATT connection to each one, and shows them as a
 * grid of lock icons that lead to pairing or to the user_device screen. On start, a chain of
 * permission and settings checks ends in a filtered scan. Each new matching device is then
 * connected, its services are discovered and notifications are turned on, and it joins
 * connected_list. Notification packets are dispatched on their first three bytes and write
 * per-address state into SharedPreferences files such as Pwd, User, Name, SerPwd and Power. The
 * binder-thread callbacks post numbered messages to handler_fnc so that GlobalBLE updates and the
 * list rebuild happen on the main thread.
 */
package com.garbevex.talnodor.bsi_na;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodor.pt_kevlok.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class list extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Parallel to lang_arr: the row picked in the language dialog selects the language code at the
     * same index.
     */
    private String[] item_arr = {"繁體中文", "English"};
    private String[] lang_arr = {"zh", "en"};
    /**
     * Indexed in step with string_arr_en. The code reads 0 as the key prompt, 1 as OK, 2 as the
     * format error, 4 as the pairing prompt, 7, 9 and 10 as menu titles, and 8 or 11 as the
     * security item title when the switch is on or off.
     */
    private String[] string_arr_zh = {
            "請輸入密碼",
            "確定",
            "格式錯誤",
            "鑰匙不匹配",
            "請按壓配對鈕3秒",
            "取消",
            "在讀頭輸入驗證碼",
            "設定",
            "安全開門",
            "語系",
            "關於 KevLok",
            "滑動開門"};
    private String[] string_arr_en = {
            "Enter Your Key",
            "OK",
            "Wrong Format",
            "Key doesn't match",
            "Please press pair button for 3 seconds",
            "Cancel",
            "Enter the PINcode on the Reader",
            "Setting",
            "Security Code",
            "Language",
            "About KevLok",
            "Slide to open"};
    /**
     * Points at string_arr_zh or string_arr_en. It is set in onCreate before init_layout reads it,
     * and again by the language dialog.
     */
    private String[] string_arr;
    // The GATT callbacks change these on a binder thread while the main thread walks them.
    private List<BluetoothGatt> connected_list = new CopyOnWriteArrayList<>();
    /**
     * Devices already connected from a scan result. A repeated advertisement is not connected a
     * second time, and removal on disconnect lets the next advertisement reconnect.
     */
    private List<BluetoothDevice> scaned_list = new CopyOnWriteArrayList<>();
    private LocationManager locationManager = null;
    private BluetoothManager mbluetoothManager = null;
    private BluetoothAdapter mbluetoothAdapter = null;
    private BluetoothLeScanner bluetoothLeScanner;
    private List<ScanFilter> filters;
    private ScanSettings setting;
    private TableLayout table;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Also used as the scan filter in onCreate, so only devices that advertise this service reach
     * onScanResult.
     */
    private UUID SERVICE_UUID = UUID.fromString("6e40fff0-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID WCHAR_UUID = UUID.fromString("6e40fff3-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID RCHAR_UUID = UUID.fromString("6e40fff2-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it asks the lock to send notifications.
     */
    private UUID Descriptor_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Address of the last tapped icon; checkpwd saves and opens this address.
     */
    private String select_address;
    /**
     * Screen width in pixels, set in init_layout and used to size the grid. For a width of 1080,
     * icons are at most 360 px wide, side padding is 45 px and text size is 16 (integer division).
     */
    private int wh = 200;
    /**
     * Pairing state: pair_address is the lock being paired, and pair_PWD is the key built in case
     * 620505 and saved in case 620302.
     */
    private String pair_address, pair_PWD;
    /**
     * True from the icon tap that opens the pairing dialog until that dialog is dismissed. Pairing
     * packets are acted on only while it is true.
     */
    private Boolean bool_pair = false;
    private AlertDialog pair_dialog;
    private Switch sw_ser;
    private String MD5;
    /**
     * Created along with the activity, so each message is handled on the main thread. The what
     * codes are: 1 a lock is ready for notifications, 2 rebuild the grid, 3 reload one lock's
     * status, 4 reload all of them.
     */
    private Handler handler_fnc = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("TAG", "Handle:: IF");
            switch (msg.what) {
                case 1:
                    ((GlobalBLE) getApplication()).setGlobalBLEarray(connected_list);
                    if (msg.obj != null) {
                        final String address = ((BluetoothGatt) msg.obj).getDevice().getAddress();
                        // The frame is posted 200 ms later instead of being sent right away. It is
                        // the same frame reask_all_power sends, here routed through GlobalBLE by
                        // address.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                ((GlobalBLE) getApplication()).sendtoble(address, sub_ble.string2HexBytes("410500000000044A7D"));
                            }
                        }, 200);
                    }
                    break;
                case 2:
                    creatlist();
                    break;
                case 3:
                    ((GlobalBLE) getApplication()).reload_status((BluetoothGatt) msg.obj);
                    break;
                case 4:
                    reload_all_status();
                    break;
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Only devices whose advertised name is exactly "PT" are connected, in addition to the
            // service UUID filter.
            if (result.getScanRecord().getDeviceName() != null) {
                String devicename = result.getScanRecord().getDeviceName();

                if ("PT".equals(devicename)) {
                    BluetoothDevice mbledevice = result.getDevice();
                    // BluetoothDevice equality compares addresses, so a lock is connected once per
                    // stay in scaned_list.
                    if (true != scaned_list.contains(mbledevice)) {
                        scaned_list.add(mbledevice);
                        final String address = mbledevice.getAddress();
                        Log.e("TAG", "Scan: " + address);
                        BluetoothDevice device = mbluetoothAdapter.getRemoteDevice(address);

                        if (device != null) {
                            // autoConnect is true, so the stack may complete the connection later
                            // and no timeout applies here.
                            mbledevice.connectGatt(list.this, true, bluetoothGattCallback);
                            Log.e("TAG", address + ":: 開始 Connect Gatt");
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.e("TAG", "onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Every scan failure restarts the scan at once with the same filters and settings; no
            // count limits the retries.
            bluetoothLeScanner.startScan(filters, setting, scanCallback);
            Log.e("TAG", "onScanFailed");
        }
    };

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            final String address = gatt.getDevice().getAddress();
            // Service discovery starts only if the adapter is not running a classic discovery at
            // the moment of connection. Otherwise this connection gets no discoverServices call
            // from here.
            if (newState == BluetoothGatt.STATE_CONNECTED && !mbluetoothAdapter.isDiscovering()) {
                gatt.discoverServices();
                Log.e("TAG", address + ":: 開始 Discover Services");

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // On disconnect, the Power entry goes so the lock disappears from the unpaired
                // part of the grid. Removing it from scaned_list allows reconnection, close frees
                // the client, and message 2 rebuilds the grid.
                SharedPreferences sp_power = getSharedPreferences("Power", MODE_PRIVATE);
                sp_power.edit().remove(gatt.getDevice().getAddress()).apply();
                scaned_list.remove(gatt.getDevice());
                connected_list.remove(gatt);
                gatt.close();
                ((GlobalBLE) getApplication()).setGlobalBLEarray(connected_list);
                Message msg = Message.obtain();
                msg.what = 2;
                handler_fnc.sendMessage(msg);
                Log.e("TAG", address + ":: 移除 ");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {

            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("TAG", address + ":: 結束 Discover Services");
                BluetoothGattCharacteristic Rchar = gatt.getService(SERVICE_UUID).getCharacteristic(RCHAR_UUID);
                Log.e("TAG", address + ":: 開始設定 Rcharacteristic");
                if (Rchar != null) {
                    Rchar.setWriteType(16);
                    // The remote side is told to notify through the descriptor write, and
                    // setCharacteristicNotification turns on local delivery. Both are needed for
                    // onCharacteristicChanged to fire.
                    BluetoothGattDescriptor clientConfig = Rchar.getDescriptor(Descriptor_UUID);
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(clientConfig);
                    // The gatt is listed only once, and only when local notification setup
                    // succeeds, so a failed setup leaves the lock out of connected_list and out of
                    // every later send loop.
                    if (!connected_list.contains(gatt)) {
                        if (gatt.setCharacteristicNotification(Rchar, true)) {
                            connected_list.add(gatt);
                            Log.e("TAG", address + ":: 設定成功 Characteristic Notification");
                            Message msg = Message.obtain();
                            msg.what = 1;
                            // Each message carries its own gatt, so locks that answer together
                            // are each handled.
                            msg.obj = gatt;
                            handler_fnc.sendMessage(msg);
                        }
                    }
                } else {
                    Log.e("TAG", address + ":: 設定失敗 Rcharacteristic");
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            byte b[] = characteristic.getValue();
            Log.e("TAG", address + ":: Write:" + sub_ble.bytes2HexString(b));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            Log.e("TAG", address + ":: Recieved ");
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every packet is dispatched on its first three bytes, rendered as hex. Each case
            // checks the length it needs before it reads further bytes.
            byte[] data = characteristic.getValue();
            byte[] check = new byte[3];
            byte[] ID = new byte[2];
            byte[] power = new byte[2];
            byte[] ser_byte = new byte[4];
            Message msg;
            final String MAC = gatt.getDevice().getAddress();
            SharedPreferences sp_user = getSharedPreferences("User", MODE_PRIVATE);
            SharedPreferences sp_pwd = getSharedPreferences("Pwd", MODE_PRIVATE);
            SharedPreferences sp_name = getSharedPreferences("Name", MODE_PRIVATE);
            SharedPreferences sp_serpwd = getSharedPreferences("SerPwd", MODE_PRIVATE);
            SharedPreferences sp_opencount = getSharedPreferences("OpenCount", MODE_PRIVATE);
            // Three preference files exist per address, named by the MAC plus a suffix. Case
            // 620504 clears all three when the lock's user id becomes "0000".
            SharedPreferences sp_appkey = getSharedPreferences(MAC + "appkey", MODE_PRIVATE);
            SharedPreferences sp_pmkey = getSharedPreferences(MAC + "PMkey", MODE_PRIVATE);
            SharedPreferences sp_oncekey = getSharedPreferences(MAC + "Oncekey", MODE_PRIVATE);
            // Global security switch written by sw_ser. Only "Y" counts as on, and the default "N"
            // means off.
            String ser = sp_user.getString("security", "N");
            String NAME = gatt.getDevice().getName();
            String saved_NAME;
            // The names "BSI-PT" and "PT" are shown as "KevLok". A name already stored for the
            // address wins, and otherwise this name is stored on the first packet.
            if ("BSI-PT".equals(NAME) || "PT".equals(NAME)) {
                NAME = "KevLok";
            }
            saved_NAME = sp_name.getString(MAC, NAME);
            sp_name.edit().putString(MAC, saved_NAME).apply();

            if (data == null || data.length < 3) {
                Log.e("TAG", MAC + ":: Read : short packet");
                return;
            }
            check[0] = data[0];
            check[1] = data[1];
            check[2] = data[2];
            // Case labels are exact strings, so a packet matches only when bytes2HexString renders
            // its three bytes exactly like a label, for example 0x62 0x03 0x01 as "620301".
            String cmd = sub_ble.bytes2HexString(check);
            Log.e("TAG", MAC + ":: Read :" + sub_ble.bytes2HexString(data));
            switch (cmd) {
                // Bytes 3 and 4 go to updatePOWER, and GlobalBLE.useOnce is called for this
                // address.
                case "620301":                  //BLE ID正確 Power
                    if (data.length < 5) {
                        break;
                    }
                    power[0] = data[3];
                    power[1] = data[4];
                    updatePOWER(MAC, power);
                    ((GlobalBLE) getApplication()).useOnce(MAC);
                    Log.e("TAG", MAC + ":: CMD01 開門成功");

                    break;
                // Same two bytes are stored through updatePOWER as in 620301, but useOnce is not
                // called.
                case "620311":                  //BLE ID錯誤 Power
                    if (data.length < 5) {
                        break;
                    }
                    power[0] = data[3];
                    power[1] = data[4];
                    updatePOWER(MAC, power);
                    Log.e("TAG", MAC + ":: CMD01 開門失敗");
                    break;
                // Stores bytes 3 and 4 through updatePOWER. While this lock is being paired, it
                // also completes pairing with the key built in 620505.
                case "620302":                  //查詢使用者 Power
                    if (data.length < 5) {
                        break;
                    }
                    power[0] = data[3];
                    power[1] = data[4];
                    updatePOWER(MAC, power);
                    if (MAC.equals(pair_address) && bool_pair) {
                        String code = sp_pwd.getString(MAC, "");
                        if ("".equals(code)) {
                            // A stored key is never overwritten. The pairing result is saved only
                            // when this address has no key yet. The SerPwd default "11" and the
                            // user id are saved together with it. Dismissing pair_dialog also
                            // clears bool_pair and pair_address through its dismiss listener.
                            sp_pwd.edit().putString(MAC, pair_PWD).apply();
                            sp_serpwd.edit().putString(MAC, "11").apply();
                            // pair_PWD is a 4-character pwd, 26 fixed characters and a 4-character
                            // id. With four-character parts that makes 34 characters, so
                            // characters 30 to 33 are the id.
                            String id = pair_PWD.substring(30, 34);
                            sp_user.edit().putString(MAC, id).apply();
                            pair_dialog.dismiss();
                            Log.e("TAG", MAC + ":: PAIRED");
                        }
                        // Cleared even when a key already existed, so later 620302 packets from
                        // this lock skip the pairing branch.
                        pair_address = "";
                    }
                    msg = Message.obtain();
                    msg.what = 3;
                    msg.obj = gatt;
                    handler_fnc.sendMessage(msg);
                    break;
                // Pairing refused: dismissing the dialog resets pairing state through its
                // listener.
                case "620312":
                    if (MAC.equals(pair_address) && bool_pair) {
                        pair_dialog.dismiss();
                        Log.e("TAG", MAC + ":: PAIR Failed");
                        // A binder thread has no Looper to show a Toast from.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Pair Failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;
                // Bytes 3 and 4 carry the lock's user id. An id of "0000" during pairing makes the
                // app create a random id and pwd and send them.
                case "620505":                  //配對狀態 ID
                    if (data.length < 5) {
                        break;
                    }
                    ID[0] = data[3];
                    ID[1] = data[4];
                    Log.e("TAG", MAC + ":: PAIR " + pair_address + String.valueOf(bool_pair));
                    if (MAC.equals(pair_address) && bool_pair == true) {
                        if (("0000").equals(sub_ble.bytes2HexString(ID))) {
                            String id = sub_ble.random4();
                            String pwd = sub_ble.random4();
                            // With id "1A2B" and pwd "3C4D", the frame is "41051A2B3C4D02", then
                            // its CRC, then "7D". pair_PWD keeps the same id and pwd until 620302
                            // saves them.
                            String senddata = "4105" + id + pwd + "02";
                            String CRC = sub_ble.crc(senddata);
                            pair_PWD = pwd + "12622752004102416000299127" + id;
                            sendtoble(gatt, sub_ble.string2HexBytes(senddata + CRC + "7D"));
                            Log.e("TAG", MAC + ":: PAIR :" + id);
                        }
                    }
                    break;
                // In this packet the two bytes passed to updatePOWER are at offsets 5 and 6, not 3
                // and 4.
                case "620503":                  //使用者開門資訊
                    if (data.length < 7) {
                        break;
                    }
                    power[0] = data[5];
                    power[1] = data[6];
                    updatePOWER(MAC, power);
                    ((GlobalBLE) getApplication()).useOnce(MAC);
                    break;
                // Bytes 5 and 6 are stored through updatePOWER, and bytes 3 and 4 are stored as
                // the user id. An id of "0000" wipes every stored key, name, SerPwd, open count
                // and key file for the lock. Because that id stays in User, the next tap on the
                // icon starts pairing.
                case "620504":                  //interbus ID有更改
                    if (data.length < 7) {
                        break;
                    }
                    power[0] = data[5];
                    power[1] = data[6];
                    updatePOWER(MAC, power);
                    ID[0] = data[3];
                    ID[1] = data[4];
                    sp_user.edit().putString(MAC, sub_ble.bytes2HexString(ID)).apply();
                    if ("0000".equals(sub_ble.bytes2HexString(ID))) {
                        sp_pwd.edit().remove(MAC).apply();
                        sp_name.edit().remove(MAC).apply();
                        sp_serpwd.edit().remove(MAC).apply();
                        sp_opencount.edit().remove(MAC).apply();
                        sp_appkey.edit().clear().apply();
                        sp_pmkey.edit().clear().apply();
                        sp_oncekey.edit().clear().apply();
                    } else {
                        msg = Message.obtain();
                        msg.what = 3;
                        msg.obj = gatt;
                        handler_fnc.sendMessage(msg);
                    }
                    // The grid is rebuilt in both branches, so a wiped lock drops out of the
                    // paired part of the grid and remains only through its Power entry.
                    msg = Message.obtain();
                    msg.what = 2;
                    handler_fnc.sendMessage(msg);
                    break;
                // The lock asks whether to open, sending a user id in bytes 3 and 4 and a 4-byte
                // security code in bytes 5 to 8. The reply ends in "03" to open and in "13"
                // otherwise.
                case "62070D":                  //回覆開門狀態
                    String senddata;
                    if (data.length < 9) {
                        break;
                    }
                    ID[0] = data[3];
                    ID[1] = data[4];
                    ser_byte[0] = data[5];
                    ser_byte[1] = data[6];
                    ser_byte[2] = data[7];
                    ser_byte[3] = data[8];
                    String id_ori = sp_user.getString(MAC, "");
                    String ser_ori = sp_serpwd.getString(MAC, "");
                    String ser_str = sub_ble.check_serpwd(ser_byte);
                    Log.e("TAG", "id_ori:" + id_ori);
                    String code = sp_pwd.getString(MAC, "");
                    // Without a stored key of at least 34 characters, no reply of either kind is
                    // sent.
                    if (code.length() < 34) {
                        break;
                    }
                    String pwd = code.substring(0, 4);
                    String id = code.substring(30, 34);
                    boolean ico = ((GlobalBLE) getApplication()).isCanOpen(MAC);
                    // The "03" reply needs all of these: isCanOpen true, security switch "Y", an
                    // id equal to the stored user id, and a code equal to the stored SerPwd. With
                    // security off, the reply is always "13".
                    if (ico) {
                        if ("Y".equals(ser)) {
                            if (id_ori.equals(sub_ble.bytes2HexString(ID))) {
                                if (ser_str.equals(ser_ori)) {        //安全模式  ID YES PWD YES
                                    senddata = "4105" + id + pwd + "03";
                                    String CRC = sub_ble.crc(senddata);
                                    sendtoble(gatt, sub_ble.string2HexBytes(senddata + CRC + "7d"));
                                    ((GlobalBLE) getApplication()).useOnce(MAC);
                                    break;
                                }
                            }
                        }
                    }

                    // Every check that fails falls through to here and sends the "13" reply built
                    // from the stored id and pwd.
                    senddata = "4105" + id + pwd + "13";
                    String CRC = sub_ble.crc(senddata);
                    sendtoble(gatt, sub_ble.string2HexBytes(senddata + CRC + "7d"));
                    break;
                // The four PIN-code notifications are only logged.
                case "62040A":                   //永久性密碼刪除
                    Log.e("PINcode", "DEL永久性密碼   " + MAC);
                    break;
                case "62040E":                   //一次性密碼刪除
                    Log.e("PINcode", "DEL一次性密碼   " + MAC);
                    break;
                case "620406":                   //永久性密碼加入
                    Log.e("PINcode", "ADD永久性密碼   " + MAC);
                    break;
                case "620407":                   //一次性密碼加入
                    Log.e("PINcode", "ADD一次性密碼   " + MAC);
                    break;
                // Only asks GlobalBLE, via message 3, to reload this lock's status.
                case "62030F":                   //使用者號碼正常
                    msg = Message.obtain();
                    msg.what = 3;
                    msg.obj = gatt;
                    handler_fnc.sendMessage(msg);
                    break;

                default:
                    Log.e("TAG", gatt.getDevice().getAddress() + "NO CASE");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Power is cleared on every create, so battery readings and unpaired icons come only from
        // packets received in this session.
        final SharedPreferences sp = getSharedPreferences("User", MODE_PRIVATE);
        final SharedPreferences sp_power = getSharedPreferences("Power", MODE_PRIVATE);
        sp_power.edit().clear().apply();
        // The language defaults to "en". Both branches load the same layout and differ only in
        // which strings init_layout will use.
        String lang = sp.getString("lang", "en");
        super.onCreate(savedInstanceState);
        if ("en".equals(lang)) {
            setContentView(R.layout.main_list);
            string_arr = string_arr_en;
        } else {
            setContentView(R.layout.main_list);
            string_arr = string_arr_zh;
        }
        // string_arr must be set before this call because init_layout reads its titles from it.
        init_layout();
        filters = new ArrayList<>();
        ScanFilter filter1 = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("6e40fff0-b5a3-f393-e0a9-e50e24dcca9e"))
                .build();
        filters.add(filter1);
        setting = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // Starts the chain: coarse location, fine location, BLUETOOTH, BLUETOOTH_ADMIN, location
        // services on, Bluetooth on, then scan.
        check_location_coarse();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * Sets up the toolbar, the drawer and its titles, the swipe-to-refresh grid and the security
     * switch, and records the screen width in wh.
     */
    public void init_layout() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);
        navigationView.getMenu().findItem(R.id.nav_setting).setTitle(string_arr[7]);
        navigationView.getMenu().findItem(R.id.nav_security).setTitle(string_arr[8]);
        navigationView.getMenu().findItem(R.id.nav_lang).setTitle(string_arr[9]);
        navigationView.getMenu().findItem(R.id.nav_about).setTitle(string_arr[10]);


        SharedPreferences sharedPreferences = getSharedPreferences("User", MODE_PRIVATE);
        String Sw_ser = sharedPreferences.getString("security", "");

        table = findViewById(R.id.table);
        // The security switch lives in the action view of the nav_security menu item, not in the
        // main layout.
        sw_ser = navigationView.getMenu().findItem(R.id.nav_security).getActionView().findViewById(R.id.switch_security);

        mSwipeRefreshLayout = findViewById(R.id.refresh_layout);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull resends the frame to every connected lock and rebuilds the grid.
                        // creatlist turns the spinner off when it finishes.
                        mSwipeRefreshLayout.setRefreshing(true);
                        reask_all_power();
                        creatlist();
                    }
                }
        );
        // Any stored value other than "Y", including the empty default, shows the switch as off
        // with title 11.
        if ("Y".equals(Sw_ser)) {
            sw_ser.setChecked(true);
            navigationView.getMenu().findItem(R.id.nav_security).setTitle(string_arr[8]);
        } else {
            sw_ser.setChecked(false);
            navigationView.getMenu().findItem(R.id.nav_security).setTitle(string_arr[11]);
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        wh = dm.widthPixels;
        // Each toggle stores "Y" or "N", updates the title and asks GlobalBLE to reload every
        // connected lock's status.
        sw_ser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final SharedPreferences sp = getSharedPreferences("User", MODE_PRIVATE);
                NavigationView navigationView = findViewById(R.id.nav_view);
                if (isChecked) {
                    sp.edit().putString("security", "Y").apply();
                    navigationView.getMenu().findItem(R.id.nav_security).setTitle(string_arr[8]);
                } else {
                    sp.edit().putString("security", "N").apply();
                    navigationView.getMenu().findItem(R.id.nav_security).setTitle(string_arr[11]);
                }
                reload_all_status();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resends the frame to each connected lock and queues a grid rebuild for whatever the
        // activity returns to.
        reask_all_power();
        Message msg = Message.obtain();
        msg.what = 2;
        handler_fnc.sendMessage(msg);
    }

    /**
     * Writes a frame to WCHAR with the default write type. A missing service or characteristic and
     * any exception only produce a log line, so callers get no failure signal.
     */
    public void sendtoble(BluetoothGatt arr_gatt, byte[] arr) {
        String address = arr_gatt.getDevice().getAddress();
        Log.e("TAG", "SENDBLE");
        try {
            BluetoothGattService service = arr_gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic Wchar = service.getCharacteristic(WCHAR_UUID);
            if (Wchar != null) {
                Wchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                Wchar.setValue(arr);
                arr_gatt.writeCharacteristic(Wchar);
                Log.e("TAG", "SENDED");
            } else {
                Log.e("TAG", address + ":: Wchar FAIL");
            }
        } catch (Exception e1) {
            Log.e("TAG", address + ":: SEND FAIL");
        }

    }

    /**
     * Drops every stored key whose length is not exactly 34, so the grid and the tap handler see
     * only full-length keys.
     */
    public void check_spPWD() {
        final SharedPreferences sp_pwd = getSharedPreferences("Pwd", MODE_PRIVATE);
        Map<String, ?> arr_pwd = sp_pwd.getAll();
        for (Map.Entry<String, ?> entry : arr_pwd.entrySet()) {
            String PWD = sp_pwd.getString(entry.getKey(), "");
            if (PWD.length() != 34) {
                sp_pwd.edit().remove(entry.getKey()).apply();
            }
        }
    }

    /**
     * Rebuilds the grid on the main thread. Addresses with a stored key come first, then addresses
     * that only have a Power reading from this session, and each one appears once.
     */
    public void creatlist() {

        check_spPWD();

        table.removeAllViewsInLayout();
        table.removeAllViews();
        int count_pair1 = 0, count_pair2 = 0, count_notpair = 0;
        ArrayList<String> arr_name = new ArrayList<String>();
        ArrayList<String> arr_address = new ArrayList<String>();
        ArrayList<Integer> arr_pngtype = new ArrayList<Integer>();
        Integer BATTLV;
        final SharedPreferences sp_power = getSharedPreferences("Power", MODE_PRIVATE);
        final SharedPreferences sp_pwd = getSharedPreferences("Pwd", MODE_PRIVATE);
        final SharedPreferences sp_name = getSharedPreferences("Name", MODE_PRIVATE);

        Map<String, ?> arr_allpair = sp_pwd.getAll();
        for (Map.Entry<String, ?> entry : arr_allpair.entrySet()) {

            Set<String> arr_check = new HashSet<>(arr_address);
            if (!arr_check.contains(entry.getKey())) {
                arr_address.add(entry.getKey());
                arr_name.add(sp_name.getString(entry.getKey(), "KevLok"));
                // A missing reading defaults to "10". updatePOWER writes one digit before the
                // point, so 10.0 means no reading and shows the match icon. "5.5" shows the ok
                // icon, and "3.9" or "7.2" shows the bad icon.
                String voltage = sp_power.getString(entry.getKey(), "10");
                float power = Float.parseFloat(voltage);
                if (power == 10.0) {
                    //all
                    BATTLV = R.drawable.png_lockmatch;
                    count_pair2++;
                } else if (power <= 7.0 & power >= 4.8) {
                    //green
                    BATTLV = R.drawable.png_lockok;
                    count_pair1++;
                } else {
                    //red
                    BATTLV = R.drawable.png_lockbad;
                    count_pair1++;
                }
                arr_pngtype.add(BATTLV);
            }
        }
        Map<String, ?> arr_allpower = sp_power.getAll();
        for (Map.Entry<String, ?> entry : arr_allpower.entrySet()) {
            Set<String> arr_check = new HashSet<>(arr_address);
            // Addresses already listed from Pwd are skipped, so this loop adds only locks without
            // a stored key.
            if (!arr_check.contains(entry.getKey())) {
                arr_address.add(entry.getKey());
                arr_name.add(sp_name.getString(entry.getKey(), "KevLok"));
                String voltage = sp_power.getString(entry.getKey(), "10");
                float power = Float.parseFloat(voltage);
                if (power == 10.0) {
                    //all
                    BATTLV = R.drawable.png_lockmatch;
                } else if (power <= 7.0 & power >= 4.8) {
                    //green
                    BATTLV = R.drawable.png_lockok;
                } else {
                    //red
                    BATTLV = R.drawable.png_lockbad;
                }
                arr_pngtype.add(BATTLV);
                count_notpair++;
            }
        }
        int count_img = 0;
        int count_txt = 0;
        int count_all = arr_address.size();
        Log.e("TAG", " All  Count ::" + Integer.toString(count_all));
        // The counters only feed these log lines.
        Log.e("TAG", "Pair  Count:::" + Integer.toString(count_pair1) + " : " + Integer.toString(count_pair2));
        Log.e("TAG", "NPair COUNT:::" + Integer.toString(count_notpair));

        // Each pass adds one row of up to three icons and one row of their names. Five locks give
        // two passes (3 and 2). The loop runs at least once, so an empty list still adds two empty
        // rows and stops the spinner.
        do {
            TableRow row_img = new TableRow(getBaseContext());
            for (int i = 0; i < 3; i++) {
                if (count_img < count_all) {
                    ImageView img = new ImageView(getBaseContext());
                    img.setImageResource(arr_pngtype.get(count_img));
                    img.setAdjustViewBounds(true);
                    img.setMaxWidth(wh / 3);
                    img.setMaxHeight(wh / 3);
                    img.setPadding(wh / 24, 0, wh / 24, 0);
                    // The tag is the index into arr_address, read back in onClick to find the
                    // tapped address.
                    img.setTag(count_img);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            select_address = arr_address.get((Integer) v.getTag());
                            final SharedPreferences sp_user = getSharedPreferences("User", MODE_PRIVATE);
                            SharedPreferences sp_pwd = getSharedPreferences("Pwd", MODE_PRIVATE);

                            // With a User id of "0000", the tap starts pairing. Any other stored
                            // id leads to the key check: a 34-character key goes straight in, and
                            // otherwise the user is asked for one. With no id ("NO"), the tap is
                            // only logged.
                            String ID = sp_user.getString(select_address, "NO");
                            String PWD = sp_pwd.getString(select_address, "");
                            Log.e("TAG", "Select:" + select_address);
                            if (("0000").equals(ID)) {
                                bool_pair = true;
                                pair_address = select_address;
                                showPairDialog();

                            } else if (!"NO".equals(ID)) {
                                if (PWD.length() == 34) {
                                    checkpwd(PWD);
                                } else {
                                    showInputDialog();
                                }
                            } else {
                                Log.e("TAG", "ID:" + ID + "  PWD:" + PWD);
                            }

                        }
                    });
                    row_img.addView(img);
                    count_img++;
                }
            }
            row_img.setGravity(Gravity.LEFT);
            TableRow row_txt = new TableRow(getBaseContext());
            for (int j = 0; j < 3; j++) {
                if (count_txt < count_all) {
                    TextView txt = new TextView(getBaseContext());
                    txt.setText(arr_name.get(count_txt));
                    txt.setTextSize(wh / 64);
                    txt.setMaxWidth(wh / 3);
                    txt.setMaxWidth(wh / 3);
                    txt.setPadding(wh / 24, 0, wh / 24, wh / 24);
                    txt.setGravity(Gravity.CENTER
                    );
                    row_txt.addView(txt);
                    count_txt++;
                }
            }
            row_txt.setGravity(Gravity.LEFT);
            table.addView(row_img);
            table.addView(row_txt);
            Log.e("TAG", "ADD");
            // Ends once every icon is placed; count_txt keeps pace because both loops use the same
            // bound.
            if (count_img >= count_all) {
                mSwipeRefreshLayout.setRefreshing(false);
                break;
            }

        } while (true);

    }

    /**
     * Asks for a key with number-only input. The value typed goes to checkpwd, which accepts only
     * exactly 34 characters.
     */
    private void showInputDialog() {
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
        inputDialog.setTitle(string_arr[0]).setView(et);
        inputDialog.setPositiveButton(string_arr[1],
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String PWD = et.getText().toString();
                        checkpwd(PWD);
                    }
                }).show();

    }

    /**
     * The dismiss listener resets pairing state however the dialog closes: by the user, or from
     * case 620302 or 620312. pair_dialog is kept so those cases can close it.
     */
    private void showPairDialog() {
        final TextView txt = new TextView(this);
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
        inputDialog.setTitle(string_arr[4]).setView(txt);
        inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pair_address = "";
                bool_pair = false;
            }
        }).create();
        pair_dialog = inputDialog.show();
    }

    /**
     * A key of the wrong length shows string_arr[2] and removes any key stored for select_address.
     * A 34-character key is saved with device_address, and user_device opens after GlobalBLE gets
     * the connection list.
     */
    private void checkpwd(String PWD) {
        final SharedPreferences sp_user = getSharedPreferences("User", MODE_PRIVATE);
        final SharedPreferences sp_pwd = getSharedPreferences("Pwd", MODE_PRIVATE);
        if (PWD.length() != 34) {
            Toast.makeText(getApplicationContext(), string_arr[2], Toast.LENGTH_SHORT).show();
            sp_pwd.edit().remove(select_address).apply();
            Log.e("TAG", "檢查PWD:密碼長度不對 移除密碼");
        } else {
            sp_user.edit().putString("device_address", select_address).apply();
            sp_pwd.edit().putString(select_address, PWD).apply();
            Log.e("TAG", "檢查PWD:密碼長度正確 進入畫面");
            ((GlobalBLE) getApplication()).setGlobalBLEarray(connected_list);
            Intent intent = new Intent();
            intent.setClass(list.this, user_device.class);
            startActivity(intent);
        }
    }


    /**
     * connected_list is a CopyOnWriteArrayList, so the loop walks a snapshot and callbacks
     * changing the list meanwhile do not make it throw.
     */
    public void reload_all_status() {
        for (BluetoothGatt blegatt : connected_list) {
            ((GlobalBLE) getApplication()).reload_status(blegatt);
        }
    }

    public void reask_all_power() {
        for (BluetoothGatt blegatt : connected_list) {
            // Sends the same fixed frame as handler case 1, but directly through sendtoble.
            sendtoble(blegatt, sub_ble.string2HexBytes("410500000000044A7D"));
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The language choice is saved and string_arr is switched. Only the drawer titles change
        // right away; dialogs and toasts pick up the new strings when next shown.
        if (id == R.id.nav_lang) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(item_arr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final SharedPreferences sp = getSharedPreferences("User", MODE_PRIVATE);
                    sp.edit().putString("lang", lang_arr[which]).apply();
                    NavigationView navigationView;
                    if ("en".equals(lang_arr[which])) {
                        string_arr = string_arr_en;
                    } else {
                        string_arr = string_arr_zh;
                    }
                    navigationView = findViewById(R.id.nav_view);
                    ActionBar mActionBar = getSupportActionBar();
                    mActionBar.setDisplayShowHomeEnabled(true);
                    mActionBar.setDisplayUseLogoEnabled(true);
                    navigationView.getMenu().findItem(R.id.nav_setting).setTitle(string_arr[7]);
                    // Keeps the security title in step with the switch: title 8 when on, title 11
                    // when off.
                    navigationView.getMenu().findItem(R.id.nav_security).setTitle(string_arr[sw_ser.isChecked() ? 8 : 11]);
                    navigationView.getMenu().findItem(R.id.nav_lang).setTitle(string_arr[9]);
                    navigationView.getMenu().findItem(R.id.nav_about).setTitle(string_arr[10]);
                }
            });
            builder.show();

        } else if (id == R.id.nav_about) {
            final Intent intent = new Intent();
            intent.setClass(list.this, about.class);
            startActivity(intent);
            drawer.closeDrawers();
        } else if (id == R.id.nav_ver) {
            Toast.makeText(getApplicationContext(), getString(R.string.version_no), Toast.LENGTH_SHORT).show();
            drawer.closeDrawers();
        }

        // Returns true for every item. nav_setting and nav_security do nothing here, and nav_lang
        // leaves the drawer open.
        return true;
    }

    /**
     * Builds a one-decimal voltage from hex characters 1 and 3 of the two bytes and ignores
     * characters 0 and 2. With bytes 0x05 0x03, "0503" gives "5.3". An F in the last place is read
     * as 0, so "050F" gives "5.0".
     */
    public void updatePOWER(final String MAC, byte[] power) {
        SharedPreferences sp_power = getSharedPreferences("Power", MODE_PRIVATE);
        String Voltage;
        String v = sub_ble.bytes2HexString(power);
        Voltage = v.substring(1, 2);
        String voltage = v.substring(3);

        if (voltage.equals("F")) {
            voltage = "0";
        }
        Voltage = Voltage + "." + voltage;
        sp_power.edit().putString(MAC, Voltage).apply();
        Log.e("TAG", MAC + " POWER :" + Voltage);
    }

    /**
     * Each step of the chain either asks for its permission and stops, or calls the next step.
     * onRequestPermissionsResult resumes the chain after a grant.
     */
    public void check_location_coarse() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
        } else {
            check_location_fine();
        }
    }

    public void check_location_fine() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
        } else {
            check_ble();
        }
    }

    public void check_ble() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, 201);
        } else {
            check_ble_admin();
        }
    }

    public void check_ble_admin() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 202);
        } else {
            check_openlocation();
        }
    }

    /**
     * If both GPS and network location are off, the settings screen opens, and onActivityResult
     * runs this check again under request code 301.
     */
    public void check_openlocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(this, "請開啟 定位功能!", Toast.LENGTH_SHORT).show();
            final Intent enableLOCATIONIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(enableLOCATIONIntent, 301);
        } else {
            check_openble();
        }
    }

    /**
     * If Bluetooth is off, the system enable prompt is shown, and code 302 rechecks on return.
     * Otherwise the scan is stopped first so the same callback is not registered twice, then
     * started with the filter and settings from onCreate.
     */
    public void check_openble() {
        mbluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mbluetoothAdapter = mbluetoothManager.getAdapter();
        if (!mbluetoothAdapter.isEnabled()) {
            final Intent enableBLEIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBLEIntent, 302);
        } else {
            bluetoothLeScanner = mbluetoothAdapter.getBluetoothLeScanner();
            bluetoothLeScanner.stopScan(scanCallback);
            bluetoothLeScanner.startScan(filters, setting, scanCallback);
        }
    }

    /**
     * A grant re-runs the step that asked for it, so the chain moves on; a refusal ends it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        switch (requestCode) {
            case 101:
                check_location_coarse();
                return;
            case 102:
                check_location_fine();
                return;
            case 201:
                check_ble();
                return;
            case 202:
                check_ble_admin();
                return;
        }
    }

    @Override
    protected void onDestroy() {
        // stopScan throws once Bluetooth is off, and then no scan runs anyway.
        if (bluetoothLeScanner != null && mbluetoothAdapter.isEnabled()) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 301:
                check_openlocation();
                return;
            case 302:
                check_openble();
                return;
        }
    }

}
