/*
 * Tabbed home screen: a bottom menu built from HomePageInfo settings, with one lazily created
 * ContentView per entry shown above it. m_contentViews holds one slot per menu entry, null until
 * that tab is first opened, and m_contentViewActiveId names the visible one. Switching tabs swaps
 * the child at index 0, recolors the top menu and status bar, and notifies the content view.
 * Activity results, new intents and permission results go to the active content view, and a back
 * press exits only when a second press follows within three seconds.
 */
package com.calledor.cps.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jaeger.library.StatusBarUtil;
import com.calledor.cps.api.NavigationApi;
import com.calledor.cps.server.HomePageInfo;
import com.calledor.cps.ui.BottomMenuView;
import com.calledor.cps.util.ColorUtil;
import com.calledor.cps.util.Constant;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.util.Timer;

import java.util.ArrayList;
import java.util.List;

public class HomePage extends LinearLayout implements BottomMenuView.OnClickListener,Page
{
    BottomMenuView m_bottomMenuView;
    List<ContentView> m_contentViews;
    int m_contentViewActiveId;
    private boolean m_isBackPress;
    private Context mContext;
    private Toast m_toast;

    public HomePage(Context context)
    {
        super(context);
        mContext = context;
        m_isBackPress = false;

        setOrientation(LinearLayout.VERTICAL);

        m_bottomMenuView = new BottomMenuView(context);
        m_contentViews = new ArrayList<>();

        HomePageInfo.Setting setting = HomePageInfo.getSetting();
        for(HomePageInfo.SingleMenuSetting menuSetting:setting.m_menuSetting)
        {
            m_bottomMenuView.addMenu(menuSetting.m_icon,menuSetting.m_activeIcon,menuSetting.m_title,menuSetting.m_textColor,menuSetting.m_activeTextColor,this);
            // A placeholder slot that keeps each list index equal to its menu position.
            m_contentViews.add(null);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        m_bottomMenuView.setLayoutParams(layoutParams);
        // The bottom menu is the only child until activeContentView puts a content view at index 0
        // above it.
        addView(m_bottomMenuView);

        // Assumes the settings list at least one menu; otherwise get(0) throws.
        activeContentView(0);
    }

    @Override
    public void onClick(int position)
    {
        activeContentView(position);
    }

    @Override
    public void activeTab(int tabIndex)
    {
        // Out-of-range indexes, such as 5 with three tabs, are ignored.
        if(tabIndex<0||tabIndex>=m_contentViews.size())
        {
            return;
        }
        m_bottomMenuView.activeMenu(tabIndex);
        activeContentView(tabIndex);
    }

    private void activeContentView(int id)
    {
        // Views are kept after they are first created, so switching back reuses the page and its
        // history without reloading.
        ContentView contentView = m_contentViews.get(id);
        HomePageInfo.Setting setting = HomePageInfo.getSetting();

        if(contentView==null)
        {
            String url = setting.m_menuSetting.get(id).m_url;
            contentView = new ContentView(getContext());
            contentView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            contentView.loadUrl(url);
            m_contentViews.set(id,contentView);
        }

        // Two children means a content view sits at index 0 with the menu after it. That view is
        // detached but stays in m_contentViews.
        if(getChildCount()==2)
        {
            removeViewAt(0);
        }

        contentView.setNavigationBackgroudColor(ColorUtil.hexToInt(setting.m_menuSetting.get(id).m_bgColor));
        contentView.setNavigationFontColor(ColorUtil.hexToInt(setting.m_menuSetting.get(id).m_fontColor));

        // Exact string match: "#ffffff" gets a white status bar with alpha 55, while "#FFFFFF" or
        // "#fff" fall to the else branch and use the color with alpha 0. mContext must be an
        // Activity for these casts.
        if(setting.m_menuSetting.get(id).m_bgColor.equals("#ffffff"))
        {
            StatusBarUtil.setColor((Activity)mContext, 0xffffff,55);
        }
        else
        {
            int bgColor = ColorUtil.hexToInt(setting.m_menuSetting.get(id).m_bgColor);
            StatusBarUtil.setColor((Activity)mContext, bgColor,0);
        }

        // Inserted at 0 so the bottom menu stays last.
        addView(contentView,0);
        m_contentViewActiveId=id;
        contentView.onActiveTab();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ContentView activeContentView = m_contentViews.get(m_contentViewActiveId);
        activeContentView.onActivityResult(requestCode,resultCode,data);

        // After forwarding, an INTENT_RESPONSE_TOP result switches tab. A missing "tabIndex" extra
        // gives -1, which is ignored like any index out of range.
        if(resultCode== Constant.INTENT_RESPONSE_TOP)
        {
            int tabIndex = data.getIntExtra("tabIndex",-1);
            if(tabIndex>=0&&tabIndex<m_contentViews.size())
            {
                m_bottomMenuView.activeMenu(tabIndex);
                activeContentView(tabIndex);
            }

        }
    }

    public void onNewIntent(Intent intent)
    {
        ContentView activeContentView = m_contentViews.get(m_contentViewActiveId);
        activeContentView.onNewIntent(intent);
    }

    public void onBackPressed()
    {
        // The first press starts a 3000 ms window and shows a toast, and a second press inside
        // that window exits through NavigationApi.back(). When the timer fires, the flag resets
        // and the toast is cancelled.
        if(!m_isBackPress)
        {
            m_isBackPress = true;

            m_toast = Toast.makeText(getContext(), "再按一次返回键退出程序",Toast.LENGTH_LONG);
            m_toast.show();

            Timer.sleep(getContext(), 3000, new FinishListener<Object>()
            {
                @Override
                public void onFinish(int result, String reason, Object obj)
                {
                    m_isBackPress = false;
                    m_toast.cancel();
                }
            });
        }
        else
        {
            m_isBackPress = false;
            m_toast.cancel();
            NavigationApi.back();
        }
    }

    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        // Permission results go only to the visible tab.
        ContentView activeContentView = m_contentViews.get(m_contentViewActiveId);
        activeContentView.onPermissionsGranted(requestCode,perms);
    }

    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        ContentView activeContentView = m_contentViews.get(m_contentViewActiveId);
        activeContentView.onPermissionsDenied(requestCode,perms);
    }
}
