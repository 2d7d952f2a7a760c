/*
 * Lets page script add, remove and clear buttons on a TopMenuView and be told when one is clicked.
 * Each added button is recorded with the id the view assigns and the script call that created it.
 * That call is left open and is answered through setReturn whenever the view reports a click on
 * that id. Removal goes through the record list, so only buttons added here are tracked, and
 * clearButton drops them all.
 */
package com.calledor.cps.api;

import android.graphics.Color;
import android.util.Log;

import com.calledor.cps.ui.CrossWebViewJsAsyncInterface;
import com.calledor.cps.ui.CrossWebViewJsContext;
import com.calledor.cps.ui.CrossWebViewJsInterface;
import com.calledor.cps.ui.TopMenuView;
import com.calledor.cps.util.ColorUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UiTopMenuApi implements TopMenuView.OnClickListener
{
    /**
     * Pairs the id returned by TopMenuView.addButton with the pending script call to answer on
     * click.
     */
    private static class ButtonInfo
    {
        public String id;
        public CrossWebViewJsContext context;
    }

    private TopMenuView m_topMenuView;
    private List<ButtonInfo> m_topButton;

    public UiTopMenuApi(TopMenuView topMenuView)
    {
        m_topMenuView = topMenuView;
        m_topButton = new LinkedList<>();
    };

    @CrossWebViewJsAsyncInterface
    public void addButton(CrossWebViewJsContext context) throws Exception
    {
        String direction = context.getParameter("position");
        String iconUrl = context.getParameter("icon");
        String title = context.getParameter("title");
        String jsId = context.getParameter("id");
        String color = context.getParameter("color");

        ButtonInfo tmp = findButtonByJsId(jsId);
        if(tmp != null)
        {
             removeButton(tmp.id);
        }

        boolean isLeft = direction.toLowerCase().equals("left");
        int textColor = color.isEmpty()?Color.BLACK:ColorUtil.hexToInt(color);
        String id = m_topMenuView.addButton(isLeft,jsId,iconUrl,title,textColor,this);

        ButtonInfo buttonInfo = new ButtonInfo();
        buttonInfo.context = context;
        buttonInfo.id = id;
        m_topButton.add(buttonInfo);
    }

    @CrossWebViewJsInterface
    public void removeButton(CrossWebViewJsContext context) throws Exception
    {
        String jsId = context.getParameter("id");
        removeButton(jsId);
        context.setReturn(0,"",null);
    }

    /**
     * Throws when no record's id equals jsId; otherwise it drops the record before removing the
     * button from the view.
     */
    public void removeButton(String jsId) throws Exception
    {
        ButtonInfo button = findButtonByJsId(jsId);

        if(button == null)
        {
            throw new Exception("不存在该按钮:"+jsId);
        }

        m_topButton.remove(button);
        m_topMenuView.removeButton(button.id);
    }

    @CrossWebViewJsInterface
    public void clearButton(CrossWebViewJsContext context)
    {
        clearButton();
        context.setReturn(0,"",null);
    }

    /**
     * The ids are copied first because removeButton deletes from m_topButton, which would break an
     * iteration over that list. The first exception stops the remaining removals and is only
     * printed.
     */
    public void clearButton()
    {
        try
        {
            ArrayList<String> ids = new ArrayList();

            for(ButtonInfo buttonInfo:m_topButton)
            {
                ids.add(buttonInfo.id);
            }

            for(String id:ids)
            {
                removeButton(id);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private ButtonInfo findButtonByJsId(String jsId)
    {
        for(ButtonInfo buttonInfo:m_topButton)
        {
            if(buttonInfo.id.equals(jsId))
            {
                return buttonInfo;
            }
        }
        return null;
    }

    @Override
    public void onClick(String id)
    {
        ButtonInfo buttonInfo = null;

        for(ButtonInfo t:m_topButton)
        {
            if(t.id.equals(id))
            {
                buttonInfo = t;
                break;
            }
        }
        if(buttonInfo == null)
        {
            return;
        }

        Log.d("koma","id:"+id);

        buttonInfo.context.setReturn(0,"",null);
    }
}
