/*
 * Shows the one-time password saved under "onepwd" in the "User" preferences, then deletes it, so
 * opening the screen again shows "Error". The back button closes the screen.
 */
package com.garbevex.talnodor.bsi_na;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.talnodor.pt_kevlok.R;

public class show_pwd extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences userPrefs = getSharedPreferences("User", MODE_PRIVATE);
        String pwd = userPrefs.getString("onepwd", "Error");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_show_pwd);
        View v = findViewById(R.id.linearLayout);
        // Alpha 100 out of 255 makes the layout background partly transparent.
        v.getBackground().setAlpha(100);
        TextView txt = findViewById(R.id.txt_pwd);

        txt.setText(pwd);

        userPrefs.edit().remove("onepwd").apply();


    }
    public void btn_back_Listener(View view) {
        this.finish();
    }
}
