package com.sollavo.core.clients;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.ScheduleRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Reminders for shows of the station's schedule. The schedule comes from the backend
 * (ScheduleRequest); a reminder is an AlarmManager alarm at the next airing of the show, which
 * shows a notification when the show goes on air. Reminders are kept by show name in preferences
 * until their alarm fires or they are removed.
 */
public class RemindersManager {
    private static final String PREFERENCES = "reminders";
    private static final String CHANNEL_ID = "reminders";
    static final String SHOW_NAME_KEY = "com.sollavo.core.clients.REMINDER_SHOW_NAME";

    private static RemindersManager instance;

    private final Context context;
    @Nullable private List<ShowModel> schedule;
    @Nullable private Listener listener;
    /** Raised by unregisterScheduleListener so an answer still on its way is not delivered. */
    private int scheduleGeneration;

    private RemindersManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RemindersManager getInstance() {
        if (instance == null) {
            instance = new RemindersManager(SollavoApplication.getAppContext());
        }
        return instance;
    }

    public void setOnScheduleReadyListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Drops the schedule request in flight: its answer no longer reaches the listener.
     */
    public void unregisterScheduleListener() {
        scheduleGeneration++;
    }

    /**
     * Loads the station's schedule; the listener hears onScheduleLoaded or onScheduleLoadFailed.
     */
    public void loadSchedule() {
        final int generation = ++scheduleGeneration;
        ScheduleRequest request = new ScheduleRequest();
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                List<ShowModel> shows = ((ShowsModel) model).getShows();
                schedule = shows == null ? new ArrayList<ShowModel>() : new ArrayList<>(shows);
                Logger.logD("RemindersManager: schedule loaded, " + schedule.size() + " shows");
                if (generation == scheduleGeneration && listener != null) {
                    listener.onScheduleLoaded();
                }
            }

            @Override
            public void onFailure(ModelRequest request, Throwable throwable, String message) {
                Logger.logD("RemindersManager: schedule failed: " + message);
                if (generation == scheduleGeneration && listener != null) {
                    listener.onScheduleLoadFailed();
                }
            }
        });
        request.send();
    }

    /**
     * Sets an alarm at the next airing of the show (by name in the loaded schedule, or the show's
     * own start time). Returns false when no future airing is known. An existing reminder of the
     * show is kept unless replaceExisting is true.
     */
    public boolean scheduleReminder(@Nullable ShowModel show, boolean replaceExisting) {
        if (show == null || TextUtils.isEmpty(show.getName())) {
            return false;
        }
        if (!replaceExisting && hasReminder(show)) {
            return true;
        }
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        List<ShowModel> candidates = new ArrayList<>();
        candidates.add(show);
        if (schedule != null) {
            candidates.addAll(schedule);
        }
        for (ShowModel item : candidates) {
            long start = item.getStartTime();
            if (TextUtils.equals(item.getName(), show.getName()) && start > now && start < next) {
                next = start;
            }
        }
        if (next == Long.MAX_VALUE) {
            Logger.logD("RemindersManager: no future airing of " + show.getName());
            return false;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, next, alarmIntent(show.getName()));
        preferences().edit().putLong(show.getName(), next).apply();
        Logger.logD("RemindersManager: reminder for " + show.getName() + " at " + next);
        return true;
    }

    /**
     * Whether a reminder of the show is pending. Safe off the main thread.
     */
    public boolean hasReminder(@Nullable ShowModel show) {
        return show != null && !TextUtils.isEmpty(show.getName())
                && preferences().getLong(show.getName(), 0) > System.currentTimeMillis();
    }

    public void removeReminders(@Nullable ShowModel show) {
        if (show == null || TextUtils.isEmpty(show.getName())) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(show.getName()));
        preferences().edit().remove(show.getName()).apply();
        Logger.logD("RemindersManager: reminder removed for " + show.getName());
    }

    private PendingIntent alarmIntent(String showName) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(SHOW_NAME_KEY, showName);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, showName.hashCode(), intent, flags);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Shows the "on air" notification of a reminder whose alarm fired; a tap opens the app.
     */
    void notifyShowOnAir(Context context, String showName) {
        preferences().edit().remove(showName).apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(showName)
                .setContentText(context.getString(R.string.reminder_notification_text, showName))
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(context, showName.hashCode(), launch, flags));
        }
        manager.notify(showName.hashCode(), builder.build());
        Logger.logD("RemindersManager: " + showName + " is on air");
    }

    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    /**
     * Receives a reminder's alarm (manifest receiver, not exported).
     */
    public static class ReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String showName = intent.getStringExtra(SHOW_NAME_KEY);
            if (showName != null) {
                getInstance().notifyShowOnAir(context, showName);
            }
        }
    }
}
