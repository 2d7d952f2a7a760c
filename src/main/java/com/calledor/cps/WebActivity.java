package com.calledor.cps;

import android.app.Activity;
import android.os.Bundle;

import com.calledor.cps.webview.RNCWebView;

/**
 * Shows the page of the extra "url" in an RNCWebView whose bridge serves the app's APIs; back
 * steps back through the page's history before closing.
 */
public class WebActivity extends Activity {
    private RNCWebView m_webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_webView = new RNCWebView(this, MainApplication.getApplication().getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext());
        setContentView(m_webView);
        m_webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (m_webView.canGoBack()) {
            m_webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        m_webView.destroy();
        super.onDestroy();
    }
}
