/*
 * Overlay dialog for an app version update, drawn on a translucent dark background, with a
 * message, a confirm button and a cancel icon. The caller picks a mode: setForceUpdate wires only
 * the confirm action, while setNormalUpdate wires both confirm and cancel. Each mode wraps the
 * caller's no-argument listener in a view click handler. The confirm and cancel controls become
 * visible when a handler is attached, so until then their state comes from the layout.
 */
package com.calledor.cps.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.calledor.cps.R;

public class VersionUpdateView extends ConstraintLayout {
    public interface OnClickListener {
        void onClick();
    }

    private TextView tv_commit;
    private TextView tv_content;
    private ImageView iv_cancel;

    public VersionUpdateView(@NonNull Context context) {
        super(context);
        init();
    }

    public VersionUpdateView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VersionUpdateView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_version_update_new, this, true);
        // 0xcc000000 is ARGB: alpha 0xcc (204 of 255, about 80% opaque) over black, which dims
        // whatever lies beneath the overlay.
        setBackgroundColor(0xcc000000);

        tv_commit = findViewById(R.id.tv_commit);
        tv_content = findViewById(R.id.tv_content);
        iv_cancel = findViewById(R.id.iv_cancel);
    }

    /**
     * Leaves the cancel icon untouched, so this call gives a handler only to confirm.
     */
    public void setForceUpdate(String content, final OnClickListener listener) {
        setContent(content);
        setCommit(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
    }

    /**
     * Attaches separate handlers to confirm and cancel; each forwards its click to the matching
     * listener with no arguments.
     */
    public void setNormalUpdate(String content,
                                final OnClickListener confirmListener,
                                final OnClickListener cancelListener) {
        setContent(content);
        setCommit(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmListener.onClick();
            }
        });
        setCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onClick();
            }
        });
    }

    public void setContent(String content) {
        tv_content.setText(content);
        // An empty or null message hides the text view entirely instead of leaving blank space.
        tv_content.setVisibility(TextUtils.isEmpty(content) ? GONE : VISIBLE);
    }

    /**
     * Public so a caller can attach a plain view listener directly; the button is made visible at
     * the same time.
     */
    public void setCommit(View.OnClickListener listener) {
        tv_commit.setVisibility(VISIBLE);
        tv_commit.setOnClickListener(listener);
    }

    public void setCancel(View.OnClickListener listener) {
        iv_cancel.setVisibility(VISIBLE);
        iv_cancel.setOnClickListener(listener);
    }
}
