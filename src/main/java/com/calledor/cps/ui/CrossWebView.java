/*
 * Extends the com.tencent.smtt WebView with navigation routing, load-state callbacks and
 * pull-to-refresh detection. Its WebViewClient hands payment-app and tel links to other apps and
 * reloads tenpay pages with a Referer header. It turns each http, https or file navigation into
 * either a call to the URL-loading listener or a loadUrlInner load that appends a _crossapinocache
 * timestamp. Navigation methods post onLoad, onForward, onBack or onReload, and onChange, to the
 * UI thread. m_isLoadError is set by load errors and cleared by new http loads, reload and goBack,
 * and it gates each delayed finish callback; m_isClampedY, fed by overscroll and touch events,
 * drives shouldPullRefresh.
 */
package com.calledor.cps.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.calledor.cps.util.Constant;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.util.SystemInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class CrossWebView extends WebView {
    private static String TAG = "CrossWebView";
    /**
     * Answers intercepted resource requests and decides whether a confirm() message is a bridge
     * call; also receives the interfaces passed to importJavascriptInterface.
     */
    private CrossWebViewJsBridge m_jsBridge;

    private OkHttpClient m_httpClient;

    public interface OnTitleChangeListener {
        void onChange(String title);
    }

    /**
     * Optional; called with each title the page reports.
     */
    private OnTitleChangeListener m_titleChangeListener;

    public interface OnHistoryChangeListener {
        void onChange();

        void onBack();

        void onForward();

        void onLoad();

        void onReload();
    }

    /**
     * Optional; each notification to it is posted to the UI thread through the hosting Activity.
     */
    private OnHistoryChangeListener m_historyChangeListener;

    public interface OnUrlLoadingListener {
        boolean onUrlLoading(String url);
    }

    /**
     * Optional; returning true means the listener handled the navigation, so this view does not
     * load the URL itself.
     */
    private OnUrlLoadingListener m_urlLoadingListener;

    public interface OnFileChooserListener {
        void onChoose(FinishListener<Uri[]> callback, String fileType, int multi);
    }

    /**
     * Optional; when null, file chooser requests are not passed on.
     */
    private OnFileChooserListener m_fileChooseListener;

    public interface onFinishListener {
        void onFinish();
    }

    /**
     * Called from delayed runnables after page start, page finish and stopLoadAnimate, unless
     * m_isLoadError is set by the time they run.
     */
    private onFinishListener m_finishListener;

    public interface onErrorListener {
        void onError(int code);
    }

    /**
     * Receives the engine's error code from onReceivedError.
     */
    private onErrorListener m_errorListener;


    /**
     * Set by onReceivedError and cleared by loadUrlInner for http URLs, reload and goBack; while
     * true, pending finish callbacks are dropped.
     */
    private boolean m_isLoadError;
    /**
     * True while the most recent overscroll was clamped vertically; cleared on touch up and
     * whenever a new load, reload or goBack starts.
     */
    private boolean m_isClampedY;

    public CrossWebView(Context context) {
        super(context);
        this.initialize();
    }

    public CrossWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize();
    }

    /**
     * The view must live in an Activity context, because the context is cast to Activity to reach
     * its UI thread.
     */
    private void runOnUiThread(Runnable runnable) {
        Activity activity = (Activity) this.getContext();
        activity.runOnUiThread(runnable);
    }

    private void initialize() {
        this.m_httpClient = new OkHttpClient();
        this.m_jsBridge = new CrossWebViewJsBridge(this);
        this.m_isClampedY = false;
        this.m_isLoadError = false;

        this.setWebViewClientExtension(new CrossWebViewEventHandler(this));
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                if (CrossWebView.this.m_historyChangeListener == null) {
                    return;
                }
                CrossWebView.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CrossWebView.this.m_historyChangeListener.onChange();
                    }
                });
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // startsWith("alipay") matches any URL with that prefix. If no app can start, the
                // exception is logged and the URL falls through to the checks below, ending at the
                // default handling.
                if (url.startsWith("alipay") || url.startsWith("weixin://wap/pay?")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Log.e("TAG", e.getLocalizedMessage());
                    }
                } else if (uri.getScheme().equals("tel")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(uri.toString()));
                    try {
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        Log.e("TAG", e.getLocalizedMessage());
                    }
                    return true;
                }
                // Loaded with the current page as Referer through the two-argument loadUrl, which
                // adds no cache parameter and sends no history notifications.
                if (url.startsWith("http://wx.tenpay.com/") || url.startsWith("https://wx.tenpay.com/")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", view.getUrl());
                    view.loadUrl(url, extraHeaders);
                    return true;
                }
                // For these schemes the method always returns true, so the engine never navigates
                // on its own; the listener or loadUrlInner does the load.
                if (uri.getScheme().equals("http") || uri.getScheme().equals("https") || uri.getScheme().equals("file")) {
                    boolean loaded = false;
                    if (CrossWebView.this.m_urlLoadingListener != null) {
                        loaded = CrossWebView.this.m_urlLoadingListener.onUrlLoading(url);
                    }
                    if (loaded == false) {
                        // loadUrlInner is used instead of loadUrl so that onForward, not onLoad,
                        // is reported for link navigation.
                        CrossWebView.this.loadUrlInner(url);
                        if (CrossWebView.this.m_historyChangeListener != null) {
                            CrossWebView.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CrossWebView.this.m_historyChangeListener.onForward();
                                    CrossWebView.this.m_historyChangeListener.onChange();
                                }
                            });
                        }
                    }
                    return true;
                } else {
                    // Other schemes, and payment links that failed to launch, get the engine's
                    // default handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d("CrossWebView", "shouldInterceptRequest " + url);
                return CrossWebView.this.m_jsBridge.shouldInterceptLoadRequest(url);
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.d("CrossWebView", "shouldInterceptRequest " + request.getUrl().toString());
                return CrossWebView.this.m_jsBridge.shouldInterceptLoadRequest(request.getUrl().toString());
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request, Bundle bundle) {
                Log.d("CrossWebView", "shouldInterceptRequest " + request.getUrl().toString());
                return CrossWebView.this.m_jsBridge.shouldInterceptLoadRequest(request.getUrl().toString());
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (m_isLoadError) {
                            return;
                        }
                        m_finishListener.onFinish();
                    }
                }, 5000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (m_isLoadError) {
                    return;
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (m_isLoadError) {
                            return;
                        }
                        m_finishListener.onFinish();
                    }
                }, 300);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                m_isLoadError = true;
                m_errorListener.onError(errorCode);
            }
        });
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                WebView childView = new WebView(view.getContext());
                childView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Uri uri = Uri.parse(url);
                        if (url.startsWith("alipay") || url.startsWith("weixin://wap/pay?")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                getContext().startActivity(intent);
                                return true;
                            } catch (Exception e) {
                                Log.e("TAG", e.getLocalizedMessage());
                            }
                        } else if (uri.getScheme().equals("tel")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(uri.toString()));
                            try {
                                getContext().startActivity(intent);
                            } catch (Exception e) {
                                Log.e("TAG", e.getLocalizedMessage());
                            }
                            return true;
                        }
                        if (url.startsWith("http://wx.tenpay.com/") || url.startsWith("https://wx.tenpay.com/")) {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Referer", view.getUrl());
                            view.loadUrl(url, extraHeaders);
                            return true;
                        }
                        if (uri.getScheme().equals("http") || uri.getScheme().equals("https") || uri.getScheme().equals("file")) {
                            boolean loaded = false;
                            if (CrossWebView.this.m_urlLoadingListener != null) {
                                loaded = CrossWebView.this.m_urlLoadingListener.onUrlLoading(url);
                            }
                            if (loaded == false) {
                                CrossWebView.this.loadUrlInner(url);
                                if (CrossWebView.this.m_historyChangeListener != null) {
                                    CrossWebView.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CrossWebView.this.m_historyChangeListener.onForward();
                                            CrossWebView.this.m_historyChangeListener.onChange();
                                        }
                                    });
                                }
                            }
                            return true;
                        } else {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(childView);
                resultMsg.sendToTarget();
                return true;
            }
            @Override
            public void openFileChooser(
                    final ValueCallback<Uri> uploadMsg,
                    String acceptType,
                    String capture
            ) {
                Log.i(TAG, "openFileChooser");
                if (CrossWebView.this.m_fileChooseListener == null) {
                    return;
                }
                CrossWebView.this.m_fileChooseListener.onChoose(new FinishListener<Uri[]>(){
                    @Override
                    public void onFinish(int code, String message, Uri[] uris) {
                        Log.i(TAG, "openFileChooser code:" + code + ",message:" + message);
                        if (code != 0 || uris.length == 0) {
                            uploadMsg.onReceiveValue(null);
                        } else {
                            Log.d(TAG, "onChoose " + uris[0]);
                            uploadMsg.onReceiveValue(uris[0]);
                        }
                    }
                }, acceptType, 0);
            }
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    final ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                Log.i(TAG, "onShowFileChooser mode:" + fileChooserParams.getMode());
                if (CrossWebView.this.m_fileChooseListener == null) {
                    return false;
                }
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                int multi = fileChooserParams.getMode() == 1 ? 1 : 0;
                CrossWebView.this.m_fileChooseListener.onChoose(new FinishListener<Uri[]>(){
                    @Override
                    public void onFinish(int code, String message, Uri[] uris) {
                        if (code != 0 || uris.length == 0) {
                            Log.i(TAG, "onShowFileChooser code:" + code + ",message:" + message);
                            filePathCallback.onReceiveValue(null);
                        } else {
                            Log.d(TAG, "onChoose " + uris);
                            filePathCallback.onReceiveValue(uris);
                        }
                    }
                }, acceptTypes[0], multi);
                return true;
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                boolean isJSFunction = CrossWebView.this.m_jsBridge.onJsConfirm(message);
                if (isJSFunction) {
                    result.confirm();
                    return true;
                }
                return super.onJsConfirm(view, url, message, result);
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (CrossWebView.this.m_titleChangeListener != null) {
                    CrossWebView.this.m_titleChangeListener.onChange(title);
                }
            }
        });

        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Pages may read local files, but file URLs may not reach other file or web origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Appended to the engine's default user agent as " <XYS_UA>/<app version> AndroidSdk/<sdk>
        // AndroidMarket/<market>".
        String userAgent = Constant.XYS_UA + "/" + SystemInfo.getVersion(this.getContext()) +
            " AndroidSdk/" + SystemInfo.getSdkVersion(this.getContext()) +
            " AndroidMarket/" + SystemInfo.getMarket(this.getContext());
        webSettings.setUserAgent(webSettings.getUserAgentString() + " " + userAgent);
        Log.d("CrossWebView", "userAgent " + webSettings.getUserAgentString());

        // Needs API 21 or later; on older versions the cookie setting is left unchanged.
        this.setAcceptThirdPartyCookies();
    }

    public void importJavascriptInterface(String name, Object target) {
        this.m_jsBridge.importJavascriptInterface(name, target);
    }

    public void setOnTitleChangeListener(OnTitleChangeListener listener) {
        this.m_titleChangeListener = listener;
    }

    public void setOnHistoryChangeListener(OnHistoryChangeListener listener) {
        this.m_historyChangeListener = listener;
    }

    public void setOnUrlLoadingListener(OnUrlLoadingListener listener) {
        this.m_urlLoadingListener = listener;
    }

    public void setOnFileChooserListener(OnFileChooserListener listener) {
        this.m_fileChooseListener = listener;
    }

    public void setOnFinishListener(onFinishListener listener) {
        this.m_finishListener = listener;
    }

    public void setOnErrorListener(onErrorListener listener) {
        this.m_errorListener = listener;
    }

    /**
     * Runs the code by loading a javascript: URL through super.loadUrl, which skips loadUrlInner
     * and history notifications and returns no result.
     */
    public void evaluateJavascript(String jscode) {
        super.loadUrl("javascript:" + jscode);
    }

    private String getNoCacheUrl(String url) {
        String originalUrl = url;
        String fragment = "";
        int hashIndex = url.indexOf('#');
        if (hashIndex > -1) {
            fragment = url.substring(hashIndex);
            url = url.substring(0, hashIndex);
        }
        String query = "";
        int questionIndex = url.indexOf('?');
        if (questionIndex > -1) {
            query = url.substring(questionIndex + 1);
            url = url.substring(0, questionIndex);
        }

        // Removes any existing _crossapinocache parameter.
        query = query.replaceAll("(^|&)_crossapinocache=.*?(&|#|$)", "$2");

        // The millisecond timestamp gives each load a distinct URL so a cached copy is not served.
        Date date = new Date();
        query += ((query.length() > 0 ? "&" : "") + "_crossapinocache=" + date.getTime());

        String noCacheUrl = url + "?" + query + fragment;
        Log.d("CrossWebView", "url " + originalUrl + ", noCacheUrl: " + noCacheUrl);
        return noCacheUrl;
    }

    private void setAcceptThirdPartyCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
    }

    /**
     * Any URL beginning with "http", https ones included, clears both state flags and gets a fresh
     * cache parameter; other non-null URLs, such as file or javascript ones, load unchanged, and
     * null is ignored.
     */
    private void loadUrlInner(String url) {
        if (url != null && (url.startsWith("http") || url.startsWith("https"))) {
            this.m_isLoadError = false;
            this.m_isClampedY = false;
            if (url != null) {
                url = this.getNoCacheUrl(url);
            } else {
                url = "";
            }
            Log.d("CrossWebView", "loadUrl " + url);
            super.loadUrl(url);
        } else if (url != null) {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(final String url) {
        this.loadUrlInner(url);
        if (this.m_historyChangeListener == null) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (url.startsWith("javascript")) {
                    return;
                }
                CrossWebView.this.m_historyChangeListener.onLoad();
                CrossWebView.this.m_historyChangeListener.onChange();
            }
        });
    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void reload() {
        this.m_isLoadError = false;
        this.m_isClampedY = false;
        super.reload();
        if (this.m_historyChangeListener == null) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CrossWebView.this.m_historyChangeListener.onReload();
                CrossWebView.this.m_historyChangeListener.onChange();
            }
        });
    }

    @Override
    public void goBack() {
        this.m_isLoadError = false;
        this.m_isClampedY = false;
        super.goBack();
        if (this.m_historyChangeListener == null) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CrossWebView.this.m_historyChangeListener.onBack();
                CrossWebView.this.m_historyChangeListener.onChange();
            }
        });
    }

    /**
     * Lets callers report finish manually, 300 ms later, unless an error has been flagged by then.
     */
    public void stopLoadAnimate() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_isLoadError) {
                    return;
                }
                m_finishListener.onFinish();
            }
        }, 300);
    }

    /**
     * These tbs_ hooks forward events to the engine view's super_ implementations; only the
     * overscroll and touch hooks also update m_isClampedY.
     */
    public boolean tbs_dispatchTouchEvent(MotionEvent event, View view) {
        return super.super_dispatchTouchEvent(event);
    }
    public boolean tbs_onInterceptTouchEvent(MotionEvent event, View view) {
        return super.super_onInterceptTouchEvent(event);
    }
    protected void tbs_onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY, View view) {
        super.super_onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
    }
    protected void tbs_onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view) {
        // clampedY is true when vertical scrolling hit its limit during this overscroll; recording
        // it lets shouldPullRefresh tell a pull past the top from an ordinary scroll.
        if (clampedY) {
            this.m_isClampedY = true;
        } else {
            this.m_isClampedY = false;
        }
        super.super_onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
    protected void tbs_computeScroll(View view) {
        super.super_computeScroll();
    }
    protected boolean tbs_overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {
        return super.super_overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
    protected boolean tbs_onTouchEvent(MotionEvent event, View view) {
        // Lifting the finger clears the flag, so each pull must clamp again before a refresh is
        // allowed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.m_isClampedY = false;
        }
        return super.super_onTouchEvent(event);
    }
    /**
     * True only when the page is scrolled to the top and the last overscroll clamped vertically.
     * For example, scrollY 0 during a downward drag past the top gives true, while scrollY 0 after
     * the finger lifts gives false.
     */
    public boolean shouldPullRefresh() {
        return this.getWebScrollY() == 0 && this.m_isClampedY;
    }
}
