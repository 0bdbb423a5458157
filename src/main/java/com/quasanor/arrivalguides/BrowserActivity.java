/*
 * Shows a web page inside the app. The static show methods pack the URL, the title and the
 * responsive and share flags into a JSON string extra, and onCreate reads them back. It then
 * configures the WebView, wires the reload, back and forward buttons and loads the URL. A spinner
 * is hidden when a page finishes loading, and reload shows it again. Sharing sends the page
 * currently shown with a tracking parameter added, and browse sends a URL to an outside app
 * instead.
 */
package com.quasanor.arrivalguides;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class BrowserActivity extends SuperActivity {

    private WebView browser;
    private ProgressBar progress;
    private String url;
    private String title;
    private JSONObject info;
    private boolean responsive;
    private boolean share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // If the extra is missing or malformed, the error is logged and the fields keep their
        // defaults: null strings and false flags.
        try {
            info = new JSONObject(getIntent().getStringExtra("info"));
            url = info.getString("metaWww");
            title = info.getString("title");
            share = info.optBoolean("share", false);
            responsive = info.optBoolean("responsive");
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // The share button is made visible only when the share flag is set, but its click handler
        // is attached either way.
        if (share) findViewById(R.id.saveShare).setVisibility(View.VISIBLE);
        findViewById(R.id.saveShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveShare(v);
            }
        });

        getTextView(R.id.title).setText(title);
        progress = (ProgressBar) findViewById(R.id.progress);
        browser = (WebView) findViewById(R.id.browser);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setSupportZoom(true);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        browser.getSettings().setGeolocationEnabled(true);
        // Pages not marked responsive get a wide viewport and overview mode, so they lay out at
        // desktop width and start zoomed out to fit the screen.
        if (!responsive) {
            browser.getSettings().setUseWideViewPort(true);
            browser.getSettings().setLoadWithOverviewMode(true);
        }
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                toast(description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showWebPage();
            }
        });
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissions.Callback callback) {
                // Asks the user whether this origin may use the location. The last argument is
                // false, so the answer is not remembered.
                showDialogTwoButton(BrowserActivity.this, origin, getString(R.string.location_request),
                        getString(R.string.allow), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                });
            }
        });

        findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload();
            }
        });
        findViewById(R.id.backward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backward();
            }
        });
        findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forward();
            }
        });
        if (!url.startsWith("https://"))
            url = "http://" + url.replace("http://", "");
        browser.loadUrl(url);
    }

    /**
     * Shares the page shown now, which may differ from the one first loaded, under the title from
     * the intent. The parameter is added only if absent: after ? when the URL has no query yet,
     * otherwise after &. So "host/p" gets "?a_aid=..." and "host/p?x=1" gets "&a_aid=...".
     */
    public void onSaveShare(View view) {
        String url = browser.getUrl();
        if (url.indexOf("a_aid=112881") == -1) {
            if (url.indexOf("?") == -1) {
                url += "?a_aid=112881";
            } else {
                url += "&a_aid=112881";
            }
        }
        share(title, url);
    }

    /**
     * The spinner stays visible until onPageFinished hides it.
     */
    protected void reload() {
        progress.setVisibility(View.VISIBLE);
        browser.reload();
    }

    protected void showWebPage() {
        progress.setVisibility(View.GONE);
    }

    protected void forward() {
        if (browser.canGoForward())
            browser.goForward();
    }

    protected void backward() {
        if (browser.canGoBack())
            browser.goBack();
    }

    /**
     * The shorter overloads default responsive and share to false.
     */
    public static void show(Context context, String url, String title) {
        show(context, url, title, false);
    }

    public static void show(Context context, String url, String title, boolean responsive) {
        show(context, url, title, responsive, false);
    }

    /**
     * Packs the arguments into the "info" JSON extra that onCreate reads back. Errors are logged
     * and shown as a toast instead of being thrown.
     */
    public static void show(Context context, String url, String title, boolean responsive,
                            boolean bShare) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("metaWww", url);
            obj.put("title", title);
            obj.put("responsive", responsive);
            obj.put("share", bShare);
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("info", obj.toString());
            context.startActivity(intent);
        } catch (Exception e) {
            Crashlytics.logException(e);
            App.toast(context, e);
        }
    }

    /**
     * Hands the URL to whichever installed app handles ACTION_VIEW, outside this WebView.
     */
    public static void browse(Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }
}
