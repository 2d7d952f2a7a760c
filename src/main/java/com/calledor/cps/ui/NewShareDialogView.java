/*
 * A dimmed overlay that inflates the grid_view layout and lines its content up along the bottom
 * edge. Its only outgoing event is a cancel, raised either by a tap on the overlay or by a tap on
 * the cancel view. Both click handlers read m_onCancelListener when the click happens, so the
 * listener may be set at any time after construction.
 */
package com.calledor.cps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.calledor.cps.R;

public class NewShareDialogView extends RelativeLayout
{
	private OnShareListener m_onShareListener;
	private OnCancelListener m_onCancelListener;
	
	public NewShareDialogView(Context context) {
		super(context);
		init();
	}
	
	public NewShareDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
    public NewShareDialogView(Context context, AttributeSet attrs, int defStyle) {  
    	super(context, attrs, defStyle);
    	init();
    }
    
    private void init() {   	
    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	inflater.inflate(R.layout.grid_view, this, true);
    	
    	setGravity(Gravity.BOTTOM);
    	// The ARGB alpha byte 0xCC (204 of 255) gives black at about 80% opacity.
    	setBackgroundColor(0xCC000000);
    	
    	// A tap on any area of the overlay that no child consumes dismisses it, in the same way as
    	// the cancel button.
    	setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if (m_onCancelListener != null) {
					m_onCancelListener.onCancel();
				}
			}
		});
    	// The inflated layout must contain a view with id cancel; otherwise findViewById returns
    	// null and construction throws.
    	findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_onCancelListener != null) {
					m_onCancelListener.onCancel();
				}				
			}
		});    
    }
    
    public void setOnShareListener(OnShareListener onShareListener) {
    	m_onShareListener = onShareListener;
    }
    
    public void setOnCancelListener(OnCancelListener onCancelListener) {
    	m_onCancelListener = onCancelListener;
    }
    
    public interface OnShareListener {
    	void onShare(String type, int position);
    }
    
    public interface OnCancelListener {
    	void onCancel();
    }
}
