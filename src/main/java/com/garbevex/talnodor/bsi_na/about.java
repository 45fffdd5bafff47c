package com.garbevex.talnodor.bsi_na;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.talnodor.pt_kevlok.R;

/**
 * The about screen, started from the drawer's about item: the app's name and version.
 */
public class about extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView txt = new TextView(this);
        txt.setGravity(Gravity.CENTER);
        txt.setText(getString(R.string.app_name) + "\n" + getString(R.string.version_no));
        setContentView(txt);
    }
}
