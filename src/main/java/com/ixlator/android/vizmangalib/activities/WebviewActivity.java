package com.ixlator.android.vizmangalib.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlator.android.vizmangalib.AppHelper;
import com.ixlator.android.vizmangalib.R;

/**
 * Shows the "url" extra, or the "data" extra as an HTML page whose relative and asset links resolve
 * against the bundled assets, under the "title" and "icon" extras.
 */
public class WebviewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_view);
        String title = getIntent().getStringExtra("title");
        AppHelper.setTitleWithIcon(getLayoutInflater(), getSupportActionBar(),
                getIntent().getIntExtra("icon", 0), title != null ? title : "");

        WebView webView = findViewById(R.id.webview);
        // Links stay in this screen instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        String data = getIntent().getStringExtra("data");
        // When both extras are given, "data" wins over "url".
        if (data != null) {
            // The inline pages are written as light text on a transparent background.
            webView.setBackgroundColor(Color.BLACK);
            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(getIntent().getStringExtra("url"));
        }
    }
}
