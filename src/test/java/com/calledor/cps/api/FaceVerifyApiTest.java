/*
 * Drives "/faceVerify/faceService" for the three providers that getSupportList names, called as
 * JavaScript calls it. start opens HomeActivity before each test. grantCamera grants the camera
 * permission up front, so only the permission test sees the request. Each provider test shows the
 * code 1001 answer for a missing parameter. It then sets that provider's next result and checks
 * how code, message and data come back.
 */
package com.calledor.cps.api;

import static com.calledor.cps.api.JsApi.answerPermissions;
import static com.calledor.cps.api.JsApi.assertAnswer;
import static com.calledor.cps.api.JsApi.call;
import static com.calledor.cps.api.JsApi.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.calledor.cps.HomeActivity;
import com.esign.facesdk.EsignSDK;
import com.facebook.react.bridge.ReadableMap;
import com.megvii.meglive_sdk.manager.MegLiveManager;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FaceVerifyApiTest {
    private static final String FACE = "/faceVerify/faceService";
    private HomeActivity home;

    @Before
    public void start() {
        home = JsApi.startHome();
    }

    private void grantCamera() {
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void supportListNamesTheThreeProviders() throws Exception {
        assertEquals(Arrays.asList("FACEID", "TENCENT", "ESIGN"), call("/faceVerify/getSupportList").getArray("data").toArrayList());
    }

    @Test
    public void cameraIsAskedForFirstThenTheSameRequestGoesOn() {
        // No answer comes until the permission request is answered; a denial answers 10001.
        List<ReadableMap> answers = post(FACE, "provider", "ESIGN", "faceToken", "t1");
        assertTrue(answers.isEmpty());
        answerPermissions(home, false);
        assertEquals(1, answers.size());
        assertAnswer(10001, "人脸核身需要相机", answers.get(0));

        // After a grant, the same request goes on to ESIGN, which has no result set and answers
        // the SDK's default error code.
        answers = post(FACE, "provider", "ESIGN", "faceToken", "t1");
        answerPermissions(home, true);
        assertEquals(1, answers.size());
        assertEquals(Integer.parseInt(EsignSDK.DEFAULT_ERROR_CODE), answers.get(0).getInt("code"));
    }

    @Test
    public void tencentNeedsFiveParametersAndMapsItsResult() throws Exception {
        grantCamera();
        List<Object> args = new ArrayList<>(Arrays.asList("provider", "TENCENT"));
        // Each pass expects 1001 naming the first missing parameter, then adds it as name-1; the
        // first pass has only provider and names userId, and after five passes all are present.
        for (String name : new String[]{"userId", "orderNo", "faceId", "nonceStr", "sign"}) {
            assertAnswer(1001, "缺少" + name + "参数", call(FACE, args.toArray()));
            args.addAll(Arrays.asList(name, name + "-1"));
        }
        // With all five parameters but no result set, the answer is the SDK's default error code
        // and a failure message.
        assertAnswer(Integer.parseInt(WbCloudFaceVerifySdk.DEFAULT_ERROR_CODE), "人脸核身未通过", call(FACE, args.toArray()));

        // A passing result's sign, live rate, similarity and order number come back as the four
        // entries of data.
        WbCloudFaceVerifySdk.setNextResult(new WbFaceVerifyResult(true, "s1", "90", "88", "orderNo-1", null));
        ReadableMap ok = call(FACE, args.toArray());
        assertAnswer(0, "刷脸成功", ok);
        assertEquals(Map.of("sign", "s1", "liveRate", "90", "similarity", "88", "orderNo", "orderNo-1"), ok.getMap("data").toHashMap());
    }

    @Test
    public void faceIdNeedsItsTokenAndMapsTheDetection() throws Exception {
        grantCamera();
        assertAnswer(1001, "缺少faceToken参数", call(FACE, "provider", "FACEID"));
        // With the token but no result set, the code is the manager's default failure.
        assertEquals(MegLiveManager.DEFAULT_FAILURE, call(FACE, "provider", "FACEID", "faceToken", "biz").getInt("code"));

        MegLiveManager.setNextResult(MegLiveManager.SUCCESS, "ok", "raw");
        ReadableMap ok = call(FACE, "provider", "FACEID", "faceToken", "biz");
        assertAnswer(0, "人脸识别完成", ok);
        // data pairs the token that was sent with the delta data and message from the result.
        assertEquals(Map.of("bizTokenStr", "biz", "deltaData", "raw", "msg", "ok"), ok.getMap("data").toHashMap());
    }

    @Test
    public void esignNeedsItsTokenAndMapsTheCheck() throws Exception {
        grantCamera();
        assertAnswer(1001, "缺少faceToken参数", call(FACE, "provider", "ESIGN"));
        // The two unsuccessful results map to two codes, 999998 and 999997, each with its own
        // message.
        EsignSDK.setNextResult(true, false, "NOPE", null);
        assertAnswer(999998, "人脸验证未通过", call(FACE, "provider", "ESIGN", "faceToken", "t1"));
        EsignSDK.setNextResult(false, null, null, null);
        assertAnswer(999997, "人脸验证未完成", call(FACE, "provider", "ESIGN", "faceToken", "t1"));

        EsignSDK.setNextResult(true, true, "0", "passed");
        ReadableMap ok = call(FACE, "provider", "ESIGN", "faceToken", "t1");
        assertAnswer(0, "人脸验证通过", ok);
        assertEquals(true, ok.getMap("data").getBoolean("passed"));
    }
}
