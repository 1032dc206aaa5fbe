/*
 * Polls connectivity on a one-thread scheduled executor; each run reschedules itself using the
 * last delay given to start. The single instance is created on first use of getInstance. run is a
 * two-state tracker on connectionLostFlag. On the first failed check it stamps the loss time and
 * tells the playback service. On the first good check afterwards it appends the return time, logs
 * both lines and tells the service again. While connected, it logs the mobile network type once
 * after each start or recovery. getNetworkSignal and getNetworkType build diagnostic strings.
 * start must be called to begin polling, and each further call starts one more self-rescheduling
 * chain.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sollavo.core.player.PlaybackService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConnectionListener implements Runnable {


    /**
     * Holds the loss timestamp until the connection returns, then both lines; the next loss
     * overwrites it rather than appending.
     */
    private String logMessage = "";

    /**
     * Created lazily on the first call to getInstance.
     */
    private static ConnectionListener instance;

    /**
     * True from the first failed check until the next successful one, so each loss and each return
     * is reported only once.
     */
    private boolean connectionLostFlag = false;
    /**
     * The pause before every re-check; zero makes checks follow one another with no pause.
     */
    private long delayInMillis = 0;
    /**
     * One thread, so the checks of one chain never overlap.
     */
    private ScheduledExecutorService handler;
    /**
     * Whether the network type has been logged since the start or since the last recovery.
     */
    private boolean checkedType = false;


    public static ConnectionListener getInstance() {
        if (instance == null) {
            instance = new ConnectionListener();
        }
        return instance;
    }


    private ConnectionListener() {
        handler = Executors.newScheduledThreadPool(1);
    }

    /**
     * Counts as connected only when an active network exists and is both available and connected;
     * a missing ConnectivityManager gives false.
     */
    public boolean checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) SollavoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isAvailable() && info.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Returns a readable signal description for mobile or Wi-Fi, a fixed message when no network
     * is active, and "" for other active network types.
     */
    public String getNetworkSignal() {
        Context context = SollavoApplication.getAppContext();
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        String result = "";

        if (activeInfo == null) {
            result = "No any network info found.";
        } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE || activeInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {
            StringBuilder builder = new StringBuilder();

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String strength = "Unknown";
            // getAllCellInfo needs API 17, so older devices get a fixed message instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                    if (cellInfos != null) {
                        // Every registered cell overwrites strength, so the last one wins: a
                        // registered GSM cell followed by a registered LTE cell reports the LTE
                        // level.
                        for (int i = 0; i < cellInfos.size(); i++) {
                            if (cellInfos.get(i).isRegistered()) {
                                // The API 18 check comes first so that CellInfoWcdma is never
                                // touched on API 17.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfos.get(i) instanceof CellInfoWcdma) {
                                    CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfos.get(i);
                                    CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                                    strength = String.valueOf(cellSignalStrengthWcdma.getLevel());
                                } else if (cellInfos.get(i) instanceof CellInfoGsm) {
                                    CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfos.get(i);
                                    CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                                    strength = String.valueOf(cellSignalStrengthGsm.getLevel());
                                } else if (cellInfos.get(i) instanceof CellInfoLte) {
                                    CellInfoLte cellInfoLte = (CellInfoLte) cellInfos.get(i);
                                    CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                                    strength = String.valueOf(cellSignalStrengthLte.getLevel());
                                } else if (cellInfos.get(i) instanceof CellInfoCdma) {
                                    CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfos.get(i);
                                    CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                                    strength = String.valueOf(cellSignalStrengthCdma.getLevel());
                                }
                            }
                        }

                    }
                } catch (SecurityException e) {
                    Logger.logE("ConnectionListener: getNetworkSignal: Permission nor granted.");
                    strength = "Permission not granted";
                }
            } else {
                strength = "Android below 17. Can't get the signal level";
            }
            builder.append("Cellular data signal level is ").append(strength);
            result = builder.toString();
        } else if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            StringBuilder builder = new StringBuilder();
            WifiManager wManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(context.WIFI_SERVICE);
            // calculateSignalLevel with 5 levels yields 0 to 4, hence "from 4"; the strongest RSSI
            // reports 4.
            int signalLevel = wManager.calculateSignalLevel(wManager.getConnectionInfo().getRssi(), 5);
            builder.append("Wi-fi signal level is ").append(signalLevel).append(" from 4");
            result = builder.toString();
        }

        return result;
    }

    /**
     * Maps the telephony network type to a generation label. This reads the mobile network even
     * while Wi-Fi is active, and unknown or unlisted types fall to the default message.
     */
    public String getNetworkType(Context context) {
        String result = "";
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = telephonyManager.getNetworkType();

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                result = "2g: NETWORK_TYPE_1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                result = "2g: NETWORK_TYPE_CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                result = "2g: NETWORK_TYPE_EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                result = "3g: NETWORK_TYPE_EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                result = "3g: NETWORK_TYPE_EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                result = "3g: NETWORK_TYPE_EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                result = "3g: NETWORK_TYPE_EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                result = "2g: NETWORK_TYPE_GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                result = "3g: NETWORK_TYPE_HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                result = "3g: NETWORK_TYPE_HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                result = "3g: NETWORK_TYPE_HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                result = "3g: NETWORK_TYPE_HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                result = "2g: NETWORK_TYPE_IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                result = "4g: NETWORK_TYPE_LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                result = "3g: NETWORK_TYPE_UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                result = "Not found mobile network. Probably WiFi enabled.";
                break;
        }
        return result;
    }


    @Override
    public void run() {
        if (!checkConnection()) {
            // Only the first failed check after a connected period records and reports the loss;
            // later failed checks do nothing.
            if (!connectionLostFlag) {
                SimpleDateFormat statusTimeFormatter = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());
                logMessage = statusTimeFormatter.format(new Date(System.currentTimeMillis())) + " Internet connection gone";
                connectionLostFlag = true;
                tellPlayer(false);
            }
        } else {
            // Recovery is logged at error level with both timestamps, and checkedType is cleared
            // so the next check logs the network type again.
            if (connectionLostFlag == true) {
                connectionLostFlag = false;
                SimpleDateFormat statusTimeFormatter = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());
                logMessage = logMessage + "\n" + statusTimeFormatter.format(new Date(System.currentTimeMillis())) + " Internet connection back";
                Log.e("ConnectionListener", logMessage);
                checkedType = false;
                tellPlayer(true);
            } else if (checkedType == false) {
                Log.d("ConnectionListener", "Connection type is: " + getNetworkType(SollavoApplication.getAppContext()));
                checkedType = true;
            }
        }
        // Rescheduled on every path. An exception thrown earlier in run skips this call and ends
        // the polling chain.
        start(delayInMillis);
    }

    /**
     * Hands the loss and the return of the connection on to the running playback service's
     * player, on the main thread.
     */
    private static void tellPlayer(final boolean connected) {
        // The change is posted to the main looper so the service is reached on the main thread; if
        // no service instance exists, the change is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PlaybackService service = PlaybackService.getInstance();
                if (service != null) {
                    service.onConnectionChanged(connected);
                }
            }
        });
    }

    /**
     * Stores the delay for later re-checks and schedules one run; run then keeps the chain going.
     */
    public void start(long delayInMillis) {
        this.delayInMillis = delayInMillis;
        handler.schedule(this, delayInMillis, TimeUnit.MILLISECONDS);
    }
}
