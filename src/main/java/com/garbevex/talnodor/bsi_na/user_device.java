/*
 * Shows one paired lock, chosen by the MAC stored in the "User" preferences, and lets the user
 * unlock it, rename it, change its security code, open the key-sending screen or delete it.
 * onCreate reads the lock's fixed-width code string from the "Pwd" preferences and cuts it into
 * password, start, end, role, weekday mask and id fields. It also picks the English or Chinese
 * text arrays, sizes images from the screen width and, when a GATT link exists, sends a status
 * request. onClick then routes each tapped view to the unlock frame, the key screen or one of
 * three dialogs, all of which rely on the select_ fields that onCreate filled.
 */
package com.garbevex.talnodor.bsi_na;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodor.pt_kevlok.R;

public class user_device extends AppCompatActivity implements View.OnClickListener{

    private BluetoothGatt select_gatt;
    /**
     * The select_ fields are set once in onCreate from preferences keyed by select_MAC and are
     * read later by the click handlers and dialogs.
     */
    private String select_MAC,select_pwd,str_pwd,str_err,select_code,str_id,str_user,select_start,select_end,select_user,
                   select_date,select_id;
    private String[] string_arr,string_date;
    /**
     * The Chinese and English arrays must keep the same order, because code reads them by index.
     * Index 0 and 1 are the admin and guest labels, 2 to 5 are the delete dialog, 8 is the rename
     * title and 9 the no-permission toast. Index 10 labels role "2", 11 and 12 are the unlock
     * refusals, and 13 to 15 are the button captions.
     */
    private String[] string_arr_zh={"管理者　　","訪客　　","提醒","是否刪除?",     "確定", "取消",  "鑰匙不匹配",  "尚未開放此功能!", "請輸入設備名稱", "沒有權限" ,"配對者"  ,"您的鑰匙已失效" , "您今日無開門權限" ,
                                    "編輯名稱","派送鑰匙","刪除鎖具"};
    private String[] string_arr_en={"Admin　　", "Guest　　", "Alerm",  "Deleted?", "Checked","Cancle", "Key doesn't match", "This feature has not been opened yet!", "Enter device name","Permission denied","Admin", "Your key is expired"  ,"You don’t have access authority today",
                                    "Edit Name","Send Key","Delete Lock"};
    /**
     * Sunday comes first so that index n matches bit value 2^n in the weekday mask decoded in
     * onCreate.
     */
    private String[] string_date_zh={"日.","一.","二.","三.","四.","五.","六."};
    private String[] string_date_en={"Sun ","Mon ","Tue ","Wed ","Thu ","Fri ","Sat "};

    private ImageView img_power,img_powerrectangle,btn_edit,btn_send,btn_del,lock_img,user_img;
    private TextView  txt_devicename,txt_date,txt_ser,txt_user,txt_username,txt_deletelock,txt_sendkey,txt_editname;
    private boolean  locked =false;
    /**
     * Replaced by the screen width in onCreate; every image size limit is a fraction of it.
     */
    private int wh = 200;//像素

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //获取sharedpreferences中的数据
        SharedPreferences preferences = getSharedPreferences("User", Context.MODE_PRIVATE);
        String lang = preferences.getString("lang", "en");//语言版本
        select_MAC= preferences.getString("device_address","");//MAC位址

        SharedPreferences sp = getSharedPreferences("Pwd", Context.MODE_PRIVATE);
        SharedPreferences spwd = getSharedPreferences("SerPwd", Context.MODE_PRIVATE);
        // Defaults to "11" and is written straight back, so SerPwd always has an entry for this
        // MAC once the screen opens.
        String ser_pwd = spwd.getString(select_MAC,"11");
        spwd.edit().putString(select_MAC, ser_pwd).apply();
        // The code is fixed-width: characters 0–3 are the password, 4–13 the start, 14–23 the end,
        // 24 the role, 27–29 a three-digit weekday mask and 30–33 the id. Characters 25–26 are not
        // read here. A missing entry gives "", and any string shorter than 34 characters makes
        // substring throw, so onCreate fails.
        select_code=  sp.getString(select_MAC,"");
        select_pwd = select_code.substring(0,4);
        select_start = select_code.substring(4,14);
        select_end = select_code.substring(14,24);
        select_user = select_code.substring(24,25);
        select_date = select_code.substring(27,30);
        select_id = select_code.substring(30,34);


