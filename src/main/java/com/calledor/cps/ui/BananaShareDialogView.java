/*
 * Renders a full-screen share sheet: a dimmed ConstraintLayout holding a title, a message, a
 * cancel icon and a RecyclerView whose items come from a BananaShareAdapter. Callers build a
 * DataBean through its Builder and pass it to setDataBean, attach an OnShareListener, then call
 * launch. launch binds the bean's texts and adapter to the inflated views and wires both the
 * backdrop and the cancel icon to the listener's close. MaxCountLayoutManager lays the list out
 * vertically and clamps its measured height to the HEIGHT cap, so a long list scrolls inside the
 * sheet instead of growing past it.
 */
package com.calledor.cps.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calledor.cps.R;
import com.calledor.cps.util.BananaShareAdapter;
import com.calledor.cps.util.DensityUtil;

public class BananaShareDialogView extends ConstraintLayout {

    /**
     * 列表最大高度，单位dp
     */
    private static final int HEIGHT = 452 + 14;

    /**
     * Read at click time rather than at launch, so a listener set after launch still receives
     * close; while it is null, taps on the backdrop or the cancel icon do nothing.
     */
    private OnShareListener listener;

    /**
     * Stays null until setDataBean; launch returns without binding anything while it is null, and
     * findItemData dereferences it, so it must be set before that call.
     */
    private DataBean dataBean;

    public BananaShareDialogView(Context context) {
        super(context);
        init();
    }

    public BananaShareDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BananaShareDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates dialog_share_banana straight into this view and fills the whole area behind the
     * sheet with the backdrop color resource.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_banana, this, true);
        setBackgroundColor(getContext().getResources().getColor(R.color.color_67_000000));
    }

    /**
     * Delegates the lookup by item type to the bean's adapter, so a bean with a non-null adapter
     * must already be set.
     */
    public BananaShareAdapter.BananaAdapterVm findItemData(int itemType) {
        return dataBean.mAdapter.findItemData(itemType);
    }

    public void setDataBean(DataBean bean) {
        dataBean = bean;
    }

    public void setListener(OnShareListener listener) {
        this.listener = listener;
    }

    /**
     * Must run after setDataBean; calling it again rebinds the texts and adapter and installs a
     * fresh layout manager.
     */
    public void launch() {
        if (dataBean == null) {
            return;
        }
        TextView title = findViewById(R.id.tv_title);
        TextView content = findViewById(R.id.share_txt);
        ImageView cancel = findViewById(R.id.iv_cancel);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        title.setText(dataBean.title);
        // Beans made by the Builder never carry an empty title, because the DataBean constructor
        // substitutes a default, so GONE applies only when the public field is cleared afterwards;
        // the same holds for content below.
        title.setVisibility(TextUtils.isEmpty(dataBean.title) ?  GONE : VISIBLE);

        content.setText(dataBean.content);
        content.setVisibility(TextUtils.isEmpty(dataBean.content) ?  GONE : VISIBLE);

        recyclerView.setAdapter(dataBean.mAdapter);
        dataBean.mAdapter.notifyDataSetChanged();

        //背景点击
        setOnClickListener(v -> {
            if (listener != null) {
                // The backdrop listener sits on this root view, so a tap anywhere outside child
                // views that consume clicks closes the sheet.
                listener.close();
            }
        });
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.close();
            }
        });

        //最大展示数量
        MaxCountLayoutManager layoutManager = new MaxCountLayoutManager(getContext());
        layoutManager.setMaxCount(10);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * close is invoked by taps on the backdrop and the cancel icon; onItemClick reports an item's
     * type together with its payload.
     */
    public interface OnShareListener {

        void onItemClick(int type, Object data);

        void close();
    }

    /**
     * 扩展LinearLayoutManager，限制列表的最大高度
     */
    public static class MaxCountLayoutManager extends  LinearLayoutManager {

        private int maxCount = -1;
        private Context context;

        public MaxCountLayoutManager(Context context) {
            super(context);
            this.context = context;
        }

        public MaxCountLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public MaxCountLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public void setMaxCount(int maxCount) {
            this.maxCount = maxCount;
        }

        /**
         * Overrides the final measure step: the HEIGHT cap in dp is converted to pixels and the
         * list height is clamped to it, while the width passes through unchanged. For example, if
         * the content measures 1200 px and the cap comes to 932 px, the list is measured at 932 px
         * and scrolls; a 600 px list keeps 600 px.
         */
        @Override
        public void setMeasuredDimension(int widthSize, int heightSize) {
            int maxHeight = DensityUtil.dp2px(context, HEIGHT);

            Log.e("Dragon", "mChildHeightSize = " + heightSize);
            Log.e("Dragon", "mMaxHeight = " + maxHeight);
            // A non-positive cap disables clamping, and a height equal to the cap is kept as it
            // is.
            if (maxHeight > 0 && maxHeight < heightSize) {
                //超过最大高度时限制为最大高度
                super.setMeasuredDimension(widthSize, maxHeight);
            } else {
                super.setMeasuredDimension(widthSize, heightSize);
            }
        }

        /**
         * 取item高度
         */
        private int getChildHeight() {
            int height = 0;
            int childCount = getChildCount();
            Log.e("Dragon","childCount = " + childCount);
            int childHeight;
            for (int i = 0; i < childCount; i++) {
                childHeight = getChildAt(i).getHeight();
                Log.e("Dragon","height = " + childHeight);
                height += childHeight;
            }
            return height;
        }

        /**
         * 只根据第一个child的高度确定最大区域的高度
         */
        private int getMaxHeight() {
            if (getChildCount() == 0 || maxCount <= 0) {
                return 0;
            }
            View child = getChildAt(0);
            int childHeight = child.getHeight();
            int totalHeight;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            totalHeight = (childHeight + lp.topMargin + lp.bottomMargin) * maxCount + getPaddingBottom() + getPaddingTop();
            return totalHeight;
        }

    }

    /**
     * Holds what launch binds: title, content and the list adapter; instances come only from
     * Builder.create, because the constructor is private.
     */
    public static class DataBean {

        public String title;
        public String content;

        public BananaShareAdapter mAdapter;


        /**
         * Null or empty title and content fall back to the fixed default texts, so the sheet
         * always has a header and a message; the adapter is taken as given, including null.
         */
        private DataBean(Builder builder) {
            this.title = TextUtils.isEmpty(builder.title) ? "分享至" : builder.title;
            this.content = TextUtils.isEmpty(builder.content) ? "分享至客户仅展示投保功能" : builder.content;
            this.mAdapter = builder.mAdapter;
        }

        /**
         * Each setter stores its value and returns this, so calls chain from init() to create();
         * fields left unset stay null until the DataBean constructor applies its defaults, which
         * cover the texts but not the adapter.
         */
        public static class Builder {

            public String title;
            public String content;

            public BananaShareAdapter mAdapter;

            public static Builder init() {
                return new Builder();
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setContent(String content) {
                this.content = content;
                return this;
            }

            public Builder setAdapter(BananaShareAdapter adapter) {
                this.mAdapter = adapter;
                return this;
            }

            public DataBean create() {
                return new DataBean(this);
            }
        }
    }
}
