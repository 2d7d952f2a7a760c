/*
 * Hosts one web page in a vertical layout of top menu, pull-to-refresh frame, web view, progress
 * view and error view, and switches their visibility from web view callbacks. init inflates the
 * layout, tunes the refresh frame, installs the listeners and then registers the script APIs, each
 * under a path on the web view. The shared state is m_canPullRefresh, which script can clear
 * through UiPullrefreshApi; every load, back, forward or reload sets it back to true and clears
 * the script-added top buttons. refresh shows the requested indicators and reloads, and a later
 * finish or error closes them.
 */
package com.calledor.cps.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.cps.R;
import com.calledor.cps.api.AlipayApi;
import com.calledor.cps.api.ImageApi;
import com.calledor.cps.api.JpushApi;
import com.calledor.cps.api.NavigationApi;
import com.calledor.cps.api.SystemApi;
import com.calledor.cps.api.UiDialogApi;
import com.calledor.cps.api.UiPullrefreshApi;
import com.calledor.cps.api.UiTopMenuApi;
import com.calledor.cps.api.WeiboApi;
import com.calledor.cps.api.WeixinApi;
import com.calledor.cps.ui.CrossWebView;
import com.calledor.cps.ui.CrossWebViewJsContext;
import com.calledor.cps.ui.CrossWebViewJsContextStub;
import com.calledor.cps.ui.TopMenuView;
import com.calledor.cps.util.Constant;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.util.SystemInfo;
import com.calledor.cps.util.Timer;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class ContentView extends LinearLayout
{
    TopMenuView m_topMenuView;
    CrossWebView m_crossWebView;
    View m_errorView;
    View m_progressView;
    PtrClassicFrameLayout m_pullRefreshView;

    UiTopMenuApi m_uiTopMenuApi;
    UiDialogApi m_uiDialogApi;
    NavigationApi m_navigationApi;
    UiPullrefreshApi m_uiPullRefreshApi;
    WeixinApi m_wxSdkApi;
    AlipayApi m_alipayApi;
    WeiboApi m_weiboApi;
    JpushApi m_jpushApi;
    SystemApi m_systemApi;
    ImageApi m_imageApi;

    /**
     * Combined with the web view's own shouldPullRefresh in checkCanDoRefresh; init starts it at
     * true.
     */
    boolean m_canPullRefresh;
    /**
     * Optional; it receives only the web view's onChange history event.
     */
    OnHistoryChangeListener m_listener;

    public ContentView(Context context)
    {
        super(context);
        init();
    }

    public ContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ContentView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Captured by the file chooser callbacks below to build file Uris.
        Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_content, this, true);

        setOrientation(LinearLayout.VERTICAL);

        m_topMenuView = findViewById(R.id.topMenuView);
        m_crossWebView = findViewById(R.id.crossWebView);
        m_errorView = findViewById(R.id.errorView);
        m_progressView = findViewById(R.id.progressView);
        m_pullRefreshView = findViewById(R.id.pullRefreshView);

        m_pullRefreshView.setOffsetToRefresh(40);
        m_pullRefreshView.setResistance(1.7f);
        m_pullRefreshView.setRatioOfHeaderHeightToRefresh(1.2f);
        m_pullRefreshView.setDurationToClose(200);
        m_pullRefreshView.setDurationToCloseHeader(1000);
        // With pull-to-refresh off, the refresh starts on release rather than as soon as the
        // offset is passed, and the header stays shown until refreshComplete.
        m_pullRefreshView.setPullToRefresh(false);
        m_pullRefreshView.setKeepHeaderWhenRefresh(true);
        m_pullRefreshView.setPtrHandler(new PtrHandler()
        {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
            {
                // No pulling while the error page is shown; tapping the error view reloads
                // instead.
                if(m_errorView.getVisibility()==View.VISIBLE)
                {
                    return false;
                }

                // Both must agree: script can veto pulling through m_canPullRefresh, and the web
                // view through shouldPullRefresh.
                return m_canPullRefresh && m_crossWebView.shouldPullRefresh();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame)
            {
                // autoRefresh is called only by refresh(), which already reloads, so skipping it
                // here avoids a second reload. A user pull is not an auto refresh, so it goes
                // through refresh with both indicators.
                if(!m_pullRefreshView.isAutoRefresh())
                {
                    refresh(Constant.REFRESH_STYLE_PULL_AND_CIRCLE);
                }
            }
        });

        // A finished load closes both indicators and puts the web view back in place of any error
        // page.
        m_crossWebView.setOnFinishListener(new CrossWebView.onFinishListener()
        {
            @Override
            public void onFinish()
            {
                m_pullRefreshView.refreshComplete();
                m_progressView.setVisibility(View.INVISIBLE);
                m_errorView.setVisibility(View.INVISIBLE);
                m_crossWebView.setVisibility(View.VISIBLE);
            }
        });

        m_crossWebView.setOnErrorListener(new CrossWebView.onErrorListener()
        {
            @Override
            public void onError(int errorCode)
            {
                String errorDesc = "系统繁忙，请稍后再试";
                // These connection-level codes get the network message; every other code keeps the
                // generic busy message.
                if(errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_IO || errorCode == WebViewClient.ERROR_UNKNOWN || errorCode == WebViewClient.ERROR_FILE_NOT_FOUND)
                {
                    errorDesc = "您的网络好像不太给力，请稍后再试";
                }
                // Ends a pending pull animation even when the load fails.
                m_pullRefreshView.refreshComplete();
                m_progressView.setVisibility(View.INVISIBLE);
                m_errorView.setVisibility(View.VISIBLE);

                TextView errorDescView = m_errorView.findViewById(R.id.errorDesc);
                errorDescView.setText(errorDesc);
                m_crossWebView.setVisibility(View.INVISIBLE);
            }
        });

        m_crossWebView.setOnFileChooserListener(new CrossWebView.OnFileChooserListener()
        {
            @Override
            public void onChoose(final FinishListener<Uri[]> callback, String fileType, int multi)
            {
                try
                {
                    // Asks ImageApi.preview for file paths and passes format "url" and multi
                    // through. The reply comes back to the listener below through a stub context
                    // instead of page script.
                    JSONObject requestOption = new JSONObject();
                    requestOption.put("format","url");
                    requestOption.put("multi",multi);

                    FinishListener<Object> listener = new FinishListener<Object>()
                    {
                        @Override
                        public void onFinish(int result, String reason, Object obj)
                        {
                            // A failure code and its reason go to the chooser unchanged.
                            if(result!=0)
                            {
                                callback.onFinish(result,reason,null);
                                return;
                            }

                            // With multi 1, every picked path becomes an element of the Uri array.
                            // Any other value uses only the first path, so three picks with multi
                            // 0 give a one-element array.
                            if(multi==1)
                            {
                                List<String> images = (List<String>)obj;
                                final Uri[] uriArray = new Uri[images.size()];
                                for(int i=0,iMax=images.size();i<iMax;i++)
                                {
                                    uriArray[i] = SystemInfo.parUri(context,new File(images.get(i)));
                                }
                                // The answer to the chooser is delayed 1000 ms through
                                // Timer.sleep.
                                Timer.sleep(getContext(), 1000, new FinishListener<Object>()
                                {
                                    @Override
                                    public void onFinish(int result, String reason, Object obj)
                                    {
                                        callback.onFinish(0,"",uriArray);
                                    }
                                });
                            }
                            else
                            {
                                List<String> images = (List<String>)obj;
                                File file = new File(images.get(0));
                                final Uri uri = SystemInfo.parUri(context,file);
                                Timer.sleep(getContext(), 1000, new FinishListener<Object>()
                                {
                                    @Override
                                    public void onFinish(int result, String reason, Object obj)
                                    {
                                        Uri[] uris = new Uri[1];
                                        uris[0] = uri;
                                        callback.onFinish(0,"",uris);
                                    }
                                });
                            }
                        }
                    };

                    CrossWebViewJsContext requestContext = new CrossWebViewJsContextStub(requestOption,listener);
                    m_imageApi.preview(requestContext);
                }
                catch (Exception e)
                {
                    // An error while building or sending the request reports code 1 with the
                    // exception message.
                    callback.onFinish(1,e.getMessage(),null);
                }
            }
        });

        m_crossWebView.setOnHistoryChangeListener(new CrossWebView.OnHistoryChangeListener()
        {
            @Override
            public void onLoad()
            {
                // Each new page state shows the web view and the progress indicator, hides the
                // error page, and resets per-page config through refreshConfig.
                m_crossWebView.setVisibility(View.VISIBLE);
                m_progressView.setVisibility(View.VISIBLE);
                m_errorView.setVisibility(View.INVISIBLE);
                refreshConfig();
            }

            @Override
            public void onForward()
            {
                m_crossWebView.setVisibility(View.VISIBLE);
                m_progressView.setVisibility(View.VISIBLE);
                m_errorView.setVisibility(View.INVISIBLE);
                refreshConfig();
            }

            @Override
            public void onBack()
            {
                m_crossWebView.setVisibility(View.VISIBLE);
                m_progressView.setVisibility(View.VISIBLE);
                m_errorView.setVisibility(View.INVISIBLE);
                refreshConfig();
            }

            @Override
            public void onReload()
            {
                // Unlike the three cases above, the progress view is not shown here; it stays as
                // refresh() set it.
                m_crossWebView.setVisibility(View.VISIBLE);
                m_errorView.setVisibility(View.INVISIBLE);
                refreshConfig();
            }

            @Override
            public void onChange()
            {
                // Forwarded only when a listener is set; OtherPage uses it to add or remove its
                // close button.
                if(m_listener!=null)
                {
                    m_listener.onChange();
                }
            }
        });

        m_crossWebView.setOnTitleChangeListener(new CrossWebView.OnTitleChangeListener()
        {
            @Override
            public void onChange(String title)
            {
               m_topMenuView.setTitle(title);
            }
        });

        // Tapping the error page retries with both indicators.
        m_errorView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                refresh(Constant.REFRESH_STYLE_PULL_AND_CIRCLE);
            }
        });

        m_canPullRefresh = true;

        // Runs last because UiTopMenuApi needs m_topMenuView, which is looked up above.
        injectJs();
    }

    private void injectJs()
    {
        // Each API gets the context or view it drives. m_imageApi must exist before the file
        // chooser listener first fires.
        m_navigationApi = new NavigationApi(this);
        m_uiPullRefreshApi = new UiPullrefreshApi(this);
        m_uiTopMenuApi = new UiTopMenuApi(m_topMenuView);
        m_uiDialogApi = new UiDialogApi(getContext());
        m_wxSdkApi = new WeixinApi(getContext());
        m_alipayApi = new AlipayApi(getContext());
        m_weiboApi = new WeiboApi(getContext());
        m_jpushApi = new JpushApi(getContext());
        m_imageApi = new ImageApi(getContext());
        m_systemApi = new SystemApi(getContext());

        m_crossWebView.importJavascriptInterface("/navigation",m_navigationApi);
        m_crossWebView.importJavascriptInterface("/ui/topMenu",m_uiTopMenuApi);
        m_crossWebView.importJavascriptInterface("/ui/dialog",m_uiDialogApi);
        m_crossWebView.importJavascriptInterface("/ui/pullRefresh",m_uiPullRefreshApi);
        m_crossWebView.importJavascriptInterface("/weixin",m_wxSdkApi);
        m_crossWebView.importJavascriptInterface("/alipay",m_alipayApi);
        m_crossWebView.importJavascriptInterface("/weibo",m_weiboApi);
        m_crossWebView.importJavascriptInterface("/jpush",m_jpushApi);
        m_crossWebView.importJavascriptInterface("/image",m_imageApi);
        m_crossWebView.importJavascriptInterface("/system",m_systemApi);
    }

    /**
     * HomePage sets these top menu colors per tab from its menu settings.
     */
    public void setNavigationBackgroudColor(int color)
    {
        m_topMenuView.setBackgroundColor(color);
    }

    public void setNavigationFontColor(int color)
    {
        m_topMenuView.setFontColor(color);
    }

    public interface OnHistoryChangeListener
    {
        void onChange();
    }

    public void setOnHistoryChangeListener(OnHistoryChangeListener listener)
    {
        m_listener = listener;
    }

    /**
     * Only starts the load; the finish or error arrives later through the listeners set in init.
     */
    public void loadUrl(String url)
    {
        m_crossWebView.loadUrl(url);
    }

    public void back()
    {
        // Goes back in web history first, and defers to NavigationApi.back() only when no history
        // is left.
        if(m_crossWebView.canGoBack())
        {
            m_crossWebView.goBack();
        }
        else
        {
            NavigationApi.back();
        }
    }

    /*
     * @params refreshStyle REFRESH_STYLE_PULL-只触发下拉效果,REFRESH_STYLE_CIRCLE-只触发圈圈效果,其他值-同时触发下拉效果和圈圈效果
     */
    public void refresh(String refreshStyle)
    {
        // A reload always follows, whatever the style, and an unrecognised style behaves like pull
        // plus circle. autoRefresh triggers onRefreshBegin, which sees isAutoRefresh and does not
        // reload again.
        if(refreshStyle.equals(Constant.REFRESH_STYLE_PULL))
        {
            m_pullRefreshView.autoRefresh();
        }
        else if(refreshStyle.equals(Constant.REFRESH_STYLE_CIRCLE))
        {
            m_progressView.setVisibility(View.VISIBLE);
        }
        else
        {
            m_pullRefreshView.autoRefresh();
            m_progressView.setVisibility(View.VISIBLE);
        }
        m_crossWebView.reload();
    }

    private void refreshConfig()
    {
        // Script-added top buttons and a disabled pull-refresh belong to one page, so each
        // navigation drops them. Buttons added straight on TopMenuView, not through UiTopMenuApi,
        // are not in its list and stay.
        m_uiTopMenuApi.clearButton();
        m_canPullRefresh = true;
    }

    public void setTitle(String title)
    {
        m_topMenuView.setTitle(title);
    }

    public void enablePullRefresh()
    {
        m_canPullRefresh = true;
    }

    public void disablePullRefresh()
    {
        m_canPullRefresh = false;
    }

    public TopMenuView getTopMenuView()
    {
        return m_topMenuView;
    }

    public CrossWebView getCrossWebView()
    {
        return m_crossWebView;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both APIs receive every result, whatever its request code.
        m_navigationApi.onActivityResult(requestCode,resultCode,data);
        m_imageApi.onActivityResult(requestCode,resultCode,data);
    }

    public void onNewIntent(Intent intent)
    {

    }

    public void onActiveTab()
    {
        // HomePage calls this each time this view's tab is shown.
        m_navigationApi.onActiveTab();
    }

    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        // 不判断请求码，直接转发给图片选择插件
        m_imageApi.onPermissionsGranted(requestCode,perms);
    }

    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        // Denials go only to ImageApi, matching how grants are routed.
        m_imageApi.onPermissionsDenied(requestCode,perms);
    }
}