        setContentView(R.layout.main_user_device);

        super.onCreate(savedInstanceState);

        //选择默认的语言版本
        if ("en".equals(lang)){
            string_arr = string_arr_en;
            string_date = string_date_en;
        }
        else
        {
            string_arr = string_arr_zh;
            string_date = string_date_zh;
        }


        Toolbar toolbar = findViewById(R.id.toolbar);//找到Toolbar
        setSupportActionBar(toolbar);//toolbar作为ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() //导航键点击事件
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // With a width of 1080, the lock image is capped at 540, the power rectangle at 360, the
        // power icon at 108 and each action button at 216 pixels.
        wh = dm.widthPixels;

        lock_img = findViewById(R.id.imageView1);
        lock_img.setAdjustViewBounds(true);
        lock_img.setMaxHeight(wh/2);
        lock_img.setMaxWidth(wh/2);
        lock_img.setOnClickListener(this);

        img_powerrectangle = findViewById(R.id.img_powerrectangle);
        img_powerrectangle.setAdjustViewBounds(true);
        img_powerrectangle.setMaxHeight(wh/3);
        img_powerrectangle.setMaxWidth(wh/3);





        img_power =findViewById(R.id.img_power);
        img_power.setAdjustViewBounds(true);
        img_power.setMaxHeight(wh/10);
        img_power.setMaxWidth(wh/10);

        txt_devicename= findViewById(R.id.txt_devicename);
        txt_date= findViewById(R.id.txt_date);
        txt_ser = findViewById(R.id.txt_ser);
        txt_ser.setOnClickListener(this);

        user_img = findViewById(R.id.imageView_user) ;
        user_img.setAdjustViewBounds(true);//设置Viewimg可以调整
        user_img.setMaxHeight(wh/12);//设置img最大高度
        user_img.setMaxWidth(wh/8);//设置img最大宽度

        txt_user = findViewById(R.id.txt_user);
        txt_username = findViewById(R.id.txt_username);

        btn_edit = findViewById(R.id.imgbtn_edit);
        btn_edit.setAdjustViewBounds(true);
        btn_edit.setMaxWidth(wh/5);
        btn_edit.setMaxHeight(wh/5);
        btn_edit.setOnClickListener(this);

        btn_send = findViewById(R.id.imgbtn_send);
        btn_send.setAdjustViewBounds(true);
        btn_send.setMaxWidth(wh/5);
        btn_send.setMaxHeight(wh/5);
        btn_send.setOnClickListener(this);

        btn_del = findViewById(R.id.imgbtn_del);
        btn_del.setAdjustViewBounds(true);
        btn_del.setMaxWidth(wh/5);
        btn_del.setMaxHeight(wh/5);
        btn_del.setOnClickListener(this);
        txt_editname = findViewById(R.id.txt_editname);
        txt_editname.setText(string_arr[13]);
        txt_sendkey = findViewById(R.id.txt_sendkey);
        txt_sendkey.setText(string_arr[14]);
        txt_deletelock = findViewById(R.id.txt_deletelock);
        txt_deletelock.setText(string_arr[15]);


        // Roles "1" and "2" share the admin icon but get different labels, and any other value
        // shows the guest icon. The same two roles are the only ones allowed through Send Key in
        // onClick.
        if ("1".equals(select_user)) {

            user_img.setImageResource(R.drawable.png_admin);
            txt_user.setText(string_arr[0]);

        }else if ("2".equals(select_user)) {
            user_img.setImageResource(R.drawable.png_admin);
            txt_user.setText(string_arr[10]);

        } else {
            user_img.setImageResource(R.drawable.png_guest);
            txt_user.setText(string_arr[1]);

        }

