/*
 * Copies the four account values from the shared preferences into text views once, at creation. A
 * key that was never saved shows as an empty line, and later changes show only when the screen is
 * opened again.
 */
package com.pelratra.iptv;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelratra.iptv.model.Global;

/**
 * Shows the account that LoginActivity saved.
 */
public class SettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ((TextView) findViewById(R.id.txt_username)).setText(Global.spGlobal.getString("username", ""));
        ((TextView) findViewById(R.id.txt_status)).setText(Global.spGlobal.getString("status", ""));
        ((TextView) findViewById(R.id.txt_exp_date)).setText(Global.spGlobal.getString("exp_date", ""));
        ((TextView) findViewById(R.id.txt_created_at)).setText(Global.spGlobal.getString("created_at", ""));
    }
}
