/*
 * Runs as a sticky started service. onCreate builds one PendingIntent for an automatic
 * FetcherService refresh and arms a repeating alarm with it. restartTimer re-arms the alarm on
 * creation and whenever refresh.interval changes. onDestroy removes the listener and cancels the
 * alarm.
 */
package com.mobile.mother.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.mobile.mother.utils.PrefUtils;

/**
 * While it runs, an alarm starts FetcherService for an automatic refresh at the interval chosen in
 * the settings. The first alarm is counted from lastscheduledrefresh, which FetcherService writes
 * at each automatic run.
 */
public class RefreshService extends Service {

    /**
     * Default interval in milliseconds, kept as a string because the preference is read as a
     * string and parsed.
     */
    private static final String SIXTY_MINUTES = "3600000";

    private AlarmManager mAlarmManager;
    private PendingIntent mTimerIntent;

    private final SharedPreferences.OnSharedPreferenceChangeListener mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("refresh.interval".equals(key)) {
                restartTimer();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mTimerIntent = PendingIntent.getService(this, 0, new Intent(this, FetcherService.class)
                .setAction(FetcherService.ACTION_REFRESH_FEEDS).putExtra("from_auto_refresh", true), 0);
        PrefUtils.registerOnPrefChangeListener(mListener);
        restartTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it recreates it, and onCreate arms the timer again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        PrefUtils.unregisterOnPrefChangeListener(mListener);
        mAlarmManager.cancel(mTimerIntent);
        super.onDestroy();
    }

    private void restartTimer() {
        // Cancelling first keeps a single alarm for this PendingIntent.
        mAlarmManager.cancel(mTimerIntent);
        long interval = Long.parseLong(PrefUtils.getString("refresh.interval", SIXTY_MINUTES));
        // The alarm uses the elapsed-since-boot clock. With lastscheduledrefresh 0 and the default
        // interval, the first run falls 3600000 ms after boot, and a time already past fires soon.
        long first = PrefUtils.getLong("lastscheduledrefresh", 0) + interval;
        mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, interval, mTimerIntent);
    }
}