        // Decodes the weekday mask from the highest bit down, prepending each day, so the text
        // ends up ordered Sunday to Saturday. For example, "065" gives 65: 64 adds Sat and leaves
        // 1, and 1 prepends Sun, giving "Sun Sat ". A non-numeric field makes parseInt throw.
        int date = Integer.parseInt(select_date);
        if (date >= 64) {
            select_date = string_date[6];
            date = date - 64;
        } else {
            select_date = "";
        }
        if (date >= 32) {
            select_date = string_date[5] + select_date;
            date = date - 32;
        }
        if (date >= 16) {
            select_date = string_date[4] + select_date;
            date = date - 16;
        }
        if (date >= 8) {
            select_date = string_date[3] + select_date;
            date = date - 8;
        }
        if (date >= 4) {
            select_date = string_date[2] + select_date;
            date = date - 4;
        }
        if (date >= 2) {
            select_date = string_date[1] + select_date;
            date = date - 2;
        }
        if (date >= 1) {
            select_date = string_date[0] + select_date;
            date = date - 1;
        }
        txt_date.setText(select_date);

        // Shows the stored security code, which is "11" until the user sets one.
        txt_ser.setText("Security Code: "+ser_pwd);

        txt_username.setText("");

        SharedPreferences mySharedPreferences= getSharedPreferences("Name",
                Activity.MODE_PRIVATE);
        // Falls back to "KevLok", the same value checkdel writes when the lock is deleted.
        txt_devicename.setText(mySharedPreferences.getString(select_MAC, "KevLok"));

        // The status request is sent only while GATT holds a link for this MAC; the frame is a
        // fixed hex string.
        select_gatt = ((GlobalBLE) getApplication()).getMACtoGATT(select_MAC);
        if (select_gatt != null)
        {
            //连接后读状态
            String send_str = "410500000000044a7d";
            byte[] send_arr = sub_ble.string2HexBytes(send_str);
            ((GlobalBLE) getApplication()).sendtoble(select_MAC, send_arr);
        }


    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imageView1:

