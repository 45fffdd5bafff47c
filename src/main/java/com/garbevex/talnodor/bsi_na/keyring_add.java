package com.garbevex.talnodor.bsi_na;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.talnodor.pt_kevlok.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Makes a 34-digit key for the selected lock and keeps it, with its name, in the lock's appkey
 * file. Layout as in GlobalBLE.isCanOpen: pwd, start, end, role, count, weekday mask, id.
 */
public class keyring_add extends AppCompatActivity {
    private String select_MAC, select_pwd, select_id;
    private String[] string_arr;
    /**
     * 0-5 labels, 6-11 messages. Both arrays keep the same order.
     */
    private String[] string_arr_en = {"Name", "Start (yyyy-MM-dd HH:mm:ss)", "End (yyyy-MM-dd HH:mm:ss)", "Admin",
            "Openings (1-99, 99 = unlimited)", "Save", "Name must be 1-15 characters", "Wrong date",
            "End is before start", "Openings must be 1-99", "Choose a weekday", "No free key"};
    private String[] string_arr_zh = {"名稱", "開始 (yyyy-MM-dd HH:mm:ss)", "結束 (yyyy-MM-dd HH:mm:ss)", "管理者",
            "開門次數 (1-99, 99 = 無限)", "儲存", "名稱須為1-15字", "日期錯誤",
            "結束早於開始", "次數須為1-99", "請選擇星期", "鑰匙已滿"};
    private String[] string_date_en = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private String[] string_date_zh = {"日", "一", "二", "三", "四", "五", "六"};
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private EditText edt_name, edt_start, edt_end, edt_count;
    private CheckBox chk_admin;
    private CheckBox[] chk_day = new CheckBox[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sp_user = getSharedPreferences("User", MODE_PRIVATE);
        String lang = sp_user.getString("lang", "en");
        select_MAC = sp_user.getString("device_address", "");
        String code = getSharedPreferences("Pwd", MODE_PRIVATE).getString(select_MAC, "");
        select_pwd = code.substring(0, 4);
        select_id = code.substring(30, 34);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_keyring_add);
        sdf.setLenient(false);
        String[] string_date;
        if ("en".equals(lang)) {
            string_arr = string_arr_en;
            string_date = string_date_en;
        } else {
            string_arr = string_arr_zh;
            string_date = string_date_zh;
        }
        edt_name = findViewById(R.id.edt_name);
        edt_name.setHint(string_arr[0]);
        edt_start = findViewById(R.id.edt_start);
        edt_start.setHint(string_arr[1]);
        edt_end = findViewById(R.id.edt_end);
        edt_end.setHint(string_arr[2]);
        chk_admin = findViewById(R.id.chk_admin);
        chk_admin.setText(string_arr[3]);
        edt_count = findViewById(R.id.edt_count);
        edt_count.setHint(string_arr[4]);
        ((Button) findViewById(R.id.btn_save)).setText(string_arr[5]);
        for (int i = 0; i < 7; i++) {
            int resID = getResources().getIdentifier("chk_day" + i, "id", getApplicationContext().getPackageName());
            chk_day[i] = findViewById(resID);
            chk_day[i].setText(string_date[i]);
        }
    }

    public void btn_save(View view) {
        String name = edt_name.getText().toString();
        if (name.length() < 1 || name.length() > 15) {
            toast(6);
            return;
        }
        long start, end;
        try {
            start = sdf.parse(edt_start.getText().toString()).getTime() / 1000L;
            end = sdf.parse(edt_end.getText().toString()).getTime() / 1000L;
        } catch (ParseException e) {
            toast(7);
            return;
        }
        if (end < start) {
            toast(8);
            return;
        }
        int count;
        try {
            count = Integer.parseInt(edt_count.getText().toString());
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count < 1 || count > 99) {
            toast(9);
            return;
        }
        // Bit i is weekday i, Sunday first: 1 Sunday ... 64 Saturday.
        int mask = 0;
        for (int i = 0; i < 7; i++) {
            if (chk_day[i].isChecked()) {
                mask += 1 << i;
            }
        }
        if (mask == 0) {
            toast(10);
            return;
        }
        SharedPreferences keydb = getSharedPreferences(select_MAC + "appkey", MODE_PRIVATE);
        String idx = null;
        for (int i = 0; i < 10 && idx == null; i++) {
            if ("".equals(keydb.getString(Integer.toString(i), ""))) {
                idx = Integer.toString(i);
            }
        }
        if (idx == null) {
            toast(11);
            return;
        }
        String role = chk_admin.isChecked() ? "1" : "0";
        String key = select_pwd + String.format("%010d%010d", start, end) + role
                + String.format("%02d%03d", count, mask) + select_id;
        keydb.edit().putString(idx, key + "Ⓒ" + name).apply();
        // show_pwd shows the new key once.
        getSharedPreferences("User", MODE_PRIVATE).edit().putString("onepwd", key).apply();
        Intent intent = new Intent();
        intent.setClass(keyring_add.this, show_pwd.class);
        startActivity(intent);
        finish();
    }

    private void toast(int i) {
        Toast.makeText(getApplicationContext(), string_arr[i], Toast.LENGTH_SHORT).show();
    }
}
