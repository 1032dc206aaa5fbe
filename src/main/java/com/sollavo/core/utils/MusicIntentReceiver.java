/*
 * Listens for two broadcasts: audio becoming noisy, and Bluetooth headset connection changes.
 * Playback is stopped through PlaybackServiceHelper only on the noisy event or a Bluetooth
 * STATE_DISCONNECTED, and only when the play-on-unplug preference is off. The other Bluetooth
 * states are just logged.
 */
package com.sollavo.core.utils;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * Tracks the state of wired and BlueTooth headphones.
 * Stops playback when they are disconnected, unless the settings allow playing on.
 */

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.d("MusicIntentReceiver", "" + intent);
        // TextUtils.equals tolerates a null action, which then matches neither branch.
        if (TextUtils.equals(intent.getAction(), AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Logger.logD("The headphones has been removed. Stop playing");
            // The preference is read fresh on each broadcast, so a settings change takes effect on
            // the next event.
            if (!PreferenceSettings.getInstance().shouldPlayOnHeadsetUnplugged()) PlaybackServiceHelper.stop(ctx);
        } else if (TextUtils.equals(intent.getAction(), "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
            // A missing state extra defaults to STATE_DISCONNECTED, so it can stop playback just
            // like a real disconnect.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            switch (state) {
                //There are possible states: STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED, STATE_DISCONNECTING.
                case BluetoothProfile.STATE_DISCONNECTED:
                    Logger.logD("The BlueTooth headphones has been disconnected. Stop playing");
                    if (!PreferenceSettings.getInstance().shouldPlayOnHeadsetUnplugged()) PlaybackServiceHelper.stop(ctx);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Logger.logD("The BlueTooth headphones is connecting now.");
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    Logger.logD("The BlueTooth headphones has been connected.");
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Logger.logD("The BlueTooth headphones is disconnecting now.");
                    break;
            }
        }
    }
}
