package org.velrato.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Site;

/*
 * The README's start command: the app under Robolectric against the site stand-in, with the
 * role and the new items ("title|text|route;…") from the command line. Not in the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run() throws Exception
    {
        String role = System.getProperty("role");
        Site site = new Site(0);
        System.setProperty("site.url", site.url());
        CookieManager.getInstance().setCookie(site.url(), site.signIn(role));   // as after a login

        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);   // "Allow"
        SharedPreferences p = app.getSharedPreferences("mbfb_alerts", Context.MODE_PRIVATE);
        AlertJobServiceTest.waitFor(() -> role.equals(p.getString("role", null)));

        for (String item : System.getProperty("items").split(";"))
        {
            String[] f = item.split("\\|");
            site.add(f[0], f[1], f[2], role);
        }
        AlertJobServiceTest.runJob();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        System.out.println("title:    " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("text:     " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("big text: " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        System.out.println("number:   " + n.number);

        n.contentIntent.send();                                                  // the tap
        c.newIntent(shadowOf(app).getNextStartedActivity());
        System.out.println("opened:   "
                + shadowOf((WebView) c.get().findViewById(R.id.webview)).getLastLoadedUrl());
        site.stop();
    }
}
