/*
 * Puts the main activity's WebView on screen with a JavaScript bridge and loads a page into it.
 * The first load picks the bridge from the "API" extra and, for a sweep, takes the URL from that
 * bridge. The second load clears the cache, sets up pull-to-refresh, and applies the settings,
 * bridge and URL on the UI thread. Both rely on MainActivity.INSTANCE being set and its layout
 * having the webview and swiperefresh views.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;

import timber.log.Timber;

public class LoadWebView {
    private static final String TAG = LocalUtils.getTag(LoadWebView.class);
    public static final String URL = "https://thermal-study.example";

    public static WebView load(String url, Bundle extras) {
        final Activity activity = MainActivity.INSTANCE;

        WebView webView = (WebView) activity.findViewById(R.id.webview);

        // This static switch exists from API 19 and turns on remote debugging for every WebView in
        // the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        AndroidAPI api = null;

        String apiStr = "AndroidAPI";
        // Without extras, or without an "API" key, the default bridge is used.
        if (extras != null) {
            apiStr = extras.getString("API", "AndroidAPI");
        }

        Timber.tag(TAG).i("api=" + apiStr);

        switch (apiStr) {
            case "AndroidAPI":
                // TODO: This loading of the JS API is quite risky. It should
                //   be WAY more strict with respect to *which* HTTPS endpoint
                //   is able to load the API.
                api = new AndroidAPI(activity, webView);
                break;
            case "SweepAndroidAPI":
                SweepAndroidAPI sAPI = new SweepAndroidAPI(activity, webView, extras);
                // For a sweep, the url argument is replaced by the one built from the sweep
                // extras.
                url = sAPI.getURL();
                api = sAPI;
                break;
            default:
                break;
        }

        load(url, webView, api);

        return webView;
    }

    /**
     * Also called by SweepAndroidAPI.setURL to move to a new page while keeping the same bridge
     * object.
     */
    public static void load(final String url, final WebView webView, final AndroidAPI api) {
        // Passing true also clears disk files, so each load fetches the page again.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient());

        final Activity activity = MainActivity.INSTANCE;

        // Runs on a new thread only to post back to the UI thread, where WebView methods have to
        // be called.
        Runnable webViewLoad = new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebSettings webSettings = webView.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setDomStorageEnabled(true);
                        // The bridge is added before loadUrl because an added interface only
                        // becomes visible to the page on its next load. Its @JavascriptInterface
                        // methods appear to the page as window.AndroidAPI.
                        webView.addJavascriptInterface(api, "AndroidAPI");
                        Timber.tag(TAG).d("Loading URL: " + url);
                        webView.loadUrl(url);
                    }
                });
            }
        };

        final SwipeRefreshLayout srl = (SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh);
        // On pull-to-refresh, the client is replaced with one that hides the spinner when the page
        // finishes, and the page is reloaded without the cache. The bridge stays attached.
        srl.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                srl.setRefreshing(false);
                            }
                        });
                        webView.clearCache(true);
                        webView.reload();
                    }
                }
        );

        (new Thread(webViewLoad)).start();
    }
}
