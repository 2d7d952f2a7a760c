/*
 * Asks the server whether this app version should update and reports the answer through the
 * listener. The request carries the platform, the installed versionName and a launch flag. The
 * listener gets code 0 with the parsed UpdateInfo, the network layer's non-zero code, or code 1
 * when the package info or the response cannot be read.
 */
package com.calledor.cps.server;

import android.content.Context;

import com.calledor.cps.lib_common.HttpCommon;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.util.Network;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdateInfo {
    /**
     * Holds type, tip and download URL exactly as the server sent them; the values of type are not
     * interpreted here.
     */
    public static class UpdateInfo {
        public UpdateInfo(int type, String tip, String downloadUrl) {
            m_type = type;
            m_tip = tip;
            m_downloadUrl = downloadUrl;
        }

        public int getType() {
            return m_type;
        }

        public String getTip() {
            return m_tip;
        }

        public String getDownloadUrl() {
            return m_downloadUrl;
        }

        private int m_type;
        private String m_tip;
        private String m_downloadUrl;
    }

    public static void checkShouldUpdate(final Context context, boolean launch, final FinishListener<UpdateInfo> listener) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            HashMap<String, String> params = new HashMap<>();
            params.put("platform", "android");
            params.put("version", versionName);
            params.put("launch", launch ? "1" : "0");

            Network.getJsonAsync(context, HttpCommon.serverUrl("https://api.example/app/getversion"), params, new FinishListener<JSONObject>() {
                @Override
                public void onFinish(int code, String message, JSONObject jsonObject) {
                    try {
                        // A transport failure passes the network layer's code and message through
                        // unchanged, with null info.
                        if (code != 0) {
                            listener.onFinish(code, message, null);
                            return;
                        }

                        // This is the body's own code. A non-zero value throws an Exception
                        // carrying msg, but the generic catch below reports a fixed parse-failure
                        // message instead of that msg.
                        code = jsonObject.getInt("code");
                        if (code != 0) {
                            throw new Exception(jsonObject.getString("msg"));
                        }

                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        int type = jsonData.getInt("type");
                        String tip = jsonData.getString("tip");
                        String downloadUrl = jsonData.getString("androidDownloadUrl");

                        UpdateInfo updateInfo = new UpdateInfo(type, tip, downloadUrl);
                        listener.onFinish(0, "", updateInfo);
                    } catch (JSONException e) {
                        // Missing or mistyped fields land here, including a missing msg while
                        // building the exception above.
                        listener.onFinish(1, "解析版本更新接口数据失败", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onFinish(1, "解析版本更新接口数据失败", null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A package lookup failure reports code 1 with the exception's message, which may be
            // null.
            listener.onFinish(1, e.getMessage(), null);
        }
    }
}