                // The status is taken from GlobalBLE for this MAC. 1 shows the expired-key toast,
                // 2 the no-access-today toast, and 0 allows the unlock; any other value does
                // nothing.
                int ico = ((GlobalBLE) getApplication()).isCanOpen_status(select_MAC);
                if (ico == 1) {
                    Toast toast = Toast.makeText(getApplicationContext(), string_arr[11], Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else if (ico == 2) {
                    Toast toast = Toast.makeText(getApplicationContext(), string_arr[12], Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else if (!locked &&(ico == 0) ) {
                    locked = true;
                            lock_img.setImageResource(R.drawable.png_unlock);

                    // The frame is "4105", then the 4-character id and the 4-character password,
                    // then "01". The result of sub_ble.crc over that text is appended, followed by
                    // "7d". With id "0001" and password "1234", the data is "41050001123401"
                    // before the CRC.
                    String data = "4105" + select_id + select_pwd + "01";
                    String CRC = sub_ble.crc(data);
                    String OUT = data + CRC + "7d";
                    byte[] send_arr = sub_ble.string2HexBytes(OUT);
                    ((GlobalBLE) getApplication()).sendtoble(select_MAC, send_arr);

                    //5秒后自动锁定
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            locked = false;
                            lock_img.setImageResource(R.drawable.png_lock);
                        }
                    }, 5000);

                }


                break;
            case R.id.txt_ser:
                btn_listening_ser();break;
            case R.id.imgbtn_edit:editname();break;
            case R.id.imgbtn_send:

                // Only roles "1" and "2" may open the keyring screen; others get the
                // permission-denied toast.
                if("1".equals(select_user) || "2".equals(select_user))
                {
                Intent intent= new Intent();
                intent.setClass(user_device.this,keyring.class);
                startActivity(intent);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), string_arr[9], Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.imgbtn_del: checkdel();break;

        }

    }
    private void editname()
    {
        final EditText editText = new EditText(this);
        AlertDialog.Builder inputDialog =
                new AlertDialog.Builder(this);
        inputDialog.setTitle(string_arr[8]).setView(editText);
        inputDialog.setPositiveButton(
                string_arr[4],
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String NAME=editText.getText().toString();
                        // An empty name is ignored, and the dialog closes in either case. The new
                        // name goes into "Name" under this MAC, where onCreate reads it on the
                        // next visit.
                        if ( NAME.length()!=0)
                        {
                            //庫名稱存入資料
                            SharedPreferences mySharedPreferences= getSharedPreferences("Name",
                                    Activity.MODE_PRIVATE);
                            mySharedPreferences.edit().putString(select_MAC, NAME).apply();

                            txt_devicename.setText(NAME);
                        }
                    }
                }).show();
    }
    private void btn_listening_ser()
    {
        final EditText editText = new EditText(this);
        // The length filter and the numeric input type mean typed text is never longer than four
        // digits, so only the non-empty part of the check below can fail.
        final InputFilter[] filter = {new InputFilter.LengthFilter(4)};
        editText.setFilters(filter);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog.Builder inputDialog =
                new AlertDialog.Builder(this);
        inputDialog.setTitle("Security Code").setView(editText);
        inputDialog.setPositiveButton(
                string_arr[4],
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String PWD=editText.getText().toString();
                        if ( PWD.length()<=4 && PWD.length()>0)
                        {

                            //安全碼存入資料
                            SharedPreferences mySharedPreferences= getSharedPreferences("SerPwd",
                                    Activity.MODE_PRIVATE);
                            // Stored under the same MAC key that onCreate reads, replacing the
                            // "11" default.
                            mySharedPreferences.edit().putString(select_MAC, PWD).apply();

                            txt_ser.setText("Security Code: "+PWD);

                            //刷新
                            // The status is reloaded only when a GATT connection exists for this
                            // MAC. Otherwise the new code is only saved.
                            select_gatt = ((GlobalBLE) getApplication()).getMACtoGATT(select_MAC);//有連接的情況
                            if (select_gatt != null)
                            {

                                //發送命令
                                ((GlobalBLE) getApplication()).reload_status(select_gatt);

                            }
                        }
                    }
                }).show();
    }

    private void checkdel()
    {
        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(this);
        normalDialog.setTitle(string_arr[2]);
        normalDialog.setMessage(string_arr[3]);
        normalDialog.setPositiveButton(string_arr[4],
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Deleting removes this MAC's entries from Pwd, SerPwd and OpenCount, so
                        // the lock's code is gone before finish.
                        SharedPreferences mySharedPreferences= getSharedPreferences("Pwd",
                                Activity.MODE_PRIVATE);
                        mySharedPreferences.edit().remove(select_MAC).apply();
                        SharedPreferences nSharedPreferences= getSharedPreferences("Name",
                                Activity.MODE_PRIVATE);
                        // The name is reset rather than removed, so any later read still finds
                        // "KevLok".
                        nSharedPreferences.edit().putString(select_MAC, "KevLok").apply();
                        SharedPreferences sSharedPreferences= getSharedPreferences("SerPwd",
                                Activity.MODE_PRIVATE);
                        sSharedPreferences.edit().remove(select_MAC).apply();
                        SharedPreferences cSharedPreferences= getSharedPreferences("OpenCount",
                                Activity.MODE_PRIVATE);
                        cSharedPreferences.edit().remove(select_MAC).apply();
                        // The three per-device preference files are named by the MAC plus a suffix
                        // and are cleared as a whole.
                        SharedPreferences appkeySharedPreferences= getSharedPreferences(select_MAC+"appkey",
                                Activity.MODE_PRIVATE);
                        appkeySharedPreferences.edit().clear().apply();
                        SharedPreferences oneskeySharedPreferences= getSharedPreferences(select_MAC+"Oncekey",
                                Activity.MODE_PRIVATE);
                        oneskeySharedPreferences.edit().clear().apply();
                        SharedPreferences foreverkeySharedPreferences= getSharedPreferences(select_MAC+"PMkey",
                                Activity.MODE_PRIVATE);
                        foreverkeySharedPreferences.edit().clear().apply();
                        // apply writes asynchronously, but the in-memory preferences already
                        // reflect every removal when the activity closes.
                        finish();
                    }
                });
        // The cancel button has an empty listener, so it only dismisses the dialog and nothing is
        // deleted.
        normalDialog.setNegativeButton(string_arr[5],
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        normalDialog.show();

    }
}
