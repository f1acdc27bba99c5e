package org.velrato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Site;

@RunWith(RobolectricTestRunner.class)
public class AlertJobServiceTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("mbfb_alerts", 0);
    private Site site;

    @Before
    public void start() throws IOException
    {
        site = new Site(0);
        System.setProperty("site.url", site.url());
    }

    @After
    public void stop()
    {
        site.stop();
        System.clearProperty("site.url");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /** Runs the job as JobScheduler would and waits until it calls jobFinished. */
    static void runJob() throws InterruptedException
    {
        AlertJobService job = Robolectric.setupService(AlertJobService.class);
        assertTrue(job.onStartJob(null));
        waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    private List<Notification> posted()
    {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void signIn(String role)
    {
        CookieManager.getInstance().setCookie(site.url(), site.signIn(role));
    }

    private static String text(Notification n, String key)
    {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void jobRecordsFirstFetchThenPostsFreshItems() throws Exception
    {
        signIn("donor");
        site.add("Old", "old", "#/old", "donor");
        runJob();
        assertTrue(posted().isEmpty());

        site.add("A+ needed", "Dhaka Medical", "#/req/2", "donor");
        site.add("Admins only", "hidden", "#/x", "admin");
        runJob();
        Notification n = posted().get(0);
        assertEquals("A+ needed", text(n, Notification.EXTRA_TITLE));
        assertEquals("Dhaka Medical", text(n, Notification.EXTRA_TEXT));
        assertEquals("Dhaka Medical", text(n, Notification.EXTRA_BIG_TEXT));
        assertEquals(1, n.number);
        assertEquals("#/req/2",
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra(Alerts.EXTRA_ROUTE));

        for (int i = 1; i <= 13; i++) site.add("T" + i, "b" + i, "#/r" + i, "donor");
        runJob();
        assertEquals(1, posted().size());
        n = posted().get(0);
        assertEquals("T1 (+১২)", text(n, Notification.EXTRA_TITLE));
        assertEquals("b1", text(n, Notification.EXTRA_TEXT));
        assertEquals("• b1\n• b2\n• b3\n• b4\n• b5", text(n, Notification.EXTRA_BIG_TEXT));
        assertEquals(13, n.number);
    }

    @Test
    public void roleChangeAndSilentRefreshOnlyRecord() throws Exception
    {
        signIn("donor");
        runJob();
        site.add("Seen in app", "b", "#/a", "donor");
        Robolectric.buildActivity(MainActivity.class).setup();   // onResume refreshes silently
        waitFor(() -> prefs.getString("seen", "").equals("1"));
        runJob();
        assertTrue(posted().isEmpty());

        signIn("admin");
        site.add("Pending sign-up", "b", "#/users", "admin");
        runJob();
        assertTrue(posted().isEmpty());
        assertEquals("admin", prefs.getString("role", null));
        assertEquals("2", prefs.getString("seen", null));
    }

    /** A server that answers every request with 200 and the body. */
    private static String serve(String body) throws IOException
    {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        s.createContext("/", x ->
        {
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    @Test
    public void failedFetchesAndItemsWithoutIdChangeNothing() throws Exception
    {
        prefs.edit().putString("role", "donor").putString("seen", "1").commit();
        System.setProperty("site.url", serve("{\"ok\":true,\"role\":\"admin\",\"items\":[]}"));
        Alerts.refresh(app, true);                       // no cookie: no request
        assertEquals("donor", prefs.getString("role", null));

        CookieManager.getInstance().setCookie(site.url(), "session=expired");
        System.setProperty("site.url", site.url());
        Alerts.refresh(app, true);                       // 403
        System.setProperty("site.url", serve("{\"ok\":false,\"role\":\"admin\"}"));
        Alerts.refresh(app, true);
        assertEquals("donor", prefs.getString("role", null));
        assertEquals("1", prefs.getString("seen", null));

        System.setProperty("site.url",
                serve("{\"ok\":true,\"role\":\"donor\",\"items\":[{\"id\":\"1\"},{\"t\":\"no id\"}]}"));
        Alerts.refresh(app, true);
        assertEquals("1", prefs.getString("seen", null));
        assertTrue(posted().isEmpty());
    }
}
