/*
 * Shows up to three pages of stored codes for the device whose address is saved in the "User"
 * preferences. Each page reads its own preferences file, named by that address plus a suffix.
 * onCreate slices the device's own record from "Pwd" into fields, compacts the first store and
 * builds one or three pages by user type. onResume then refills each page's ten fixed table rows
 * from storage. Adding or deleting a code on the second or third page first sends a framed hex
 * command through the application's GlobalBLE, and changes storage only when that send returns
 * true.
 */
package com.garbevex.talnodor.bsi_na;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.talnodor.pt_kevlok.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class keyring extends AppCompatActivity {
    /**
     * Device address from the "User" preferences, or empty when none is saved; it is the key into
     * "Pwd" and the prefix of the three store names "appkey", "PMkey" and "Oncekey".
     */
    private String select_MAC ;
    /**
     * Whole record stored under the device address in "Pwd"; the fields below are fixed-width
     * slices of it taken in onCreate. select_pwd (characters 0–3) and select_id (30–33) begin
     * every command sent from this screen.
     */
    private String select_code;
    private String select_pwd;
    private String select_start;
    private String select_end;
    private String select_user;
    /**
     * Three-character decimal weekday mask, turned into day labels by int2date.
     */
    private String select_date;
    private String select_id;
    /**
     * Seven day labels for the chosen language; index 0 matches mask bit 1 and index 6 matches bit
     * 64.
     */
    private String[] string_date;

    private String[] string_date_zh = {"日.","一.","二.","三.","四.","五.","六."};
    /**
     * Dialog texts in a fixed order shared by both languages: 0 delete title, 1 confirm, 2 cancel,
     * 3 add title, 4 rename title.
     */
    private String[] arr_alerm;

    private String[] string_date_en={"Sun ","Mon ","Tue ","Wed ","Thu ","Fri ","Sat "};
    private String[] arr_alerm_en = {"Deleted?","Confirm","Cancel","Add new password","Please edit a name for this code"};
    private String[] arr_alerm_zh = {"是否刪除?","確定","取消","新增新密碼","編輯密碼名稱"};

    /**
     * Index i holds row c0N_tr0i of page N; initN adds the rows in slot order 0 to 9, so the
     * tablein methods can address a row by slot number.
     */
    private ArrayList<TableRow> arr_c01row = new ArrayList<>();
    private ArrayList<TableRow> arr_c02row = new ArrayList<>();
    private ArrayList<TableRow> arr_c03row = new ArrayList<>();

    /**
     * Pages in swipe order; the adapter keeps this same list object.
     */
    private ArrayList<View> pageList;
    private ViewPager mViewpager;
    private View layout_01,layout_02,layout_03;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any language value other than "en" selects the Chinese labels and dialog texts.
        SharedPreferences sp_user = getSharedPreferences("User",MODE_PRIVATE);
        String lang = sp_user.getString("lang", "en");

        select_MAC = sp_user.getString("device_address","");

        SharedPreferences Pwd = getSharedPreferences("Pwd",MODE_PRIVATE);

        // The slices below need a record of at least 34 characters; characters 25 and 26 are not
        // read.
        select_code = Pwd.getString(select_MAC,"");
        select_pwd = select_code.substring(0,4);
        select_start = select_code.substring(4,14);
        select_end = select_code.substring(14,24);
        select_user = select_code.substring(24,25);
        select_date = select_code.substring(27,30);
        select_id = select_code.substring(30,34);

        setContentView(R.layout.main_keyring);

        super.onCreate(savedInstanceState);

        if ("en".equals(lang)){
            string_date = string_date_en;
            arr_alerm = arr_alerm_en;
        } else {
            string_date = string_date_zh;
            arr_alerm = arr_alerm_zh;
        };

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs before any table is filled, so stored app keys sit in consecutive slots starting at
        // "0".
        check_appkey();

        mViewpager = findViewById(R.id.pager);

        pageList = new ArrayList<>();

        // Inflated without a parent; the adapter attaches each page to the pager when it is shown.
        layout_01 = LayoutInflater.from(this).inflate(R.layout.content_keyring_01,null);
        layout_02 = LayoutInflater.from(this).inflate(R.layout.content_keyring_02,null);
        layout_03 = LayoutInflater.from(this).inflate(R.layout.content_keyring_03,null);

        // User type "1" gets only the first page, type "2" gets all three; any other value leaves
        // the pager empty and no rows set up.
        if ("1".equals(select_user)){
            pageList.add(layout_01);
            init1();
        } else if ("2".equals(select_user)){
            pageList.add(layout_01);
            pageList.add(layout_02);
            pageList.add(layout_03);

            init1();
            init2();
            init3();
        };
        // The pages are fixed from here on, because the adapter holds the same list that was
        // filled above.
        MyViewPagerAdapter mAdapter = new MyViewPagerAdapter(pageList);
        mViewpager.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilled on every resume, so codes saved by keyring_add appear on return; the methods
        // called must match the pages built in onCreate.
        if ("1".equals(select_user)){
            func_c01tablein();
        } else if ("2".equals(select_user)){
            func_c01tablein();
            func_c02tablein();
            func_c03tablein();
        };
    }

    /**
     * Serves the prebuilt page views. instantiateItem attaches a view and returns that view as its
     * key, so isViewFromObject compares by identity and destroyItem detaches the same view. Views
     * are reused rather than recreated, so row contents stay put while a page is off screen.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private List<View> datas;
        public MyViewPagerAdapter(List<View> datas) {
            this.datas=datas;
        }
        @Override
        public int getCount() {
            return datas.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(datas.get(position));
            return datas.get(position);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(datas.get(position));
        }
    }

    /**
     * Finds rows c01_tr00 to c01_tr09 by resource name, hides each until filled and records it at
     * its slot index. A tap shares the code, a long press asks to delete it.
     */
    public void init1(){
        for(Integer i = 0;i < 10;i++){

            String trName = "c01_tr0" + Integer.toString(i);
            // A fresh final copy per pass, so each row's listeners act on their own slot.
            final Integer sid = i;

            int resID1 = getResources().getIdentifier(trName, "id", getApplicationContext().getPackageName());
            final TableRow tr = layout_01.findViewById(resID1);
            tr.setVisibility(View.GONE);
            arr_c01row.add(tr);

            tr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences keyname_01 = getSharedPreferences(select_MAC + "appkey", MODE_PRIVATE);
                    // Values are stored as "<record>Ⓒ<name>"; only the record before the separator
                    // is shared as plain text.
                    String keydb = keyname_01.getString(Integer.toString(sid), "");
                    final String[] temp = keydb.split("Ⓒ");

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, temp[0]);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            });
            tr.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    del_01(sid);
                    return true;
                }
            });
        }
    }

    /**
     * Same row setup for page two (rows c02_tr0i): a tap renames the code, a long press deletes it
     * from the device and storage.
     */
    public void init2(){
        for(Integer i = 0;i < 10;i++) {
            String trName = "c02_tr0" + Integer.toString(i);
            final Integer sid = i;

            int resID1 = getResources().getIdentifier(trName, "id", getApplicationContext().getPackageName());
            final TableRow tr = layout_02.findViewById(resID1);
            tr.setVisibility(View.GONE);
            arr_c02row.add(tr);

            tr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editname02(sid);
                }
            });
            tr.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    del_02(sid);
                    return true;
                }
            });
        }
    }

    /**
     * Same row setup for page three (rows c03_tr0i), wired to editname03 and del_03.
     */
    public void init3() {
        for (Integer i = 0;i < 10;i++) {

            String trName = "c03_tr0" + Integer.toString(i);
            final Integer sid = i;

            int resID1 = getResources().getIdentifier(trName, "id", getApplicationContext().getPackageName());
            final TableRow tr = layout_03.findViewById(resID1);
            tr.setVisibility(View.GONE);
            arr_c03row.add(tr);

            tr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editname03(sid);
                }
            });
            tr.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    del_03(sid);
                    return true;
                }
            });
        }
    }

    /**
     * For each slot "0" to "9", a non-empty value fills row i of page one and shows it; an empty
     * slot hides the row. Child views are found by ids built from the slot, such as tr03_sDT for
     * slot 3.
     */
    public void func_c01tablein(){
        SharedPreferences keydata = getSharedPreferences(select_MAC + "appkey", MODE_PRIVATE);

        for (Integer i = 0;i < 10;i++){

            String select_code = keydata.getString(Integer.toString(i),"");

            if(!"".equals(select_code)) {

                String[] temp = select_code.split("Ⓒ");
                // The record uses the same offsets as the "Pwd" record: start and end times, user
                // flag and weekday mask.
                String select_start = temp[0].substring(4, 14);
                String select_end = temp[0].substring(14, 24);
                String select_user = temp[0].substring(24, 25);
                String select_date = temp[0].substring(27, 30);

                int resID1 = getResources().getIdentifier("tr0" + Integer.toString(i) + "_imguser", "id", getApplicationContext().getPackageName());
                ImageView img_user = layout_01.findViewById(resID1);

                int resID2 = getResources().getIdentifier("tr0" + Integer.toString(i) + "_Date", "id", getApplicationContext().getPackageName());
                TextView txt_date = layout_01.findViewById(resID2);

                int resID3 = getResources().getIdentifier("tr0" + Integer.toString(i) + "_sDT", "id", getApplicationContext().getPackageName());
                TextView txt_sDT = layout_01.findViewById(resID3);

                int resID4 = getResources().getIdentifier("tr0" + Integer.toString(i) + "_eDT", "id", getApplicationContext().getPackageName());
                TextView txt_eDT = layout_01.findViewById(resID4);

                int resID5 = getResources().getIdentifier("tr0" + Integer.toString(i) + "_keyname", "id", getApplicationContext().getPackageName());
                TextView txt_keyname = layout_01.findViewById(resID5);


                // User flag "1" gets the admin icon; every other flag gets the guest icon.
                if ("1".equals(select_user)){
                    img_user.setImageResource(R.drawable.png_admin);
                } else {
                    img_user.setImageResource(R.drawable.png_guest);
                }
                txt_date.setText(int2date(select_date));
                txt_sDT.setText(timeStampToStr(select_start));
                txt_eDT.setText(timeStampToStr(select_end));
                // The displayed name needs a part after Ⓒ in the stored value.
                txt_keyname.setText(temp[1]);
                arr_c01row.get(i).setVisibility(View.VISIBLE);
            } else {
                arr_c01row.get(i).setVisibility(View.GONE);
            };
        };
    }

    public void func_c02tablein(){
        // The PM store is keyed "01"–"09" and "0a", so slot i maps to defaultArray[i]. Values are
        // "<digits>Ⓒ<name>", written by btn_add02 and editname02.
        SharedPreferences pm_key = getSharedPreferences(select_MAC + "PMkey", MODE_PRIVATE);

        final String[] defaultArray = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "0a" };

        for (Integer i = 0;i < 10;i++){

            String PMcode = pm_key.getString(defaultArray[i],"");

            if(!"".equals(PMcode)) {

                int resID2 = getResources().getIdentifier("tr0" + Integer.toString(i) + "_c02", "id", getApplicationContext().getPackageName());
                int resID3 = getResources().getIdentifier("tr0" + Integer.toString(i) + "_c02_name", "id", getApplicationContext().getPackageName());

                String[] code = PMcode.split("Ⓒ");

                TextView txt_c02 = layout_02.findViewById(resID2);
                TextView txt_c02_name = layout_02.findViewById(resID3);

                // Pads shorter codes so the column lines up: "1234" becomes "  1234  " (8
                // characters), "12345" becomes " 12345 ", and six digits stay as they are.
                if (code[0].length() == 4)
                    code[0] = "  " + code[0] + "  ";
                else if (code[0].length() == 5)
                    code[0] = " " + code[0] + " ";
                txt_c02.setText(code[0]);
                // split drops trailing empty parts, so a code just added as "1234Ⓒ" yields one
                // element and shows an empty name.
                if (2 == code.length)
                    txt_c02_name.setText(code[1]);
                else
                    txt_c02_name.setText("");
                arr_c02row.get(i).setVisibility(View.VISIBLE);
            } else {
                arr_c02row.get(i).setVisibility(View.GONE);
            }
        }
    }

    public void func_c03tablein() {
        // Same fill as page two, read from the "Oncekey" store into layout_03.
        SharedPreferences once_key = getSharedPreferences(select_MAC + "Oncekey", MODE_PRIVATE);

        final String[] defaultArray = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "0a"};
        for (Integer i = 0;i < 10;i++){

            String Oncecode = once_key.getString(defaultArray[i],"");

            if(!"".equals(Oncecode)) {

                int resID2 = getResources().getIdentifier("tr0" + Integer.toString(i) + "_c03", "id", getApplicationContext().getPackageName());
                int resID3 = getResources().getIdentifier("tr0" + Integer.toString(i) + "_c03_name", "id", getApplicationContext().getPackageName());

                String[] code = Oncecode.split("Ⓒ");

                TextView txt_c03 = layout_03.findViewById(resID2);
                TextView txt_c03_name = layout_03.findViewById(resID3);

                if (code[0].length() == 4)
                    code[0] = "  " + code[0] + "  ";
                else if (code[0].length() == 5)
                    code[0] = " " + code[0] + " ";
                txt_c03.setText(code[0]);
                if (2 == code.length)
                    txt_c03_name.setText(code[1]);
                else
                    txt_c03_name.setText("");
                arr_c03row.get(i).setVisibility(View.VISIBLE);
            } else {
                arr_c03row.get(i).setVisibility(View.GONE);
            }
        }
    }

    // Turns the weekday bitmask (1 = first day label ... 64 = last) into a list of day labels
    public String int2date(String select_date){
        // Tests mask bits from 64 down and prepends each label, so days come out in index order;
        // without bit 64, two spaces are added at the end. English example, "005": 64 fails giving
        // "  ", 4 gives "Tue   " and leaves 1, 1 gives "Sun Tue   ".
        String txt_date = "";
        int date = Integer.parseInt(select_date);
        if (date >= 64) {
            txt_date = string_date[6];date -= 64;}else{txt_date += "  ";};
        if (date >= 32) {
            txt_date = string_date[5] + txt_date;date -= 32;}
        if (date >= 16) {
            txt_date = string_date[4] + txt_date;date -= 16;}
        if (date >= 8) {
            txt_date = string_date[3] + txt_date;date -= 8;}
        if (date >= 4) {
            txt_date = string_date[2] + txt_date;date -= 4;}
        if (date >= 2) {
            txt_date = string_date[1] + txt_date;date -= 2;}
        if (date >= 1) {
            txt_date = string_date[0] + txt_date;date -= 1;}
        return txt_date;
    }

    public static String timeStampToStr(String time) {
        // The field holds seconds since the epoch, multiplied by 1000 for milliseconds and
        // formatted in the device's default time zone; non-digit text makes Long.valueOf throw
        // NumberFormatException.
        long timeStamp = Long.valueOf(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String data = sdf.format(timeStamp*1000);
        return data;
    }

    public void btn_add01(View view){
        // Adding app keys happens in keyring_add; the new entry appears when onResume refills this
        // page.
        final Intent intent = new Intent();
        intent.setClass(keyring.this, keyring_add.class);
        startActivity(intent);
    }

    public void btn_add02(View view){
        // "00" means all ten PM slots are used, so the dialog is not opened.
        String idx = check_PMkey();
        if ("00".equals(idx)){
            return;
        }

        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setLines(1);

        AlertDialog.Builder inputDialog =
                new AlertDialog.Builder(this);
        inputDialog.setTitle(arr_alerm[3]).setView(editText);
        inputDialog.setPositiveButton(arr_alerm[1], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String content = editText.getText().toString();

                // Only codes of 4 to 6 digits are accepted; other lengths just close the dialog
                // and refresh the table.
                if (content.length()>=4 && content.length() <=6) {
                    SharedPreferences pm_key = getSharedPreferences(select_MAC + "PMkey", MODE_PRIVATE);
                    // The free slot is looked up again, since the store may have changed while the
                    // dialog was open.
                    String idx = check_PMkey();

                    if ("00".equals(idx)) {

                    } else {
                        String PWD = sub_ble.changePWD(content);
                        // Command text: "410C", device id, device password, "06", target slot,
                        // converted code; the CRC of that text and "7d" are appended before
                        // conversion to bytes.
                        String data = "410C" + select_id + select_pwd + "06" + idx + PWD;
                        String CRC = sub_ble.crc(data);
                        byte[] send_arr = sub_ble.string2HexBytes(data + CRC + "7d");

                        if (((GlobalBLE) getApplication()).sendtoble(select_MAC, send_arr) == true) {
                            // Saved with an empty name only after a successful send, so storage
                            // mirrors what the device accepted.
                            pm_key.edit().putString(idx, content + "Ⓒ").apply();
                        }
                    }
                }
                // Refreshes the table whether or not anything was saved.
                func_c02tablein();
            }
        }).show();

    }

    public void btn_add03(View view){
        // Same flow as btn_add02 for the "Oncekey" store, with command byte "07".
        String idx = check_Oncekey();
        if ("00".equals(idx)){
            return;
        }
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setLines(1);

        AlertDialog.Builder inputDialog =
                new AlertDialog.Builder(this);
        inputDialog.setTitle(arr_alerm[3]).setView(editText);
        inputDialog.setPositiveButton(arr_alerm[1], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String content = editText.getText().toString();
                if (content.length() >=4 && content.length() <=6) {
                    SharedPreferences once_key = getSharedPreferences(select_MAC + "Oncekey", MODE_PRIVATE);
                    String idx = check_Oncekey();

                    if ( "00".equals(idx)) {

                    } else {

                        String PWD = sub_ble.changePWD(content);
                        String data = "410C" + select_id + select_pwd + "07" + idx + PWD;
                        String CRC = sub_ble.crc(data);
                        byte[] send_arr = sub_ble.string2HexBytes(data + CRC + "7d");

                        if (((GlobalBLE) getApplication()).sendtoble(select_MAC, send_arr) == true) {
                            once_key.edit().putString(idx, content + "Ⓒ").apply();
                        }
                    }
                }
                func_c03tablein();
            }
        }).show();
    }

    /**
     * Renames locally only, with no command to the device. Keeps the code before Ⓒ and replaces
     * the name, which must be 1 to 15 characters; sid indexes the slot keys "01" to "0a".
     */
    public void editname02(final Integer sid){
        final EditText editText = new EditText(this);
        String[] defaultArray = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "0a" };
        editText.setLines(1);
        AlertDialog.Builder inputDialog =
                new AlertDialog.Builder(this);
        inputDialog.setTitle(arr_alerm[4]).setView(editText);
        inputDialog.setPositiveButton(arr_alerm[1], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String content = editText.getText().toString();
                if (content.length() >=1 && content.length() <=15) {
                    SharedPreferences pm_key = getSharedPreferences(select_MAC + "PMkey", MODE_PRIVATE);

                    String pmboxcode[] = pm_key.getString(defaultArray[sid], "").split("Ⓒ");
                    pm_key.edit().putString(defaultArray[sid],pmboxcode[0] + "Ⓒ" + content).apply();
                }
                func_c02tablein();
            }
        }).show();
    }

    /**
     * Same as editname02, for the "Oncekey" store and page three.
     */
    public void editname03(final Integer sid){
        final EditText editText = new EditText(this);
        String[] defaultArray = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "0a" };
        editText.setLines(1);
        AlertDialog.Builder inputDialog =
                new AlertDialog.Builder(this);
        inputDialog.setTitle(arr_alerm[4]).setView(editText);
        inputDialog.setPositiveButton(arr_alerm[1], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String content = editText.getText().toString();
                if (content.length() >=1 && content.length() <=15) {
                    SharedPreferences once_key = getSharedPreferences(select_MAC + "Oncekey", MODE_PRIVATE);

                    String Oncboxcode[] = once_key.getString(defaultArray[sid], "").split("Ⓒ");
                    once_key.edit().putString(defaultArray[sid],Oncboxcode[0] + "Ⓒ" + content).apply();
                }
                func_c03tablein();
            }
        }).show();

    }

    private void del_01(final Integer sid){
        AlertDialog.Builder delDialog1 =
                new AlertDialog.Builder(this);
        delDialog1.setTitle(arr_alerm[0]);
                delDialog1.setPositiveButton(arr_alerm[1], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences app_key = getSharedPreferences(select_MAC + "appkey", MODE_PRIVATE);
                        // The remaining keys are then compacted, so later ones move down: deleting
                        // "1" from slots 0, 1 and 2 moves the old "2" to "1" before the rows are
                        // refilled.
                        app_key.edit().remove(Integer.toString(sid)).apply();
                        check_appkey();
                        func_c01tablein();
                    }
                });
                delDialog1.setNegativeButton(arr_alerm[2], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                delDialog1.show();
    }

    private void del_02(final Integer sid){
        final String[] defaultArray = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "0a" };
        AlertDialog.Builder delDialog2 =
                new AlertDialog.Builder(this);
        delDialog2.setTitle(arr_alerm[0]);
        delDialog2.setPositiveButton(arr_alerm[1], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pm_key = getSharedPreferences(select_MAC + "PMkey", MODE_PRIVATE);
                // Delete command: "4106", device id, device password, "0A", slot key, then the CRC
                // and "7d".
                String data = "4106" + select_id + select_pwd + "0A" + defaultArray[sid];
                String CRC = sub_ble.crc(data);
                byte[] send_arr = sub_ble.string2HexBytes(data + CRC + "7d");

                if (((GlobalBLE) getApplication()).sendtoble(select_MAC, send_arr) == true) {
                    // Removed locally only when the send reports success; otherwise the row stays
                    // and the refresh shows it again.
                    pm_key.edit().remove(defaultArray[sid]).apply();
                }
                func_c02tablein();
            }
        });
        delDialog2.setNegativeButton(arr_alerm[2], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        delDialog2.show();
    }

    private void del_03(final Integer sid){
        final String[] defaultArray = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "0a"};
        AlertDialog.Builder delDialog3 =
                new AlertDialog.Builder(this);
        delDialog3.setTitle(arr_alerm[0]);
        delDialog3.setPositiveButton(arr_alerm[1], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences once_key = getSharedPreferences(select_MAC + "Oncekey", MODE_PRIVATE);
                // Same as del_02 for the "Oncekey" store, with command byte "0E".
                String data = "4106" + select_id + select_pwd + "0E" + defaultArray[sid];
                String CRC = sub_ble.crc(data);
                byte[] send_arr = sub_ble.string2HexBytes(data + CRC + "7d");

                if (((GlobalBLE) getApplication()).sendtoble(select_MAC, send_arr) == true) {
                    once_key.edit().remove(defaultArray[sid]).apply();
                }
                func_c03tablein();
            }
        });
        delDialog3.setNegativeButton(arr_alerm[2], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        delDialog3.show();
    }

    public void check_appkey(){

        // Compacts the app-key store: reads slots "0" to "9", keeps non-empty values of at least
        // 36 characters in order, clears all ten slots and rewrites the kept values from "0". For
        // example, values in slots 0 and 3 end up in slots 0 and 1, and shorter values are
        // dropped.
        SharedPreferences keydb = getSharedPreferences(select_MAC + "appkey", MODE_PRIVATE);
        ArrayList<String> allkey = new ArrayList<>();
        String content = "";

        for (Integer i = 0;i < 10;i++){
            content = keydb.getString(Integer.toString(i),"");

            if (!content.equals("")&& content.length()>=36){
                allkey.add(content);
            }
            keydb.edit().remove(Integer.toString(i)).apply();
        }

        for (Integer k = 0;k < allkey.size();k++){
            keydb.edit().putString(Integer.toString(k),allkey.get(k)).apply();
        }
    }

    /**
     * Returns the first slot key, from "01" to "0a", whose value is empty; "00" is never a slot
     * key, so it signals that all ten are taken.
     */
    public String check_PMkey(){
        SharedPreferences pmkeydb = getSharedPreferences(select_MAC + "PMkey", MODE_PRIVATE);
        final String[] defaultArray = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "0a" };

        String content = "";
        String idx = "";

        for (Integer i = 0;i < 10;i++){
            content = pmkeydb.getString(defaultArray[i],"");

            if ("".equals(content)){
                idx = defaultArray[i];
                return idx;
            }
        }
        return "00";
    }

    public String check_Oncekey(){
        // Same search as check_PMkey over the "Oncekey" store, used by btn_add03.
        SharedPreferences oncekeydb = getSharedPreferences( select_MAC + "Oncekey", MODE_PRIVATE);
        final String[] defaultArray = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "0a"};
        String content = "";
        String idx = "";

        for (Integer i = 0;i < 10;i++){
            content = oncekeydb.getString(defaultArray[i],"");

            if ("".equals(content)){
                idx = defaultArray[i];
                return idx;
            }
        }
        return "00";
    }

}
