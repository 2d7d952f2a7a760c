/*
 * A single-URL page built on ContentView, with its own navigation buttons on the top menu. It
 * always has a left back button. It adds a close button while the web view has history to go back
 * through and removes it when that history runs out. Back presses and the back button step through
 * web history before leaving, while the close button leaves directly.
 */
package com.calledor.cps.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.calledor.cps.api.NavigationApi;
import com.calledor.cps.ui.CrossWebView;
import com.calledor.cps.ui.TopMenuView;

import java.util.List;

public class OtherPage extends ContentView implements Page, TopMenuView.OnClickListener, ContentView.OnHistoryChangeListener
{
    String m_backButtonId;
    /**
     * An empty string means no close button is shown.
     */
    String m_closeButtonId;

    public OtherPage(Context context,String url)
    {
        super(context);
        // Added directly on TopMenuView, so the UiTopMenuApi.clearButton call made on each load
        // does not remove it.
        m_backButtonId = getTopMenuView().addButton(true, "", "file:///android_asset/shangxiang_button_back_normal.png","返回", Color.BLACK,this);
        m_closeButtonId = "";
        setOnHistoryChangeListener(this);
        loadUrl(url);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void activeTab(int tabIndex)
    {

    }

    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.back();
    }

    @Override
    public void onClick(String id)
    {
        if(id.equals(m_backButtonId))
        {
            super.back();
        }
        else if(!m_closeButtonId.isEmpty()&&id.equals(m_closeButtonId))
        {
            NavigationApi.back();
        }
    }

    @Override
    public void onChange()
    {
        CrossWebView crossWebView = getCrossWebView();
        TopMenuView topMenuView = getTopMenuView();

        // Runs on each history change, so the close button is added at most once and goes away as
        // soon as canGoBack turns false.
        if(crossWebView.canGoBack())
        {
            if(m_closeButtonId.isEmpty())
            {
                m_closeButtonId = topMenuView.addButton(true,"","","关闭",Color.BLACK,this);
            }
        }
        else
        {
            if(!m_closeButtonId.isEmpty())
            {
                topMenuView.removeButton(m_closeButtonId);
                m_closeButtonId = "";
            }

        }
    }

    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        super.onPermissionsGranted(requestCode,perms);
    }

    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        super.onPermissionsDenied(requestCode,perms);
    }
}
