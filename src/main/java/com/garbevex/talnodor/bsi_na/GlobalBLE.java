/*
 * Keeps the app-wide list of GATT connections and decides, from per-device records in
 * SharedPreferences, whether a device may be opened now. Each record in "Pwd" is a fixed-layout
 * string keyed by MAC. The check methods parse it, seed and read a remaining-use count in
 * "OpenCount", and compare a time window and a weekday mask with the clock. reload_status turns
 * that verdict and the "security" flag into a hex frame for sendtoble, and useOnce decrements the
 * count after a use.
 */
package com.garbevex.talnodor.bsi_na;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class GlobalBLE extends Application {

    /**
     * Service that must contain the write characteristic below; both are looked up again on every
     * send.
     */
    private UUID SERVICE_UUID = UUID.fromString("6e40fff0-b5a3-f393-e0a9-e50e24dcca9e");

    private UUID WCHAR_UUID = UUID.fromString("6e40fff3-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Starts empty so lookups made before any set simply find nothing.
     */
    private List<BluetoothGatt> arr_gatt;
    {arr_gatt = new ArrayList<>();}

    public void setGlobalBLEarray(List<BluetoothGatt> new_arr_gatt) {
        // Keeps the caller's list object itself, so later changes the caller makes to it are seen
        // here.
        arr_gatt = new_arr_gatt;
        Log.e("TAG", "GlobalBLE :: setGlobalBLEarray 設定成功");
    }

    /**
     * Scans every entry without stopping, so if two connections share an address the last one
     * wins; returns null when none match. MAC must not be null.
     */
    public BluetoothGatt getMACtoGATT(String MAC) {
        BluetoothGatt MACgatt = null;
        for (BluetoothGatt blegatt: arr_gatt) {
            String arr_MAC = blegatt.getDevice().getAddress();
            if (MAC.equals(arr_MAC)) {
                MACgatt = blegatt;
            }
        }
        return MACgatt;
    }

    public List<BluetoothGatt> getGlobalBLEarray() {
        return arr_gatt;
    }

    /**
     * True only means the write was handed to the GATT object, not that the device got it. False
     * when no connection matches, the characteristic is missing, or anything throws, such as a
     * null service from getService.
     */
    public boolean sendtoble(String MAC, byte[] arr) {
        BluetoothGatt bleGatt = null;
        for (BluetoothGatt blegatt: arr_gatt){
            String arr_MAC = blegatt.getDevice().getAddress();
            if(MAC.equals(arr_MAC)){
                bleGatt = blegatt;
                Log.e("TAG", "在ARRAY中");
            }
        }
        if (bleGatt == null) {
            Log.e("TAG", "沒在ARRAY中");
            return false;
        }
        try {
            BluetoothGattService service = bleGatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic Wchar = service.getCharacteristic(WCHAR_UUID);
            if (Wchar != null) {
                Wchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                Wchar.setValue(arr);
                bleGatt.writeCharacteristic(Wchar);
                Log.e("TAG", "SEND");
                return true;
            } else{
                Log.e("TAG", "沒進W");
                return false; }
        } catch (Exception e) { return false; }
    }

    /**
     * Does nothing when no record is stored for this MAC, which also keeps the substring calls
     * below from failing on an empty string.
     */
    public void reload_status(BluetoothGatt blegatt){
        String MAC = blegatt.getDevice().getAddress();
        SharedPreferences userPrefs = getSharedPreferences("User", MODE_PRIVATE);
        SharedPreferences pwdPrefs = getSharedPreferences("Pwd", MODE_PRIVATE);
        SharedPreferences serPwdPrefs = getSharedPreferences("SerPwd", MODE_PRIVATE);
        SharedPreferences openCountPrefs = getSharedPreferences("OpenCount", MODE_PRIVATE);
        String ser = userPrefs.getString("security", "N");
        String code = pwdPrefs.getString(MAC, "");
        if ("".equals(code))
            return;
        String sp = serPwdPrefs.getString(MAC, "");
        // Length of the stored security password, placed after a "0"; a 6-character password gives
        // "06".
        String len = Integer.toString(sp.length());
        String pwd = code.substring(0, 4);
        String id = code.substring(30, 34);
        // Ends in "4E" when the device may not be opened now; the branches below replace that last
        // byte.
        String data = "4106" + id + pwd + "0C" + "4E";
        boolean ico = isCanOpen(MAC);
        String ucount = openCountPrefs.getString(MAC, "");

        if(ico) {
            if("Y".equals(ser)){
                data = "4106" + id + pwd + "0C" + "0" + len;
                Log.e("Tag", "更新STATUS:SecurityOpen  剩餘:" + ucount);
            } else {
                data = "4106" + id + pwd + "0C" + "00";
                Log.e("Tag", "更新STATUS:SlideOpen  剩餘:" + ucount);
            }
        }
        else
            Log.e("Tag", "更新STATUS:NoOpen  剩餘:" + ucount);
        // Appends the checksum from sub_ble.crc over the frame so far, then the closing "7D".
        String senddata = data + sub_ble.crc(data) + "7D";

        sendtoble(MAC, sub_ble.string2HexBytes(senddata));

    }

    /**
     * Needs a record of at least 34 characters: 0-4 password, 4-14 start and 14-24 end in epoch
     * seconds, 24 user type, 25-27 use count, 27-30 weekday mask, 30-34 id. User type 2 passes at
     * once; others must be inside the window, on an allowed weekday, with a remaining count above
     * zero.
     */
    public boolean isCanOpen(String MAC){
        SharedPreferences pwdPrefs = getSharedPreferences("Pwd", MODE_PRIVATE);
        SharedPreferences openCountPrefs = getSharedPreferences("OpenCount", MODE_PRIVATE);
        String code = pwdPrefs.getString(MAC, "");

        String open = openCountPrefs.getString(MAC, "");

        String pwd = code.substring(0,4);
        long start = Long.parseLong(code.substring(4, 14));
        long end = Long.parseLong(code.substring(14, 24));
        Integer user = Integer.parseInt(code.substring(24, 25));
        Integer OpenCount = Integer.parseInt(code.substring(25, 27));
        String date = code.substring(27, 30);
        String id = code.substring(30, 34);

        long NowStamp = Long.parseLong(getNowStamp());
        // The first check for a device seeds its count from the record, so "05" is stored as "5";
        // later calls keep the decremented value.
        if("".equals(open)){
            openCountPrefs.edit().putString(MAC, OpenCount.toString()).apply();
        }
        if(user == 2) {
            Log.e("TAG_isCaOpen", "配對者");
            return true;
        }
        // Both ends are inclusive: a time equal to start or end still passes.
        if(start > NowStamp || end < NowStamp) {
            Log.e("TAG_isCaOpen", "期間錯誤");
            return false;
        }
        if(!"Y".equals(int2date(date))){
            Log.e("TAG_isCaOpen", "日期錯誤");
            return false;
        }
        open = openCountPrefs.getString(MAC, "");
        if("".equals(open) || Integer.parseInt(open) <= 0) {return false;}
        else {
            Log.e("TAG_isCaOpen", "次數:" + open);
            return true;
        }
    }

    /**
     * Same checks as isCanOpen, returned as a code: 0 allowed, 1 outside the window or no uses
     * left, 2 not allowed on this weekday.
     */
    public int isCanOpen_status(String MAC){
        SharedPreferences pwdPrefs = getSharedPreferences("Pwd", MODE_PRIVATE);
        SharedPreferences openCountPrefs = getSharedPreferences("OpenCount", MODE_PRIVATE);
        String code = pwdPrefs.getString(MAC, "");

        String open = openCountPrefs.getString(MAC, "");

        String pwd = code.substring(0,4);
        long start = Long.parseLong(code.substring(4, 14));
        long end = Long.parseLong(code.substring(14, 24));
        Integer user = Integer.parseInt(code.substring(24, 25));
        Integer OpenCount = Integer.parseInt(code.substring(25, 27));
        String date = code.substring(27, 30);
        String id = code.substring(30, 34);

        long NowStamp = Long.parseLong(getNowStamp());
        if("".equals(open)){
            openCountPrefs.edit().putString(MAC, OpenCount.toString()).apply();
        }
        if(user == 2) {
            Log.e("TAG_isCaOpen", "配對者");
            return 0;
        }
        if(start > NowStamp || end < NowStamp) {
            Log.e("TAG_isCaOpen", "期間錯誤");
            return 1;
        }
        if(!"Y".equals(int2date(date))){
            Log.e("TAG_isCaOpen", "日期錯誤");
            return 2;
        }
        open = openCountPrefs.getString(MAC, "");
        if("".equals(open) || Integer.parseInt(open) <= 0) {
            return 1;
        }
        else {
            Log.e("TAG_isCaOpen", "次數:" + open);
            return 0;
        }
    }

    /**
     * Runs the same gate as isCanOpen and changes nothing for user type 2, outside the window or
     * on a disallowed weekday. A count of "3" becomes "2", "1" becomes "0", and zero stays zero.
     */
    public void useOnce(String MAC){
        SharedPreferences pwdPrefs = getSharedPreferences("Pwd", MODE_PRIVATE);
        SharedPreferences openCountPrefs = getSharedPreferences("OpenCount", MODE_PRIVATE);
        String code = pwdPrefs.getString(MAC, "");

        String open = openCountPrefs.getString(MAC, "");

        String pwd = code.substring(0,4);
        long start = Long.parseLong(code.substring(4, 14));
        long end = Long.parseLong(code.substring(14, 24));
        Integer user = Integer.parseInt(code.substring(24, 25));
        Integer OpenCount = Integer.parseInt(code.substring(25, 27));
        String date = code.substring(27, 30);
        String id = code.substring(30, 34);

        long NowStamp = Long.parseLong(getNowStamp());
        if("".equals(open)){
            openCountPrefs.edit().putString(MAC, OpenCount.toString()).apply();
        }
        if(user == 2) {Log.e("Tag","配對者"); return;}
        if(start > NowStamp || end < NowStamp) {return;}
        if(!"Y".equals(int2date(date))){ return;}
        open = openCountPrefs.getString(MAC, "");
        // "99" means unlimited uses
        if("".equals(open) || "99".equals(open)){return;}
        else {
            Integer remaining = Integer.parseInt(open);
            if(remaining > 0) {
                remaining = remaining - 1;
                Log.e("TAG_USEonce", "STAMP:"+remaining.toString());
                openCountPrefs.edit().putString(MAC, remaining.toString()).apply();
            }
        }
    }

    /**
     * Whole seconds since the epoch as a decimal string, the same unit as the record's start and
     * end fields.
     */
    public String getNowStamp() {
        Calendar calendar = Calendar.getInstance();
        String STAMP = Long.toString(calendar.getTimeInMillis() / 1000L);
        Log.e("TAG_getNowStamp", "STAMP:"+STAMP);
        return STAMP;
    }

    /**
     * Reads the field as a bitmask where 1 is Sunday and 64 is Saturday, and returns "Y" if
     * today's bit is set. For "065", 64 marks index 6 and the remaining 1 marks index 0, so only
     * Saturday and Sunday pass.
     */
    public String int2date(String select_date){
        int date = Integer.parseInt(select_date);
        String dateofweek[] = {"N","N","N","N","N","N","N"};
        if(date >= 64){
            dateofweek[6] = "Y";
            date = date - 64;
        }
        if(date >= 32){
            dateofweek[5] = "Y";
            date = date - 32;
        }
        if(date >= 16){
            dateofweek[4] = "Y";
            date = date - 16;
        }
        if(date >= 8){
            dateofweek[3] = "Y";
            date = date - 8;
        }
        if(date >= 4){
            dateofweek[2] = "Y";
            date = date - 4;
        }
        if(date >= 2){
            dateofweek[1] = "Y";
            date = date - 2;
        }
        if(date >= 1){
            dateofweek[0] = "Y";
        }
        // Calendar numbers Sunday to Saturday as 1 to 7, so subtracting 1 gives the array index.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        return dateofweek[day];
    }


}
