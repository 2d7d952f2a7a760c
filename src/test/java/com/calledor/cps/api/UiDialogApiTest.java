/*
 * Drives the "/ui/dialog" share panel through RNCApiModule.postMessage as React Native JS calls
 * it, then finds the BananaShareDialogView added to HomeActivity's content view and clicks its
 * parts. Every callback's answer map is appended to one list in arrival order, so a test reads the
 * answer to an earlier call by its index. The main looper is idled after each post and click so
 * that work posted to it, and the answers it sends, have run. One test starts a local HttpServer
 * and points the cps.server system property at it; stopServer stops it and puts the old value
 * back.
 */
package com.calledor.cps.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calledor.cps.HomeActivity;
import com.calledor.cps.MainApplication;
import com.calledor.cps.R;
import com.calledor.cps.WebActivity;
import com.calledor.cps.rn.RNCApiModule;
import com.calledor.cps.ui.BananaShareDialogView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** "/ui/dialog": JS → "ApiModule" → the share panel over HomeActivity → the user's choice → the answer. */
@RunWith(RobolectricTestRunner.class)
public class UiDialogApiTest {
    /**
     * Shared prefix; each test appends the method name, such as showNewShareDialog or
     * hideShareDialog.
     */
    private static final String API = "/ui/dialog/";
    private HomeActivity home;
    private RNCApiModule module;
    /**
     * Never cleared within a test, so an index counts every answer so far. It is copy-on-write so
     * callbacks can append while the test reads.
     */
    private final List<ReadableMap> answers = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * cps.server's value from before theAgentCardIsFilledFromTheServer changed it.
     */
    private String previousServer;

    @Before
    public void startHome() {
        home = JsApi.startHome();
        module = JsApi.module();
    }

    @After
    public void stopServer() {
        // Only the test that starts a server sets this field, so other tests skip both the stop
        // and the property reset.
        if (server != null) {
            server.stop(0);
            System.setProperty("cps.server", previousServer);
        }
    }

