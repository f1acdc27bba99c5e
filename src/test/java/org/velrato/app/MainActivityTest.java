package org.velrato.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static String loaded(MainActivity a)
    {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void startLoadsSiteMakesChannelSchedulesJobOnceAndAsksToNotify()
    {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.siteUrl(), loaded(a));
        assertNotNull(a.getSystemService(NotificationManager.class)
                .getNotificationChannel(Alerts.CH_ALERT));
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        List<JobInfo> jobs = a.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(AlertJobService.class.getName(), jobs.get(0).getService().getClassName());
    }

    @Test
    public void tapOpensRouteOnStartAndOnNewIntent()
    {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Alerts.EXTRA_ROUTE, "#/req/7");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(MainActivity.siteUrl() + "#/req/7", loaded(c.get()));
        c.newIntent(new Intent(tap).putExtra(Alerts.EXTRA_ROUTE, "#/donors"));
        assertEquals(MainActivity.siteUrl() + "#/donors", loaded(c.get()));
    }
}
