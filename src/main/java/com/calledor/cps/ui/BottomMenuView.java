/*
 * Builds a horizontal bottom menu in which each item shows an icon and a caption, and at most one
 * item is shown active. addMenu inflates an item and stores both icon URLs and both text colours
 * in the icon's tag. It loads the normal icon with Glide and wires a click handler that calls
 * activeMenu and then the caller's listener with the item's index. activeMenu reads those tags
 * back to return the previous active item to its normal look and give the chosen item its active
 * look, keeping m_activeId in step.
 */
package com.calledor.cps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calledor.cps.R;

public class BottomMenuView extends LinearLayout {
    private LinearLayout m_container;        // 按钮的容器
    /**
     * -1 means no item is active yet; the first addMenu call sets it to 0.
     */
    private int m_activeId;           // 当前处于活动的菜单ID

    public BottomMenuView(Context context) {
        super(context);
        this.init();
    }

    public BottomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public BottomMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    private void init() {
        // With attachToRoot true, inflate returns the root it was given, so m_container refers to
        // this view itself and the layout's children are added to it.
        this.m_container = (LinearLayout)LayoutInflater.from(this.getContext()).inflate(R.layout.view_bottommenu, this, true);
        this.m_activeId = -1;
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setBackgroundResource(R.drawable.view_bottommenu);
    }

    /**
     * Returns the new item's index. Ids are handed out as 0, 1, 2… in call order, because each one
     * is the container's child count just before the item is appended.
     */
    public int addMenu(
            final String iconUrl,
            final String activeIconUrl,
            String text,
            int textColor,
            int activeTextColor,
            final OnClickListener listener) {
        // attachToRoot is false so the item gets the container's layout params but is only
        // attached by the addView call below.
        View itemView = LayoutInflater.from(this.getContext()).inflate(R.layout.view_bottommenu_item, this.m_container, false);
        TextView title = itemView.findViewById(R.id.title);
        ImageView icon = itemView.findViewById(R.id.icon);
        title.setText(text);
        title.setTextColor(textColor);
        // The tag keeps both looks of the item so activeMenu can switch it either way later.
        icon.setTag(new ImageViewInfo(iconUrl, activeIconUrl, textColor, activeTextColor));
        Glide.with(this.getContext()).load(iconUrl).into(icon);

        final int id = this.m_container.getChildCount();
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Highlighting runs before the listener, so the caller already sees the new active
                // item. Clicking the item that is already active skips the restyle but still calls
                // the listener.
                BottomMenuView.this.activeMenu(id);
                listener.onClick(id);
            }
        });

        this.m_container.addView(itemView);
        // The item must be added before this call, because activeMenu finds items by index. The
        // first item becomes active at once; later items start inactive with the item background.
        if (id == 0) {
            this.activeMenu(0);
        } else {
            itemView.setBackgroundResource(R.drawable.view_bottommenu_item);
        }
        return id;
    }

    /**
     * Example: with item 0 active, activeMenu(2) loads item 0's normal icon and colour, then item
     * 2's active icon and colour, and sets m_activeId to 2. Calling it with the active id does
     * nothing.
     */
    public void activeMenu(int id) {
        Context context = this.getContext();
        if (this.m_activeId == id) {
            return;
        }

        if (this.m_activeId != -1) {
            View activeView = this.m_container.getChildAt(this.m_activeId);
            ImageView bottomMenuIcon = activeView.findViewById(R.id.icon);
            TextView bottomMenuTitle = activeView.findViewById(R.id.title);
            ImageViewInfo imageInfo = (ImageViewInfo)bottomMenuIcon.getTag();
            Glide.with(context).load(imageInfo.m_iconUrl).into(bottomMenuIcon);
            bottomMenuTitle.setTextColor(imageInfo.m_textColor);
        }

        View activeView = this.m_container.getChildAt(id);
        ImageView bottomMenuIcon = activeView.findViewById(R.id.icon);
        TextView bottomMenuTitle = activeView.findViewById(R.id.title);
        ImageViewInfo imageInfo = (ImageViewInfo)bottomMenuIcon.getTag();
        Glide.with(context).load(imageInfo.m_activeIconUrl).into(bottomMenuIcon);
        bottomMenuTitle.setTextColor(imageInfo.m_activeTextColor);
        this.m_activeId = id;
    }

    /**
     * Holds the normal and active look of one item, attached as the icon's tag.
     */
    private static class ImageViewInfo {
        String m_iconUrl;
        String m_activeIconUrl;
        int m_textColor;
        int m_activeTextColor;

        public ImageViewInfo(String iconUrl, String activeIconUrl, int textColor, int activeTextColor) {
            this.m_iconUrl = iconUrl;
            this.m_activeIconUrl = activeIconUrl;
            this.m_textColor = textColor;
            this.m_activeTextColor = activeTextColor;
        }
    }

    /**
     * Receives the index that addMenu returned for the clicked item.
     */
    public interface  OnClickListener {
        public void onClick(int id);
    }
}
