/*
 * Tests the ConnectionListener singleton: whether it sees a connection, how it describes the
 * signal and the mobile network type, and what its polling loop logs when the connection drops and
 * comes back. setNetwork replaces the active network info on the shadow ConnectivityManager, and
 * each check afterwards reads the new state. The polling test starts the loop with a 10 ms period
 * and switches Wi-Fi off and on around it, then checks the error logs written under the
 * ConnectionListener tag.
 */
package com.sollavo.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionListenerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns the shared listener, so a loop started by one test can still be running
     * in the next one.
     */
    private final ConnectionListener listener = ConnectionListener.getInstance();

    /**
     * A negative type removes the active network (null info). Any other type installs an available
     * network of that type, either connected or disconnected.
     */
    private void setNetwork(int type, boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(null, type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void checksTheActiveNetworkItsSignalAndType() {
        // With no network info at all, the listener reports no connection and returns its fixed
        // "not found" text for the signal.
        setNetwork(-1, false);
        assertFalse(listener.checkConnection());
        assertEquals("No any network info found.", listener.getNetworkSignal());
        // A Wi-Fi network that exists but is disconnected still counts as no connection.
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(listener.checkConnection());
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(listener.checkConnection());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // An RSSI of -50 is expected to map to the top Wi-Fi level, 4 out of 4.
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("Wi-fi signal level is 4 from 4", listener.getNetworkSignal());

        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // There are two LTE cells: a registered one with RSRP -80 and an unregistered one with no
        // signal strength set. The expected text reports level 4.
        phone.setAllCellInfo(Arrays.asList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-80).build()).build(),
                CellInfoLteBuilder.newBuilder().setRegistered(false).build()));
        assertEquals("Cellular data signal level is 4", listener.getNetworkSignal());
        // LTE is reported as "4g" together with the constant's name. NR gets the fallback text, so
        // NR is not reported as a mobile type.
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4g: NETWORK_TYPE_LTE", listener.getNetworkType(app));
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals("Not found mobile network. Probably WiFi enabled.", listener.getNetworkType(app));
    }

    /** Polls (start reschedules each run) and logs one loss, from its first failed check, when the connection is back. */
    @Test
    public void pollingLoopLogsEachLossOnceTheConnectionIsBack() throws Exception {
        // The try block guarantees the loop is restarted at a slow rate even when an assertion
        // fails inside it.
        try {
            setNetwork(ConnectivityManager.TYPE_WIFI, false);
            // Wi-Fi is disconnected before the loop starts, so the loop's first checks, 10 ms
            // apart, already fail.
            listener.start(10);
            // Each round leaves Wi-Fi down for 100 ms, restores it, then waits up to 5 seconds for
            // the error count to reach the round number (1, then 2). Wi-Fi is then dropped again
            // for the next round.
            for (int losses = 1; losses <= 2; losses++) {
                Thread.sleep(100);
                setNetwork(ConnectivityManager.TYPE_WIFI, true);
                long end = System.currentTimeMillis() + 5000;
                while (errorLogs() < losses) {
                    assertTrue("no log of the loss", System.currentTimeMillis() < end);
                    Thread.sleep(10);
                }
                setNetwork(ConnectivityManager.TYPE_WIFI, false);
            }
            // Every error log must be one message of two lines: a token without spaces followed by
            // "Internet connection gone", then another such token followed by "Internet connection
            // back". So a loss is logged once, when the connection returns, not once per failed
            // check.
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("ConnectionListener")) {
                assertTrue(log.msg, log.type != Log.ERROR || log.msg.matches("\\S+ Internet connection gone\n\\S+ Internet connection back"));
            }
        } finally {
            listener.start(TimeUnit.HOURS.toMillis(1)); // later runs wait an hour: the fast loop ends here
        }
    }

    /**
     * Counts only the ERROR-level entries under the listener's tag. Other log levels under that
     * tag are left out of the count.
     */
    private static long errorLogs() {
        return ShadowLog.getLogsForTag("ConnectionListener").stream().filter(log -> log.type == Log.ERROR).count();
    }
}
