/*
 * Shows a dimmed, vertically centered dialog panel from view_popup with an optional title, a
 * message, and confirm and cancel buttons. setConfirm wires both buttons to the caller's
 * callbacks, while setAlert hides the cancel button and wires only confirm. Until one of them is
 * called, the buttons have no click handlers and taps do nothing.
 */
package com.calledor.cps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.cps.R;

public class PopupView extends LinearLayout {
    public interface OnClickListener {
        public void onClick();
    }

    private TextView m_cancelButton;
    private TextView m_confirmButton;
    private TextView m_titView;
    private TextView m_msgView;

    public PopupView(Context context) {
        super(context);
        init();
    }

    public PopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_popup, this, true);

        setGravity(Gravity.CENTER_VERTICAL);
        // 0x66000000 is black at alpha 0x66 (about 40% opacity), dimming what lies behind the
        // panel.
        setBackgroundColor(0x66000000);

        m_cancelButton = this.findViewById(R.id.cancel);
        m_confirmButton = this.findViewById(R.id.confirm);
        m_titView = this.findViewById(R.id.tit);
        m_msgView = this.findViewById(R.id.msg);
    }

    /**
     * A null or empty tit hides the title view. Both callbacks are invoked without a null check,
     * so each must be non-null. The cancel button's visibility is left as it is, so after setAlert
     * it stays hidden.
     */
    public void setConfirm(String tit, String msg, OnClickListener confirm, OnClickListener cancel) {
        if ((tit != null) && !tit.isEmpty()) {
            m_titView.setText(tit);
            m_titView.setVisibility(VISIBLE);
        } else {
            m_titView.setVisibility(GONE);
        }

        m_msgView.setText(msg);

        m_confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm.onClick();
            }
        });

        m_cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel.onClick();
            }
        });
    }

    /**
     * The alert form keeps only the confirm button, and its callback must be non-null.
     */
    public void setAlert(String tit, String msg, OnClickListener alert) {
        if ((tit != null) && !tit.isEmpty()) {
            m_titView.setText(tit);
            m_titView.setVisibility(VISIBLE);
        } else {
            m_titView.setVisibility(GONE);
        }

        m_msgView.setText(msg);
        m_cancelButton.setVisibility(GONE);

        m_confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.onClick();
            }
        });
    }
}
