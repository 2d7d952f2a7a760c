/*
 * Builds a white title bar with a centred black title and two button strips, left and right, to
 * which icon, text or mixed buttons are added at runtime. Each added button is tagged with an id,
 * either the caller's or a generated one. removeButton uses that tag to find the button, and a
 * click reports the same id back to the caller's listener. One counter field supplies the
 * generated ids for both strips.
 */
package com.calledor.cps.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calledor.cps.R;

public class TopMenuView extends LinearLayout {

    private LinearLayout m_leftLayout;
    private LinearLayout m_rightLayout;
    private TextView m_title;
    private View m_bottomLine;
    private int m_id;

    /**
     * Callback for button taps; it receives the id that addButton returned for the tapped button.
     */
    public interface OnClickListener {
        void onClick(String id);
    }

    public TopMenuView(Context context) {
        super(context);
        init();
    }

    public TopMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Generated ids start at 1, and the counter is only ever incremented after this, so
        // generated ids do not repeat within one view.
        m_id = 1;

        LayoutInflater.from(getContext()).inflate(R.layout.view_topmenu, this, true);
        this.setOrientation(HORIZONTAL);

        super.setBackgroundColor(Color.WHITE);

        m_leftLayout = this.findViewById(R.id.leftLayout);
        m_title = this.findViewById(R.id.centerTitle);
        m_title.setTextColor(Color.BLACK);
        m_rightLayout = this.findViewById(R.id.rightLayout);
        m_bottomLine = this.findViewById(R.id.bottomLine);
        m_bottomLine.setVisibility(INVISIBLE);
    }

    public void setTitle(String title) {
        m_title.setText(title);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    public void setFontColor(int color) {
        m_title.setTextColor(color);
    }

    /**
     * Picks a layout by which of text and icon are non-empty: icon-only, title-only (also used
     * when both are empty), or mixed when both are present. The chosen strip is passed as parent
     * with attachToRoot false, so the view is added explicitly below.
     */
    public String addButton(boolean bLeft, String id, String strIcon, String text, int textColor, final OnClickListener listener) {
        LinearLayout layout = bLeft ? m_leftLayout : m_rightLayout;
        View view;
        if (text.equals("") || strIcon.equals("")) {
            if (!strIcon.equals(""))
                view = LayoutInflater.from(getContext()).inflate(R.layout.view_topmenu_iconitem, layout, false);
            else
                view = LayoutInflater.from(getContext()).inflate(R.layout.view_topmenu_titleitem, layout, false);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.view_topmenu_mixitem, layout, false);
        }
        if (id.equals("")) {
            // An empty id is replaced by a generated one; for example, the first two such calls
            // yield "_innerId1" and then "_innerId2".
            id = "_innerId" + m_id++;
        }
        layout.addView(view);
        if (!text.equals("")) {
            ((TextView) view.findViewById(R.id.title)).setText(text);
            ((TextView) view.findViewById(R.id.title)).setTextColor(textColor);
        }
        if (!strIcon.equals("")) {
            ImageView icon = view.findViewById(R.id.icon);
            Glide.with(getContext()).load(strIcon).into(icon);
        }
        // The tag holds the resolved id and is what removeButton compares against.
        view.setTag(id);
        // The id is copied into a final local so the anonymous listener can capture the resolved
        // value.
        final String curId = id;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(curId);
            }
        });
        Log.d("topMenu", "add " + id);
        // Returning the id lets a caller that passed an empty id remove the button later.
        return id;
    }

    /**
     * Searches the left strip first, then the right, and removes only the first child whose tag
     * equals the id. An unknown id leaves both strips unchanged.
     */
    public void removeButton(String id) {
        for (int i = 0; i != m_leftLayout.getChildCount(); i++) {
            if (m_leftLayout.getChildAt(i).getTag().equals(id)) {
                m_leftLayout.removeViewAt(i);
                return;
            }
        }
        for (int i = 0; i != m_rightLayout.getChildCount(); i++) {
            if (m_rightLayout.getChildAt(i).getTag().equals(id)) {
                m_rightLayout.removeViewAt(i);
                return;
            }
        }
    }

    public void clearButton() {
    }

}
