/*
 * Lets page script switch pull-to-refresh on or off for its ContentView, and answers each call at
 * once with code 0.
 */
package com.calledor.cps.api;

import com.calledor.cps.page.ContentView;
import com.calledor.cps.ui.CrossWebViewJsContext;
import com.calledor.cps.ui.CrossWebViewJsInterface;

public class UiPullrefreshApi
{
    private ContentView m_contentView;

    public UiPullrefreshApi(ContentView contentView)
    {
        m_contentView = contentView;
    }

    @CrossWebViewJsInterface
    public void enable(CrossWebViewJsContext context)
    {
        // Only flips a flag; ContentView sets it back to enabled on every load, back, forward or
        // reload.
        m_contentView.enablePullRefresh();
        context.setReturn(0,"",null);
    }

    @CrossWebViewJsInterface
    public void disable(CrossWebViewJsContext context)
    {
        m_contentView.disablePullRefresh();
        context.setReturn(0,"",null);
    }
}
