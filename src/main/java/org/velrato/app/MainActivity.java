package org.velrato.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
 * Shows the site in a WebView and opens the route of a tapped alert.
 */
public class MainActivity extends Activity
{
    private WebView web;

    /** The site's base URL, ending in "/"; the system property site.url sets it. */
    public static String siteUrl()
    {
        return System.getProperty("site.url", "http://127.0.0.1:8080/");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.webview);
        // The site routes by "#/…" fragments in JavaScript.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());   // keep its pages in the app
        Alerts.channels(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && Alerts.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            Alerts.requestPermissions(this,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
        AlertJobService.schedule(this);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        open(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Records what the user has in front of them as seen, without a notification.
        new Thread(() -> Alerts.refresh(getApplicationContext(), false)).start();
    }

    /** Loads the site, at the route of a tapped alert if the intent has one. */
    private void open(Intent intent)
    {
        String route = intent.getStringExtra(Alerts.EXTRA_ROUTE);
        web.loadUrl(siteUrl() + (route == null ? "" : route));
    }
}
