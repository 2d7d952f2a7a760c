/*
 * A dimmed bottom sheet that offers four share channels and a cancel action. Each channel view
 * reports its own Constant key to OnShareListener, and the overlay or the cancel view reports to
 * OnCancelListener. enableShare and disableShare let a caller show or hide a channel row together
 * with its gap view after construction. Click handlers read the listener fields at click time, so
 * a tap made while no listener is set does nothing.
 */
package com.calledor.cps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calledor.cps.R;
import com.calledor.cps.lib_common.Constant;

public class ShareDialogView extends LinearLayout
{
	private OnShareListener m_onShareListener;
	private OnCancelListener m_onCancelListener;
	
	public ShareDialogView(Context context) {
		super(context);
		init();
	}
	
	public ShareDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
    public ShareDialogView(Context context, AttributeSet attrs, int defStyle) {  
    	super(context, attrs, defStyle);
    	init();
    }
    
    private void init() {   	
    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	inflater.inflate(R.layout.view_sharedialog, this, true);
    	
    	// A vertical orientation with bottom gravity stacks the inflated rows against the bottom
    	// edge, leaving the dimmed area above them.
    	setOrientation(VERTICAL);
    	setGravity(Gravity.BOTTOM);
    	setBackgroundColor(0xCC000000);
    	
    	// Taps that no child consumes land on the overlay and cancel.
    	setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (m_onCancelListener != null) {
					m_onCancelListener.onCancel();
				}
			}
		});
    	
    	// All five ids must exist in view_sharedialog, or the setOnClickListener calls below throw
    	// on null.
    	View firend = findViewById(R.id.firend);
    	View timeline = findViewById(R.id.timeline);
    	View weibo = findViewById(R.id.weibo);
    	View sms = findViewById(R.id.sms);
    	View cancel = findViewById(R.id.cancel);
    	
    	// Each channel passes a fixed key, so the receiver tells channels apart by the string
    	// alone. For example, a tap on timeline delivers Constant.SHARE_WEIXIN_TIMELINE.
    	firend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_onShareListener != null) {
					m_onShareListener.onShare(Constant.SHARE_WEIXIN_FRIEND);
				}
			}
		});
    	
    	timeline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_onShareListener != null) {
					m_onShareListener.onShare(Constant.SHARE_WEIXIN_TIMELINE);
				}
			}
		});
    	
    	weibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_onShareListener != null) {
					m_onShareListener.onShare(Constant.SHARE_WEIBO);
				}
			}
		});
    	
    	sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_onShareListener != null) {
					m_onShareListener.onShare(Constant.SHARE_SMS);
				}
			}
		});
    	
    	cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_onCancelListener != null) {
					m_onCancelListener.onCancel();
				}
			}
		});
    	
    }
    
    /**
     * The channel is matched with shareChannel.equals, so a null argument throws, and a string
     * that matches none of the four keys changes nothing. enableShare(Constant.SHARE_WEIBO) makes
     * both weibo and weiboGap visible.
     */
    public void enableShare(String shareChannel) {
    	if (shareChannel.equals(Constant.SHARE_WEIXIN_FRIEND)) {
	    	View view = findViewById(R.id.firend);
	    	View gap = findViewById(R.id.friendGap);
	    	view.setVisibility(View.VISIBLE);
	    	gap.setVisibility(View.VISIBLE);
    	}
    	else if (shareChannel.equals(Constant.SHARE_WEIXIN_TIMELINE)) {
	    	View view = findViewById(R.id.timeline);
	    	View gap = findViewById(R.id.timelineGap);
	    	view.setVisibility(View.VISIBLE);
	    	gap.setVisibility(View.VISIBLE);
    	}
    	else if (shareChannel.equals(Constant.SHARE_WEIBO)) {
	    	View view = findViewById(R.id.weibo);
	    	View gap = findViewById(R.id.weiboGap);
	    	view.setVisibility(View.VISIBLE);
	    	gap.setVisibility(View.VISIBLE);
    	}
    	else if (shareChannel.equals(Constant.SHARE_SMS)) {
	    	// This branch makes weiboGap visible along with sms, so it and the weibo branch act on
	    	// the same gap view.
	    	View view = findViewById(R.id.sms);
	    	View gap = findViewById(R.id.weiboGap);
	    	view.setVisibility(View.VISIBLE);
	    	gap.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * GONE removes the row and its gap from layout, so the remaining rows close up. INVISIBLE
     * would keep their space.
     */
    public void disableShare(String shareChannel) {
	    if (shareChannel.equals(Constant.SHARE_WEIXIN_FRIEND)) {
	    	View view = findViewById(R.id.firend);
	    	View gap = findViewById(R.id.friendGap);
	    	view.setVisibility(View.GONE);
	    	gap.setVisibility(View.GONE);
	    }
	    else if (shareChannel.equals(Constant.SHARE_WEIXIN_TIMELINE)) {
	    	View view = findViewById(R.id.timeline);
	    	View gap = findViewById(R.id.timelineGap);
	    	view.setVisibility(View.GONE);
	    	gap.setVisibility(View.GONE);
	    }
	    else if (shareChannel.equals(Constant.SHARE_WEIBO)) {
	    	View view = findViewById(R.id.weibo);
	    	View gap = findViewById(R.id.weiboGap);
	    	view.setVisibility(View.GONE);
	    	gap.setVisibility(View.GONE);
	    }
	    else if (shareChannel.equals(Constant.SHARE_SMS)) {
	    	View view = findViewById(R.id.sms);
	    	// This branch hides weiboGap, the same view the weibo branch hides, so disabling sms
	    	// also removes the gap that weibo uses.
	    	View gap = findViewById(R.id.weiboGap);
	    	view.setVisibility(View.GONE);
	    	gap.setVisibility(View.GONE);
	    }
    }
    
    public void setOnShareListener(OnShareListener onShareListener) {
    	m_onShareListener = onShareListener;
    }
    
    public void setOnCancelListener(OnCancelListener onCancelListener) {
    	m_onCancelListener = onCancelListener;
    }
    
    /**
     * onShare receives one of the four Constant share keys passed by the click handlers.
     */
    public interface OnShareListener {
    	void onShare(String shareChannel);
    }
    
    public interface OnCancelListener {
    	void onCancel();
    }
}
