package com.sollavo.v2.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.utils.Logger;

/**
 * Timer that alternates the hero and its native ad. Every SWITCH_INTERVAL it reports what is shown
 * now (the hero first) and flips to the other; the listener then shows the other one. It starts
 * running when created.
 */
public class HeroAdSwitcher {

    public static final long SWITCH_INTERVAL = 10000;

    public enum Type {
        HEROVIEW, AD
    }

    public interface Listener {
        void onSwitch(Type currentlyShown);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private Type current = Type.HEROVIEW;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Type shown = current;
            current = shown == Type.HEROVIEW ? Type.AD : Type.HEROVIEW;
            Logger.logD("HeroAdSwitcher: switch from " + shown);
            listener.onSwitch(shown);
            handler.postDelayed(this, SWITCH_INTERVAL);
        }
    };

    public HeroAdSwitcher(Context context, Listener listener) {
        this.listener = listener;
        setup(true);
    }

    /**
     * Starts (true) or pauses (false) the switching; a pause keeps what is shown.
     */
    public void setup(boolean run) {
        handler.removeCallbacks(tick);
        if (run)
            handler.postDelayed(tick, SWITCH_INTERVAL);
    }

    public void clearTimer() {
        handler.removeCallbacks(tick);
    }
}
