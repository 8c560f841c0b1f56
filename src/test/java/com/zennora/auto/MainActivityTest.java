package com.zennora.auto;

import static org.junit.Assert.assertEquals;

import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final WifiManager wifi = AppHost.context().getSystemService(WifiManager.class);

    @Test
    public void launchedActivityAnswersGetWiFiStatusOnTheChannel() {
        MainActivity activity = AppHost.launch();
        wifi.setWifiEnabled(false);
        assertEquals(false, AppHost.call(activity, "getWiFiStatus"));
        wifi.setWifiEnabled(true);
        assertEquals(true, AppHost.call(activity, "getWiFiStatus"));
    }
}
