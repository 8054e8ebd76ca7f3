/*
 * Reads a URL and a title from the launching Intent, shows the title on a toolbar whose back arrow
 * acts as the Back key, and loads the URL in a WebView with JavaScript off and zoom controls on.
 */
package com.elrero.centaur.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

/**
 *  Shows a file in a WebView.
 *
 */
public class WebViewer extends MIActivity {

    private static final String TAG = "WebViewer";

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_TITLE = "title";

    private String mFileName;
	private String mTitle;
	private Toolbar mToolbar;
	private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mFileName = intent.getStringExtra(EXTRA_PATH);
        mTitle = intent.getStringExtra(EXTRA_TITLE);

		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.webview_activity);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		mWebView = (WebView) findViewById(R.id.webview);

        setUpToolBar();
		showFile();
	}

    private void showFile() {
        mWebView.loadUrl(mFileName);
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
    }

    private void setUpToolBar() {
        mToolbar.setTitle(mTitle);
        // getDrawable with a theme argument exists only from API level 21.
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_18dp, null));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the arrow behaves like the system Back key, normally finishing this
                // activity.
                onBackPressed();
            }
        });
    }

}
