/*
 * Implements one-tap phone login on the JVerification SDK. state, preLogin and login first ask
 * _state whether the SDK initialised and can verify on this device and network. They then delegate
 * to the SDK and turn its callback into FinishListener.onFinish(code, message, data), with 0
 * meaning success. login rebuilds the dialog layout each time through getPortraitConfig, which
 * reads a stored host for the agreement links.
 */
package com.calledor.cps.fastlogin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.PrivacyBean;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.calledor.cps.R;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.lib_common.utils.Store;
import com.calledor.cps.lib_common.utils.SystemInfo;
import com.calledor.cps.util.DensityUtil;
import com.calledor.cps.util.FinishListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class JpushFastLogin implements IFastLogin {

    private static String TAG = "JpushFastLogin";

    @Override
    public void state(Context mContext, FinishListener<Integer> finishListener) {
        // Android 8.0 上一律按不支持处理
        if(Build.VERSION.SDK_INT ==  Build.VERSION_CODES.O){
            finishListener.onFinish(0, "", 0);
        }else{
            // The error code is always 0 here, so callers read support from the data argument: 1
            // when _state passes, else 0.
            finishListener.onFinish(0, "", _state(mContext) ? 1 : 0);
        }
    }

    @Override
    public void preLogin(Context mContext, FinishListener<String> finishListener) {
        // Fails with 10001 before touching the SDK; the return keeps the listener from being
        // called twice.
        if (!_state(mContext)) {
            finishListener.onFinish(10001, "当前网络环境不支持", "");
            return;
        }
        // Passes 5000 as the SDK timeout; the result arrives later on the listener.
        JVerificationInterface.preLogin(mContext, 5000, new PreLoginListener() {
            @Override
            public void onResult(int code, String content, JSONObject jsonObject) {
                Log.d(TAG, "jiguang preLogin response code=" + code + ", content=" + content);
                // 7000 is the code treated as success and is mapped to 0, so callers test one
                // success value. Any other SDK code passes through with the SDK content as the
                // message.
                if (code == 7000) {
                    finishListener.onFinish(0, content, "");
                } else {
                    finishListener.onFinish(code, content, "");
                }
            }
        });
    }

    @Override
    public void login(Context mContext, boolean isAutoHidden, FinishListener<String> finishListener) {
        if (!_state(mContext)) {
            finishListener.onFinish(10001, "当前网络环境不支持", "");
            return;
        }

        // The layout must be set before loginAuth so the page opens with it. The same object fills
        // both config arguments, so one layout serves each.
        JVerifyUIConfig uiConfig = getPortraitConfig(mContext, isAutoHidden);
        JVerificationInterface.setCustomUIWithConfig(uiConfig, uiConfig);
        // isAutoHidden goes to the SDK here and is also captured by the close button callback in
        // getPortraitConfig.
        JVerificationInterface.loginAuth(mContext, isAutoHidden, new VerifyListener() {
            @Override
            public void onResult(int code, String content, String operator, JSONObject jsonObject) {
                // On 6000 the SDK content goes in the data slot with an empty message. On failure
                // it becomes the message and the data is empty.
                if (code == 6000) {
                    Log.d(TAG, "jiguang loginAuth response code=" + code + " ,operator=" + operator);
                    finishListener.onFinish(0, "", content);
                } else {
                    Log.d(TAG, "jiguang loginAuth response code=" + code + ", message=" + content);
                    finishListener.onFinish(code, content, "");
                }
            }
        }, new AuthPageEventListener() {
            @Override
            public void onEvent(int cmd, String message) {
                // Auth page events are only logged and never reach the listener.
                Log.d(TAG, "[onEvent]. [" + cmd + "]message=" + message);
            }
        });
    }

    @Override
    public void close(Context mContext, FinishListener<String> finishListener) {
        // Unlike the other methods, close skips _state and always reports 0 after asking the SDK
        // to dismiss.
        JVerificationInterface.dismissLoginAuthActivity();
        finishListener.onFinish(0, "", "");
    }

    private boolean _state(Context mContext) {
        // Short-circuit: checkVerifyEnable runs only once initialisation has succeeded.
        return JVerificationInterface.isInitSuccess() && JVerificationInterface.checkVerifyEnable(mContext);
    }

    // 获取UI界面配置
    private JVerifyUIConfig getPortraitConfig(Context mContext, boolean isAutoHidden) {

        // This value is the host for both agreement URLs built below.
        String idc_url = Store.get(mContext, Constant.STORE_IDC_CPS);
        Log.d("idcCps", "getPortraitConfig: " + idc_url);

        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder();

        // 定义一个关闭按钮
        ImageButton closeBtn = new ImageButton(mContext.getApplicationContext());
        closeBtn.setImageResource(R.mipmap.fast_login_close);

        // A 28dp square pinned to the right edge of the custom area, with no margin.
        RelativeLayout.LayoutParams closeParam = new RelativeLayout.LayoutParams(DensityUtil.dp2px(mContext, 28), DensityUtil.dp2px(mContext, 28));
        closeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParam.setMargins(0, 0, 0, 0);

        closeBtn.setBackgroundColor(Color.WHITE);
        closeBtn.setLayoutParams(closeParam);

        // 顶部标题
        TextView desc = new TextView(mContext.getApplicationContext());
        RelativeLayout.LayoutParams descParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        descParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The title sits 40dp below the top and is 40dp tall, centred.
        descParam.setMargins(0, DensityUtil.dp2px(mContext, 40), 0, 0);
        desc.setLayoutParams(descParam);
        desc.setText("手机号一键登录");
        desc.setHeight(DensityUtil.dp2px(mContext, 40f));
        desc.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        desc.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // 协议页面导航栏的返回按钮
        ImageButton navReturnBtn = new ImageButton(mContext.getApplicationContext());
        navReturnBtn.setImageResource(R.mipmap.fast_login_back);
        // Vertically centred in the privacy page's nav bar with a 16dp left inset.
        RelativeLayout.LayoutParams widgetParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        widgetParams.addRule(RelativeLayout.CENTER_VERTICAL);
        widgetParams.setMargins(DensityUtil.dp2px(mContext, 16f), 0, 0, 0);

        navReturnBtn.setBackgroundColor(Color.WHITE);
        navReturnBtn.setLayoutParams(widgetParams);

        // 隐藏的 loadingView
        View loadingView = new View(mContext.getApplicationContext());
        // Handed to setLoadingView below in place of a visible indicator.
        loadingView.setVisibility(View.GONE);


        // 多个协议
        int screenWidth = SystemInfo.getScreenWidth(mContext, true);
        ArrayList<PrivacyBean> p = new ArrayList<>();
        // Each bean holds a display name, a URL and the separator "、" used between links.
        PrivacyBean p1 = new PrivacyBean("咕噜保用户协议", "https://" + idc_url + "/index/agreement", "、");
        PrivacyBean p2 = new PrivacyBean("咕噜保隐私协议", "https://" + idc_url + "/index/policy", "、");
        p.add(p1);
        p.add(p2);

        // The Y offsets stack number (85), slogan (111), button (145) and privacy text (218)
        // inside the 310-high dialog. The checkbox starts unchecked, so tapping login first shows
        // the hint toast until the user checks it.
        builder.setNavHidden(true)
                .setLogoHidden(true)
                .setNumberFieldWidth(200)
                .setNumberFieldHeight(20)
                .setNumberColor(0xff666666)
                .setNumberSize(18)
                .setNumFieldOffsetY(85)
                .setSloganOffsetY(111)
                .setSloganTextColor(0xffD4D4D4)
                .setLogBtnWidth(250)
                .setLogBtnHeight(49)
                .setLogBtnOffsetY(145)
                .setLogBtnTextSize(17)
                .setLogBtnText("一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnImgPath("fast_login_btn_bg")
                .setPrivacyState(false)
                .setPrivacyCheckboxInCenter(false)
                .setPrivacyCheckboxSize(12)
                .setPrivacyOffsetX(15)
                .setCheckedImgPath("fast_login_privacy_checked")
                .setUncheckedImgPath("fast_login_privacy_unchecked")
                .setPrivacyTextWidth(210)
                .setPrivacyTextSize(13)
                .setPrivacyTopOffsetY(218)
                .setPrivacyWithBookTitleMark(true)
                .setPrivacyText("我已阅读并同意", "，未注册用户将自动注册并登录")
                .setPrivacyNameAndUrlBeanList(p)
                .setAppPrivacyColor(0xff999999, 0xfff05a4b)
                .enableHintToast(true, Toast.makeText(mContext, "请先阅读并同意相关协议", Toast.LENGTH_SHORT))
                .setPrivacyNavColor(Color.WHITE)
                .setPrivacyNavTitleTextColor(Color.BLACK)
                .setPrivacyNavTitleTextSize(17)
                .setPrivacyNavReturnBtn(navReturnBtn)
                .setDialogTheme(screenWidth - 86, 310, 0, 0, false)
                .setLoadingView(loadingView, null)
                .addCustomView(closeBtn, true, new JVerifyUIClickCallback() {
                    @Override
                    public void onClicked(Context context, View view) {
                        // With auto-hide on, this tap dismisses nothing. Otherwise it closes the
                        // auth page, and loginAuth's listener gets whatever code the SDK reports
                        // for that.
                        if(!isAutoHidden){
                            JVerificationInterface.dismissLoginAuthActivity();
                        }
                    }
                })
                .addCustomView(desc, false, null);
        return builder.build();
    }
}
