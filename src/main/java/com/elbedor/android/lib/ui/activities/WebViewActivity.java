/*
 * Shows a URL in a WebView. The intent carries the URL, a title and whether to show it, and
 * onCreate loads the URL after installing a WebViewClient.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * A web page or bundled HTML file (terms, privacy statements, copyright) in a WebView, its links
 * opened there too; with showTitle, the title in the action bar.
 */
public class WebViewActivity extends ElbedorActivity {

    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_URL = "extra_url";
    private static final String EXTRA_SHOW_TITLE = "extra_show_title";

    public static Intent getDefaultIntent(Context context, String title, String url, boolean showTitle) {
        return new Intent(context, WebViewActivity.class).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_SHOW_TITLE, showTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Without the flag the title is left as it was, so the extra title is ignored.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_TITLE, false)) {
            setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        }
        WebView webView = findViewById(R.id.web_view_fragment_web_view);
        // A plain WebViewClient makes links load in this WebView instead of leaving for another
        // app; it is set before loadUrl so the first page already uses it.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
