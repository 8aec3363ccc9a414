/*
 * Tests what SplashActivity does once its delay has passed, which differs between the first and
 * later launches. It records FIRST_OPEN, starts or stops RefreshService, may start a feed refresh,
 * and opens MainActivity. splash() builds the activity and advances the main looper 2350 ms so
 * that the delayed work has run.
 */
package com.mobile.mother;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.mobile.mother.service.FetcherService;
import com.mobile.mother.service.RefreshService;
import com.mobile.mother.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest {

    private SplashActivity splash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2350));
        return splash;
    }

    @Test
    public void firstLaunchStartsEverythingAndFillsAllArticles() throws Exception {
        // Serves feed files from the directory named by the standin.feeds system property, so the
        // first refresh has data to store.
        FeedServer.serve(new File(System.getProperty("standin.feeds")));
        SplashActivity splash = splash();

        assertTrue(splash.isFinishing());
        assertFalse(PrefUtils.getBoolean("FIRST_OPEN", true));
        assertTrue(Host.nextService() instanceof RefreshService);
        MainActivity main = Host.<MainActivity>nextActivity().get();
        // peek leaves the refresh intent queued, so Host.nextService() below can still run it.
        Intent refresh = shadowOf(Host.app()).peekNextStartedService();
        assertEquals(FetcherService.ACTION_REFRESH_FEEDS, refresh.getAction());
        assertFalse(refresh.hasExtra("from_auto_refresh"));
        Host.nextService();

        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Waits until the refresh has filled All Articles with 11 entries, the count the served
        // feeds give.
        Host.idleUntil(() -> list.getCount() == 11);
        assertEquals("All Articles", main.getSupportActionBar().getTitle());
    }

    @Test
    public void laterLaunchFollowsTheRefreshSettings() throws Exception {
        // A later launch with scheduled refresh off and refresh on open on: the splash stops
        // RefreshService, starts a refresh flagged from_auto_refresh, then opens MainActivity.
        PrefUtils.putBoolean("FIRST_OPEN", false);
        PrefUtils.putBoolean("refresh.enabled", false);
        PrefUtils.putBoolean("refreshonopen.enabled", true);
        splash();
        assertEquals(RefreshService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        Intent refresh = shadowOf(Host.app()).getNextStartedService();
        assertTrue(refresh.getBooleanExtra("from_auto_refresh", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // Enabled refresh starts RefreshService; a running refresh skips the refresh on open.
        PrefUtils.putBoolean("refresh.enabled", true);
        PrefUtils.putBoolean("IS_REFRESHING", true);
        splash();
        assertEquals(RefreshService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        // Null here proves that no refresh was queued after RefreshService.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
