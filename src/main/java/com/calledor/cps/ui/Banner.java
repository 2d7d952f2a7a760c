/*
 * Shows a swipeable sequence of full-screen images loaded by URL through Glide, with the last page
 * acting as the exit. setData builds one page per URL, gives the last page a tap-to-login image
 * and a skip button, and installs a PagerAdapter over the prebuilt pages. A page-change listener
 * registered in init watches scroll states, so that dragging past the last page also counts as
 * skipping. Both exits go to the OnClickListener, which must be set before the user reaches the
 * last page.
 */
package com.calledor.cps.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calledor.cps.R;
import com.calledor.cps.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class Banner extends ViewPager {

    /**
     * Receives the two exits from the last page: onLoginClick from tapping its image, onSkipClick
     * from its skip button or from dragging beyond it.
     */
    public interface OnClickListener {
        public void onLoginClick();
        public void onSkipClick();
    }

    private OnClickListener m_clickListener;
    private TextView m_skipBtn;
    /**
     * Pages built by setData, indexed by position; the adapter hands these same views to the pager
     * instead of creating new ones.
     */
    private List<View> m_container;
    /**
     * False from the start of a drag until the pager settles or goes idle; it tells an
     * over-the-edge drag apart from a real page change.
     */
    private boolean isScrolled;
    private Activity m_activity;

    public Banner(Activity activity) {
        super(activity);
        m_activity = activity;
        init();
    }

    /**
     * The inflating context is cast to Activity, so this constructor throws ClassCastException for
     * any other context.
     */
    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_activity = (Activity) context;
        init();
    }

    private void init() {
        Banner that = this;

        this.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // On the last page a drag reports DRAGGING, which clears the flag. If SETTLING
                // follows, the flag is set again and the next IDLE does nothing; if IDLE comes
                // straight after the drag, onSkipClick fires. The IDLE branch reads getAdapter()
                // and m_clickListener, so setData and the listener must both be in place before
                // the user scrolls.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        //在最后一页继续拖动且未翻页时视为跳过
                        if ((that.getCurrentItem() == that.getAdapter().getCount() - 1) && !isScrolled) {
                            m_clickListener.onSkipClick();
                        }
                        // Set back to true so that a later IDLE without a new drag cannot trigger
                        // skip again.
                        isScrolled = true;
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        isScrolled = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        isScrolled = true;
                        break;
                }
            }
        });
    }

    /**
     * Overloads View.setOnClickListener rather than overriding it, because the parameter type
     * differs; this one only feeds the two last-page exits.
     */
    public void setOnClickListener(OnClickListener clickListener) {
        m_clickListener = clickListener;
    }

    /**
     * Rebuilds every page and a new adapter on each call. With an empty list no page is created
     * and the count is 0, so the idle check compares position 0 with -1 and never skips.
     */
    public void setData(List<String> urlList) {
        m_container = new ArrayList<>();
        Context context = getContext();

        int size = urlList.size();

        for (int i = 0; i < size; ++i) {
            String url = urlList.get(i);
            ImageView view = new ImageView(context);

            view.setBackgroundColor(Color.WHITE);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // Glide refuses to start a load for a destroyed Activity, so in that case the image
            // stays blank while the page is still created.
            if (!m_activity.isDestroyed()) {
                Glide.with(m_activity).load(url).apply(new RequestOptions().fitCenter()).into(view);
            }

            RelativeLayout layout = new RelativeLayout(context);
            layout.addView(view);

            // Only the last page gets the login tap and the skip button; with a single URL, the
            // first page is also the last.
            if (i == size - 1) {
                //最后一页点击图片进入登录
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_clickListener.onLoginClick();
                    }
                });

                //最后一页的跳过按钮
                m_skipBtn = new TextView(context);
                m_skipBtn.setText("跳过");
                m_skipBtn.setTextColor(0xFF999999);
                m_skipBtn.setTextSize(12);
                m_skipBtn.setGravity(Gravity.CENTER);
                m_skipBtn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                m_skipBtn.setBackgroundColor(0xFFF7F7F7);
                // This resource replaces the plain background color set on the line above.
                m_skipBtn.setBackgroundResource(R.drawable.view_border_radius_launch);
                m_skipBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_clickListener.onSkipClick();
                    }
                });

                // The button is 49 x 24 dp, pinned to the top-right corner 18 dp from the top and
                // 16 dp from the right edge, each value converted to pixels for the current
                // screen.
                RelativeLayout.LayoutParams skipLp = new RelativeLayout.LayoutParams(DensityUtil.dp2px(context, 49), DensityUtil.dp2px(context, 24));
                skipLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                skipLp.topMargin = DensityUtil.dp2px(context, 18);
                skipLp.rightMargin = DensityUtil.dp2px(context, 16);
                m_skipBtn.setLayoutParams(skipLp);

                layout.addView(m_skipBtn);
            }

            m_container.add(layout);
        }

        // Because the pages are kept in m_container, instantiateItem reuses the stored view and
        // returns it as the page key, and isViewFromObject matches by identity.
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return m_container.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(m_container.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(m_container.get(position));
                return m_container.get(position);
            }

            // The default implementation reports every position as unchanged, so
            // notifyDataSetChanged on this adapter does not rebuild pages; new content comes only
            // from calling setData again.
            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "";
            }
        });
    }
}
