/*
 * Sends the phone to its system Wi-Fi settings and finishes at once, so this activity leaves no
 * screen of its own.
 */
package app.solar.ess;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * 数据采集器WiFi设置：打开手机的WiFi设置，让手机连上采集器的网络。
 */
public class WifiSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
        finish();
    }
}
