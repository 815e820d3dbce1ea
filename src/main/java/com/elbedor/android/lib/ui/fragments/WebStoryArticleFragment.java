/*
 * Shows one web page, whose URL is read from the fragment arguments, in a WebView with a progress
 * bar and a no-internet panel. newInstance stores the URL, and onAttach must run before
 * onCreateView because the cache directory comes from the attached context. The WebView client
 * sets two flags, isFinished and isConnectionError, and they decide whether the page or the error
 * panel stays visible. The retry button clears both flags and loads the same URL again.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.core.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.io.File;

public class WebStoryArticleFragment extends  ElbedorFragment {

    /**
     * Argument key written by newInstance and read by loadArticlePage.
     */
    private static final String EXTRA_WEB_STORY_URL = "EXTRA_WEB_STORY_URL";
    Context mContext;
    private WebView mWebView;
    private ViewGroup mRootView;

    private TextView tvRetry;
    private ProgressBar pbWeb;
    /**
     * Set by the client callbacks, and whichever event comes first wins: after a finish, a later
     * error no longer hides the page; after an error, a later finish no longer shows it.
     */
    boolean isFinished=false,isConnectionError=false;
    private RelativeLayout rlNoInternet;
    NestedScrollView nestedScrollView;

    public static final WebStoryArticleFragment newInstance(String url) {

        WebStoryArticleFragment f = new WebStoryArticleFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_WEB_STORY_URL,url);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the layout's root to be a RelativeLayout, or ClassCastException is
        // thrown here.
        mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_webstory_article,
                null);

        rlNoInternet = (RelativeLayout) mRootView.findViewById(R.id.rl_no_internet);
        tvRetry = (TextView) rlNoInternet.findViewById(R.id.tv_retry);
        pbWeb = (ProgressBar) mRootView.findViewById(R.id.pb_web);
        mWebView = (WebView) mRootView.findViewById(R.id.webstory_webview);
        mWebView.restoreState(savedInstanceState);

        // Setup article web view
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are cleared so the callbacks of the new load decide visibility from
                // scratch rather than keeping the previous attempt's outcome.
                isFinished = false;
                isConnectionError = false;
                loadArticlePage();
            }
        });

        WebViewClient mWebViewClient = new MyWebViewClient();
        // mContext was set in onAttach, which runs before onCreateView.
        File dir=mContext.getCacheDir();
        if(!dir.exists()){
            dir.mkdirs();
        }
        mWebView.getSettings().setAppCachePath(dir.getPath());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses any cached copy, even an expired one, and goes to the
        // network only when no copy exists.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setWebViewClient(mWebViewClient);

        loadArticlePage();


        return mRootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }


    @Override
    public void onDestroy() {
        // The false argument clears only the in-memory cache and keeps the files on disk.
        mWebView.clearCache(false);
        super.onDestroy();
    }

    private void loadArticlePage(){

        // The URL is read from the arguments on every call, so a retry loads the same address as
        // the first load.
        mWebView.loadUrl(getArguments().getString(EXTRA_WEB_STORY_URL));

    }


    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress bar is shown at each page start and hidden again in onPageFinished.
            pbWeb.setVisibility(View.VISIBLE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pbWeb.setVisibility(View.GONE);
            isFinished = true;
            // Example: an error followed by a finish leaves isConnectionError true, so the error
            // panel stays and the WebView stays hidden.
            if(!isConnectionError){
                rlNoInternet.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            isConnectionError = true;
            // Example: a finish followed by an error leaves isFinished true, so the loaded page
            // keeps showing.
            if(!isFinished) {
                view.setVisibility(View.GONE);
                rlNoInternet.setVisibility(View.VISIBLE);
            }
        }
    }




}
