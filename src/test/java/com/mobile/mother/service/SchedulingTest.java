/*
 * Checks the automatic-refresh schedule from three entry points: the settings screen's refresh
 * switch, the alarm that RefreshService sets, and the boot broadcast. Each test writes preferences
 * straight through PrefUtils, then reads the lastscheduledrefresh stamp and, through Robolectric
 * shadows, the services the app started or stopped and the alarms it set.
 */
package com.mobile.mother.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.mobile.mother.Host;
import com.mobile.mother.PreferencesActivity;
import com.mobile.mother.R;
import com.mobile.mother.fragment.PreferencesFragment;
import com.mobile.mother.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Settings, the scheduled refresh and boot. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {

    /**
     * Every key the settings fragment must expose as a preference.
     */
    private static final String[] KEYS = {"refresh.enabled", "refresh.interval", "refreshonopen.enabled",
            "refreshwifionly.enabled", "exchange.enabled", "notification_enabled", "notifications.ringtone",
            "notifications.vibrate", "hide_read", "keep.star", "clean.read", "clean.uread"};

    @Test
    public void settingsStartAndStopTheSchedule() throws Exception {
        // Opens settings through the main activity's menu, as a user would, then takes the
        // activity that click launched.
        shadowOf(Host.main(0).get()).clickMenuItem(R.id.menu_settings);
        PreferencesActivity settings = Host.<PreferencesActivity>nextActivity().get();
        PreferencesFragment fragment = (PreferencesFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        for (String key : KEYS) {
            assertNotNull(key, fragment.findPreference(key));
        }
        ListPreference cleanRead = (ListPreference) fragment.findPreference("clean.read");
        // The clean.read value 0 must show as Never.
        assertEquals("0", cleanRead.getEntryValues()[cleanRead.findIndexOfValue("0")]);
        assertEquals("Never", cleanRead.getEntries()[cleanRead.findIndexOfValue("0")]);
        assertEquals("Auto clean up read articles older than 4 days", cleanRead.getSummary());

        Preference refresh = fragment.findPreference("refresh.enabled");
        // A non-zero stamp shows whether switching refresh off resets it to 0.
        PrefUtils.putLong("lastscheduledrefresh", 77);
        // The listener is called directly, without the UI; it must return true to accept the
        // change, and switching off must stop RefreshService.
        assertTrue(refresh.getOnPreferenceChangeListener().onPreferenceChange(refresh, false));
        assertEquals(0, PrefUtils.getLong("lastscheduledrefresh", -1));
        assertEquals(RefreshService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        refresh.getOnPreferenceChangeListener().onPreferenceChange(refresh, true);
        assertEquals(RefreshService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void alarmStartsAnAutomaticRefreshAtTheInterval() {
        // With the stamp at 5000 and the one-hour interval, the first trigger is expected at 5000
        // + 3600000 = 3605000.
        PrefUtils.putLong("lastscheduledrefresh", 5000);
        ServiceController<RefreshService> service = Robolectric.buildService(RefreshService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(3600000, alarm.getIntervalMs());
        assertEquals(5000 + 3600000, alarm.getTriggerAtMs());
        // The alarm's PendingIntent must start FetcherService with REFRESH and the
        // from_auto_refresh extra set.
        Intent fetch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(FetcherService.class.getName(), fetch.getComponent().getClassName());
        assertEquals("REFRESH", fetch.getAction());
        assertTrue(fetch.getBooleanExtra("from_auto_refresh", false));

        // Changing the interval while the service runs must replace the alarm rather than add one,
        // so one alarm remains, now every 1800000 ms.
        PrefUtils.putString("refresh.interval", "1800000");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1800000, alarms.getNextScheduledAlarm().getIntervalMs());

        // Destroying the service must cancel the alarm.
        service.destroy();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void bootResetsTheStampAndStartsTheScheduleWhenEnabled() throws Exception {
        // A non-zero stamp shows whether boot resets it to 0.
        PrefUtils.putLong("lastscheduledrefresh", 5000);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        assertEquals(0, PrefUtils.getLong("lastscheduledrefresh", -1));
        assertEquals(RefreshService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        // With refresh turned off, boot must start no service.
        PrefUtils.putBoolean("refresh.enabled", false);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
