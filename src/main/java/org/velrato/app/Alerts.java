/*
 * Fetches a JSON alert feed from the site's notify endpoint using the WebView's session cookies,
 * compares the item ids with those stored from the previous call, and posts one summary
 * notification for the new items. fetch supplies the feed, refresh diffs it against the "role" and
 * "seen" keys in SharedPreferences, and post builds the notification. On API 26 and later,
 * channels must have run before post, or the notification has no channel to appear on.
 */
package org.velrato.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Alerts
{
    private Alerts() { }

    /**
     * This preferences file holds the last feed role and the last feed's ids, joined with commas.
     */
    private static final String PREFS = "mbfb_alerts";
    public static final String CH_ALERT = "mbfb_alert";    // high importance
    /**
     * A fixed id means each new post replaces the previous alert instead of adding another.
     */
    private static final int NOTIF = 4001;
    /** Intent extra naming a path to open when the notification is tapped. */
    public static final String EXTRA_ROUTE = "route";

    /** Create the alert channel. Safe to call repeatedly. */
    public static void channels(Context ctx)
    {
        // Channels exist only from API 26. Creating a channel that already exists does not
        // duplicate it, which makes repeated calls harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel channel = new NotificationChannel(CH_ALERT,
                "নতুন রক্তের অনুরোধ", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("নতুন রক্তের অনুরোধ ও অনুমোদনের অপেক্ষায় থাকা নিবন্ধন");
        channel.setShowBadge(true);
        nm.createNotificationChannel(channel);
    }

    /**
     * Fetch /api.php?a=notify with the WebView's session cookies, diff the
     * feed against what has been seen before, and notify on the delta.
     */
    public static void refresh(Context ctx, boolean notifyDelta)
    {
        // On a failed fetch the stored role and ids stay as they were, so the next successful call
        // still diffs against the last good feed.
        JSONObject j = fetch();
        if (j == null) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String role = j.optString("role", "");
        JSONArray items = j.optJSONArray("items");
        if (items == null) items = new JSONArray();

        // Role change ⇒ treat this as the first fetch: record everything,
        // notify nothing.
        boolean firstFetch = !role.equals(p.getString("role", ""));

        // An empty stored string splits to a single empty entry, which matches nothing because
        // items with empty ids are skipped below.
        Set<String> seen = firstFetch
                ? new HashSet<>()
                : new HashSet<>(Arrays.asList(p.getString("seen", "").split(",")));

        List<JSONObject> fresh = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        // Example: stored "a,b" and feed ids b,c make fresh [c] and store "b,c". Non-object
        // entries and entries without an id are neither stored nor notified.
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String id = it.optString("id", "");
            if (id.isEmpty()) continue;
            if (all.length() > 0) all.append(',');
            all.append(id);
            if (!seen.contains(id)) fresh.add(it);
        }
        // Store ALL current ids, not just the new ones: items leaving the
        // feed are forgotten naturally, bounding the pref.
        p.edit().putString("role", role).putString("seen", all.toString()).apply();

        // Prefs are written before this check, so even a silent call resets the baseline for the
        // next diff.
        if (firstFetch || !notifyDelta || fresh.isEmpty()) return;
        post(ctx, fresh);
    }

    private static void post(Context ctx, List<JSONObject> fresh)
    {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        JSONObject first = fresh.get(0);
        // A tap opens the first new item's route, or "#/" when the item has none.
        String route = first.optString("route", "#/");

        Intent tap = new Intent(ctx, MainActivity.class);
        tap.putExtra(EXTRA_ROUTE, route);
        tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its route extra is
        // replaced by the latest post's route.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, tap,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        // Example: three new items give the first item's title followed by " (+2)", with the 2
        // written through toBengaliDigits.
        String title = fresh.size() == 1
                ? first.optString("t")
                : (first.optString("t") + " (+" + toBengaliDigits(fresh.size() - 1) + ")");
        StringBuilder body = new StringBuilder();
        // The expanded text shows at most five bodies, with bullets only when there is more than
        // one item.
        for (int i = 0; i < fresh.size() && i < 5; i++)
        {
            if (i > 0) body.append('\n');
            body.append(fresh.size() == 1
                    ? fresh.get(i).optString("b")
                    : ("• " + fresh.get(i).optString("b")));
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_ALERT)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFFD3121F)
                .setContentTitle(title)
                .setContentText(first.optString("b"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body.toString()))
                .setNumber(fresh.size())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pi);
        // A SecurityException from notify is dropped, so refresh still returns normally.
        try { nm.notify(NOTIF, b.build()); } catch (SecurityException ignored) { }
    }

    /**
     * Each of these passes its arguments unchanged to the framework call and returns its result.
     */
    public static int checkSelfPermission(MainActivity activity, String permission)
    {
        return activity.checkSelfPermission(permission);
    }

    public static NotificationChannel newChannel(String id, CharSequence name, int importance)
    {
        return new NotificationChannel(id, name, importance);
    }

    public static void requestPermissions(MainActivity activity, String[] permissions,
            int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }

    private static String toBengaliDigits(int n)
    {
        StringBuilder out = new StringBuilder();
        // Each ASCII digit indexes the ten-character table by its value, and any other character
        // passes through. Example: 12 becomes the table's entries at index 1 and then 2.
        for (char c : String.valueOf(n).toCharArray())
            out.append(c >= '0' && c <= '9' ? "০১২৩৪৫৬৭৮৯".charAt(c - '0') : c);
        return out.toString();
    }

    /**
     * One round-trip to the notify endpoint, session from CookieManager.
     * Returns null on any failure.
     */
    private static JSONObject fetch()
    {
        HttpURLConnection c = null;
        try
        {
            String base = MainActivity.siteUrl();
            // Without a session cookie for the api.php URL, no request is made and the result is
            // null.
            String cookie = CookieManager.getInstance().getCookie(base + "api.php");
            if (cookie == null || cookie.isEmpty()) return null;
            c = (HttpURLConnection)
                    new URL(base + "api.php?a=notify").openConnection();
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("Accept", "application/json");
            c.setInstanceFollowRedirects(false);  // a redirect is not followed: non-200 bails below
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            // Any status other than 200 gives null, and that includes redirects, since they are
            // not followed.
            if (c.getResponseCode() != 200) { c.disconnect(); return null; }
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
            r.close();
            JSONObject j = new JSONObject(sb.toString());
            c.disconnect();
            // A well-formed response still counts as failure unless its "ok" field is true.
            return j.optBoolean("ok") ? j : null;
        }
        catch (Throwable t)
        {
            // Catching Throwable turns timeouts, I/O errors and JSON parse errors into a null
            // result.
            if (c != null) c.disconnect();
            return null;
        }
    }
}
