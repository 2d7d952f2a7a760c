/*
 * Builds each offered view inside a plain Activity set up by Robolectric and drives it through its
 * setters and clicks. Callbacks append labels to the shared calls list, and each test checks the
 * whole list in order at the end, so the expected sequence shows which control fired which
 * callback. The guide pager test idles the main looper after page changes so layout and drag
 * settling can run.
 */
package com.calledor.cps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calledor.cps.R;
import com.calledor.cps.entity.ShareExtraShow;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.util.BananaShareAdapter;
import com.calledor.cps.util.MyAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The views offered to callers: update prompt, guide pager, the two older share panels, the agent card, list rows. */
@RunWith(RobolectricTestRunner.class)
public class OfferedViewsTest {
    /**
     * Labels appended by the view callbacks in firing order.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // setup runs the activity through create, start and resume, giving the views a live
        // window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void updatePromptShowsItsTextAndButtons() {
        VersionUpdateView view = new VersionUpdateView(activity);
        TextView content = view.findViewById(R.id.tv_content);
        View commit = view.findViewById(R.id.tv_commit);
        View cancel = view.findViewById(R.id.iv_cancel);

        // Forced mode offers only the commit button, whose click records "force".
        view.setForceUpdate("必须更新", () -> calls.add("force"));
        assertEquals("必须更新", content.getText().toString());
        assertEquals(View.VISIBLE, commit.getVisibility());
        assertEquals(View.GONE, cancel.getVisibility());
        commit.performClick();

        // An empty text hides the content line; in normal mode commit runs the update callback
        // instead of the earlier force one, and cancel runs the later callback.
        view.setNormalUpdate("", () -> calls.add("update"), () -> calls.add("later"));
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        commit.performClick();
        cancel.performClick();
        assertEquals(Arrays.asList("force", "update", "later"), calls);
    }

    @Test
    public void guidePagerLastPageLogsInOrSkips() {
        Banner banner = new Banner(activity);
        banner.setOnClickListener(new Banner.OnClickListener() {
            public void onLoginClick() { calls.add("login"); }
            public void onSkipClick() { calls.add("skip"); }
        });
        // Three pages; only the last holds two children, the login and the skip control.
        banner.setData(Arrays.asList("file:///guide/1.png", "file:///guide/2.png", "file:///guide/3.png"));
        activity.setContentView(banner);
        assertEquals(3, banner.getAdapter().getCount());
        // Jumps to the last page without animation, and the idle lets the pager lay its pages out.
        banner.setCurrentItem(2, false);
        idle();

        // The last page is found by its two children because the pager may also hold neighbouring
        // pages.
        ViewGroup last = null;
        for (int i = 0; i < banner.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) banner.getChildAt(i);
            if (page.getChildCount() == 2) last = page;
        }
        assertEquals("跳过", ((TextView) last.getChildAt(1)).getText().toString());
        // The first child records login and the second records skip.
        last.getChildAt(0).performClick();
        last.getChildAt(1).performClick();
        // dragging on past the last page
        assertTrue(banner.beginFakeDrag());
        // A leftward drag past the last page also reports skip, the third entry.
        banner.fakeDragBy(-200);
        banner.endFakeDrag();
        idle();
        assertEquals(Arrays.asList("login", "skip", "skip"), calls);

        // a pager made as a layout makes it
        Banner inflated = new Banner(activity, null);
        inflated.setData(Arrays.asList("file:///guide/1.png"));
        assertEquals(1, inflated.getAdapter().getCount());
    }

    @Test
    public void agentCardKeepsItsShownPhotoAndListRowsUseTheirLayout() {
        ShareExtraShowView card = new ShareExtraShowView(activity);
        ImageView header = card.findViewById(R.id.sesiv_agent).findViewById(R.id.iv_header);
        // The photo is set before setData, and assertSame shows setData leaves it in place.
        Drawable photo = new ColorDrawable(Color.RED); // the agent's photo, loaded before setData
        header.setImageDrawable(photo);
        card.setData(new BananaShareAdapter.ShareExtraShowVm(Arrays.asList(new ShareExtraShow("kcbinfo", true)), null));
        assertSame(photo, header.getDrawable());

        // Anonymous adapter binding each item's text into the row layout; getView with a null
        // convertView builds a new row.
        MyAdapter<String> adapter = new MyAdapter<String>(R.layout.item_banana_share_child) {
            @Override
            public void bindView(ViewHolder holder, String item) {
                holder.setText(R.id.txt_icon, item);
            }
        };
        adapter.add("微信");
        View row = adapter.getView(0, null, new FrameLayout(activity));
        assertEquals("微信", ((TextView) row.findViewById(R.id.txt_icon)).getText().toString());
    }

    @Test
    public void sharePanelShowsAndHidesChannelsAndAnswersClicks() {
        ShareDialogView view = new ShareDialogView(activity);
        view.setOnShareListener(calls::add);
        view.setOnCancelListener(() -> calls.add("cancel"));

        // disableShare hides both the channel and its separator, and enableShare shows both again.
        view.disableShare(Constant.SHARE_WEIXIN_TIMELINE);
        assertEquals(View.GONE, view.findViewById(R.id.timeline).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.timelineGap).getVisibility());
        view.enableShare(Constant.SHARE_WEIXIN_TIMELINE);
        assertEquals(View.VISIBLE, view.findViewById(R.id.timeline).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.timelineGap).getVisibility());
        // sms shares the separator after weibo, as written
        view.disableShare(Constant.SHARE_SMS);
        assertEquals(View.GONE, view.findViewById(R.id.sms).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.weiboGap).getVisibility());

        // Each channel click passes its share constant; cancel and a click on the panel itself
        // both run the cancel listener.
        for (int id : new int[] {R.id.firend, R.id.timeline, R.id.weibo, R.id.sms, R.id.cancel}) {
            view.findViewById(id).performClick();
        }
        view.performClick();
        assertEquals(Arrays.asList(Constant.SHARE_WEIXIN_FRIEND, Constant.SHARE_WEIXIN_TIMELINE,
                Constant.SHARE_WEIBO, Constant.SHARE_SMS, "cancel", "cancel"), calls);

        // The grid panel's cancel button and its background both run its cancel listener.
        NewShareDialogView grid = new NewShareDialogView(activity);
        grid.setOnCancelListener(() -> calls.add("grid cancel"));
        grid.findViewById(R.id.cancel).performClick();
        grid.performClick();
        // Entries 6 and 7 follow the six recorded by the first panel.
        assertEquals(Arrays.asList("grid cancel", "grid cancel"), calls.subList(6, 8));
    }

    private static void idle() {
        // Runs the main-looper tasks posted so far.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
