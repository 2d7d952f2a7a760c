/*
 * Renders a clickable header row with a checkbox icon, a title and an optional hint link for one
 * ShareExtraShow entry. Tapping the row flips the entry's checked flag in place, redraws the
 * checkbox and reports the entry to the OnChangeListener. Tapping the hint goes to the hint
 * listener instead. Listeners are attached once in init and read their targets from fields, so
 * setTitle, setHint and setEntity can swap them at any time.
 */
package com.calledor.cps.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calledor.cps.R;
import com.calledor.cps.entity.ShareExtraShow;

public class ShareExtraShowTitleView extends ConstraintLayout {

    private Context mContext;

    private ImageView iv_checkbox;
    private TextView tv_title;
    private TextView tv_hint;

    private ShareExtraShow entity;

    private OnChangeListener changeListener;
    private View.OnClickListener hintListener;

    private String hintUrl = "";

    public ShareExtraShowTitleView(Context context) {
        super(context);
        init(context);
    }

    public ShareExtraShowTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShareExtraShowTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.share_extra_show_title, this, true);
        this.mContext = context;
        this.iv_checkbox =  findViewById(R.id.iv_checkbox);
        this.tv_title =  findViewById(R.id.tv_title);
        this.tv_hint =  findViewById(R.id.tv_hint);
        initListener();
    }

    public void setTitle(String title,OnChangeListener listener) {
        this.tv_title.setText(title);
        this.changeListener = listener;
    }

    /**
     * A null or empty hint hides the hint view; the listener is only stored and is looked up at
     * tap time.
     */
    public void setHint(String hint, View.OnClickListener listener) {
        this.tv_hint.setText(hint);
        this.tv_hint.setVisibility(TextUtils.isEmpty(hint) ? GONE : VISIBLE);
        this.hintListener = listener;
    }

    /**
     * Must be called before the row is tapped, because the click handler flips checked on this
     * entity without a null check; the icon is synced to the entry's current state.
     */
    public void setEntity(ShareExtraShow item) {
        this.entity = item;
        this.iv_checkbox.setImageResource(selectForCheckBoxImage(entity.checked));
    }

    private void initListener() {
        setOnClickListener(v -> {
            // The change is written to the entity object itself, so anything else holding the same
            // ShareExtraShow sees the new state.
            entity.checked = !entity.checked;
            iv_checkbox.setImageResource(selectForCheckBoxImage(entity.checked));
            if (changeListener != null) {
                changeListener.onClick(this,entity);
            }
        });

        // Because the hint has its own click listener, a tap on it is consumed there and does not
        // toggle the checkbox.
        tv_hint.setOnClickListener(v -> {
            if (hintListener != null) {
                hintListener.onClick(v);
            }
        });
    }

    /**
     * 选择不同的ui
     * @param checked 是否选中
     * @return resID
     */
    private int selectForCheckBoxImage(boolean checked) {
        if (checked) {
            return R.mipmap.ic_checkbox_select;
        } else {
            return R.mipmap.ic_checkbox_noselect;
        }
    }

    public interface OnChangeListener{
        void onClick(View v,ShareExtraShow entity);
    }
}
