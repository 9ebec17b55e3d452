/*
 * Stand-in for the Wi-Fi module maker's Bluetooth provisioning screen (BLE link demo), which no
 * package registry serves. It only opens and says what it stands for; it sends nothing.
 */
package com.hiflying.blelink.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class WifiConfigAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText("Stand-in for the Wi-Fi module maker's Bluetooth Wi-Fi set-up screen, "
                + "which is not part of this build.");
        setContentView(text);
    }
}