    /** postMessage as RN JS calls it; the answers so far once the main looper is idle. */
    private List<ReadableMap> post(String type, JavaOnlyMap data) {
        // The callback's first argument is the answer. It is appended rather than returned because
        // an open panel answers only after a later click.
        module.postMessage(type, data, args -> answers.add((ReadableMap) args[0]));
        // Idling lets a refusal or any immediate answer arrive before the list is returned.
        idle();
        return answers;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes alternating keys and values. Integer and Boolean values get typed puts; any other
     * value is cast to String, so another type throws ClassCastException. An odd count fails on
     * the missing last value.
     */
    private static JavaOnlyMap map(Object... keyValues) {
        JavaOnlyMap m = new JavaOnlyMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Integer) m.putInt((String) keyValues[i], (Integer) v);
            else if (v instanceof Boolean) m.putBoolean((String) keyValues[i], (Boolean) v);
            else m.putString((String) keyValues[i], (String) v);
        }
        return m;
    }

    private static JavaOnlyArray array(JavaOnlyMap... items) {
        JavaOnlyArray a = new JavaOnlyArray();
        for (JavaOnlyMap item : items) a.pushMap(item);
        return a;
    }

    private static JavaOnlyMap item(String type, String txt, int idx) {
        // img is always empty. type comes back as platform and idx as idx in the answer's data.
        return map("type", type, "img", "", "txt", txt, "idx", idx);
    }

    /**
     * A null array leaves its key out of the map, so the panel sees that section as absent rather
     * than empty.
     */
    private static JavaOnlyMap panel(JavaOnlyArray shareInfo, JavaOnlyArray aloneModule, JavaOnlyArray extraShow) {
        JavaOnlyMap data = map("title", "分享给客户", "tips", "");
        if (shareInfo != null) data.putArray("shareInfo", shareInfo);
        if (aloneModule != null) data.putArray("aloneModule", aloneModule);
        if (extraShow != null) data.putArray("extraShow", extraShow);
        return data;
    }

    private static JavaOnlyArray agentCard(boolean checked) {
        // A single extraShow entry of type kcbinfo. Its checked state comes back in extraCheck as
        // a JSON array string.
        return array(map("type", "kcbinfo", "checked", checked));
    }

    /** The panel over HomeActivity's content, measured and laid out as on a 1080x1920 screen; null when none shows. */
    private BananaShareDialogView shownPanel() {
        // Only direct children of android.R.id.content are searched; a panel nested deeper is not
        // found.
        ViewGroup content = home.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof BananaShareDialogView) {
                View panel = content.getChildAt(i);
                // A fixed 1080x1920 measure and layout makes the RecyclerView bind its rows, so
                // row() and getChildAt have children to return.
                panel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                panel.layout(0, 0, 1080, 1920);
                return (BananaShareDialogView) panel;
            }
        }
        return null;
    }

    /** The panel list's rows, in order. */
    private static View row(BananaShareDialogView panel, int position) {
        RecyclerView list = panel.findViewById(R.id.recyclerView);
        // A child index equals the adapter position only while no row is scrolled off, which holds
        // for these short lists inside 1920 px.
        return list.getChildAt(position);
    }

    private static void assertAnswer(int code, String msg, ReadableMap answer) {
        // The whole answer map is the failure message, so a mismatch shows every field.
        assertEquals(answer.toString(), code, answer.getInt("code"));
        assertEquals(answer.toString(), msg, answer.getString("msg"));
    }

    @Test
    public void aShareTargetAnswersItsPlatformAndIndex() {
        JavaOnlyArray targets = array(item("weixin_friend", "", 0), item("weibo", "", 1));
        // Opening answers nothing: the call's answer waits for the user's choice or a close.
        assertTrue(post(API + "showNewShareDialog", panel(targets, null, null)).isEmpty());
        BananaShareDialogView panel = shownPanel();
        assertEquals("分享给客户", ((TextView) panel.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("分享至客户仅展示投保功能", ((TextView) panel.findViewById(R.id.share_txt)).getText().toString());

        // The panel list's first row is itself a horizontal RecyclerView holding the shareInfo
        // targets.
        RecyclerView strip = (RecyclerView) row(panel, 0);
        assertEquals(RecyclerView.HORIZONTAL, ((androidx.recyclerview.widget.LinearLayoutManager) strip.getLayoutManager()).getOrientation());
        View weibo = strip.getChildAt(2); // target, gap, target
        assertEquals("微博", ((TextView) weibo.findViewById(R.id.txt_icon)).getText().toString());
        weibo.performClick();
        idle();

        // One answer: choosing closes the panel and answers the open call. A shareInfo target
        // gives origin "share", and with no extraShow sent there is no extraCheck key.
        assertEquals(1, answers.size());
        assertAnswer(0, "", answers.get(0));
        ReadableMap data = answers.get(0).getMap("data");
        assertEquals("weibo", data.getString("platform"));
        assertEquals(1, data.getInt("idx"));
        assertEquals("share", data.getString("origin"));
        assertFalse(data.hasKey("extraCheck"));
        assertNull(shownPanel());
    }

    @Test
    public void aFunctionItemAnswersModuleWithTheExtraBlocksState() {
        JavaOnlyArray modules = array(item("poster", "海报", 3));
        post(API + "showShareDialog", panel(null, modules, agentCard(true)));
        BananaShareDialogView panel = shownPanel();
        assertEquals("海报", ((TextView) row(panel, 0)).getText().toString());
        panel.findViewById(R.id.sestv_agent).performClick(); // the user unticks the agent card
        assertEquals(View.GONE, panel.findViewById(R.id.sesiv_agent).getVisibility());
        row(panel, 1).performClick();
        idle();

        // A function item from aloneModule gives origin "module". extraCheck lists each extraShow
        // entry with its current state, false after the untick.
        assertAnswer(0, "", answers.get(0));
        ReadableMap data = answers.get(0).getMap("data");
        assertEquals("poster", data.getString("platform"));
        assertEquals(3, data.getInt("idx"));
        assertEquals("module", data.getString("origin"));
        assertEquals("[{\"type\":\"kcbinfo\",\"checked\":false}]", data.getString("extraCheck"));
    }

    @Test
    public void backdropAndCancelCloseThePanelAndASecondOpenIsRefused() {
        JavaOnlyArray targets = array(item("sms", "", 0));
        post(API + "showNewShareDialog", panel(targets, null, null));
        // A second open while a panel shows is refused at once, so answers[0] is the refusal; the
        // first panel answers only when it closes.
        post(API + "showNewShareDialog", panel(targets, null, null));
        assertAnswer(1, "正在分享中", answers.get(0));
        shownPanel().performClick(); // the backdrop
        idle();
        assertAnswer(0, "取消", answers.get(1));
        // Closing without a choice answers code 0 with data.result false, not an error code.
        assertFalse(answers.get(1).getMap("data").getBoolean("result"));
        assertNull(shownPanel());

        // Once closed, a new open is accepted. Cancel still reports extraCheck, here with checked
        // false as sent.
        post(API + "showNewShareDialog", panel(targets, null, agentCard(false)));
        shownPanel().findViewById(R.id.iv_cancel).performClick();
        idle();
        assertAnswer(0, "取消", answers.get(2));
        assertEquals("[{\"type\":\"kcbinfo\",\"checked\":false}]", answers.get(2).getMap("data").getString("extraCheck"));
        assertNull(shownPanel());
    }

    @Test
    public void theAgentCardIsFilledFromTheServer() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; the URL is built from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/agent/", exchange -> { // the app's log reports, timed, find nothing here
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = ("{\"ret\":0,\"data\":{\"agent\":{\"headurl\":\"\",\"jobTitle\":\"高级顾问\","
                    + "\"mobile\":\"13800000000\",\"showname\":\"王小明\"}}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // setProperty returns the previous value, kept for stopServer to restore.
        previousServer = System.setProperty("cps.server", "http://127.0.0.1:" + server.getAddress().getPort());

        post(API + "showNewShareDialog", panel(array(item("weixin_friend", "", 0)), null, agentCard(true)));
        View card = shownPanel().findViewById(R.id.sesiv_agent);
        TextView name = card.findViewById(R.id.tv_title);
        // The card is filled asynchronously, so the test polls up to 500 rounds of a 10 ms sleep
        // and a looper idle, about 5 s. It stops as soon as the name text is set.
        for (int i = 0; i < 500 && name.getText().length() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        // Exactly one request, to /agent/getBusiCard. The response's showname, jobTitle and mobile
        // fill the card's title, tag and phone texts.
        assertEquals(List.of("/agent/getBusiCard"), asked);
        assertEquals("王小明", name.getText().toString());
        assertEquals("高级顾问", ((TextView) card.findViewById(R.id.tv_tag)).getText().toString());
        assertEquals("13800000000", ((TextView) card.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals(View.VISIBLE, card.getVisibility());
    }

    @Test
    public void theCardLinkOpensTheCardPageAndAnswersCode1() {
        // The agent card alone, with no targets or modules, is enough for the card block and its
        // link to show.
        post(API + "showNewShareDialog", panel(null, null, agentCard(true)));
        TextView link = shownPanel().findViewById(R.id.sestv_agent).findViewById(R.id.tv_hint);
        assertEquals("修改名片信息 >", link.getText().toString());
        link.performClick();
        idle();

        // The link answers code 1, not 0, closes the panel and starts WebActivity on the card-info
        // page.
        assertAnswer(1, "跳转链接，关闭页面", answers.get(0));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        // Compared with cps.server's current value, so the expected URL follows whatever base the
        // property holds at run time.
        assertEquals(System.getProperty("cps.server") + "/index/main#/account/cardInfo", started.getStringExtra("url"));
        assertNull(shownPanel());
    }

    @Test
    public void hideShareDialogClosesTheOpenPanelAndFailsWithoutOne() {
        // With no panel open, hide fails at once with code 1.
        assertAnswer(1, "不在分享中", post(API + "hideShareDialog", new JavaOnlyMap()).get(0));
        post(API + "showNewShareDialog", panel(array(item("weibo", "", 0)), null, agentCard(true)));
        // One hide gives two answers: the open share call answers first with its extraCheck, then
        // hide answers code 0.
        post(API + "hideShareDialog", new JavaOnlyMap());
        assertAnswer(0, "取消", answers.get(1)); // the share call, answered as a close
        assertEquals("[{\"type\":\"kcbinfo\",\"checked\":true}]", answers.get(1).getMap("data").getString("extraCheck"));
        assertAnswer(0, "", answers.get(2));
        assertNull(shownPanel());
        post(API + "showNewShareDialog", panel(array(item("weibo", "", 0)), null, null));
        assertEquals(3, answers.size()); // a new panel opens: nothing refused
    }

    @Test
    public void aPanelThatCannotShowLeavesTheNextOneFree() {
        // The React context is reached through MainApplication's host so its current activity can
        // be dropped and restored.
        ReactContext react = MainApplication.getApplication().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        react.onHostDestroy(); // no current activity to show it over
        // With no current activity the open fails with code 1. What the test needs is that this
        // failure does not leave the panel counted as open.
        assertEquals(1, post(API + "showNewShareDialog", panel(array(item("weibo", "", 0)), null, null)).get(0).getInt("code"));
        react.onHostResume(home);
        // After onHostResume the same open succeeds: no refusal is added, so answers still holds
        // only the earlier failure, and the panel shows.
        post(API + "showNewShareDialog", panel(array(item("weibo", "", 0)), null, null));
        assertEquals(1, answers.size());
        assertNotNull(shownPanel());
    }
}
