/*
 * Holds the app's home-page settings (start-up image, domain whitelist, phone-state rate, launch
 * icon) in one static Setting. init fills it from JSON saved in Store. requestSetting fetches
 * fresh JSON, replaces the setting, prefetches the start-up image and saves the raw JSON for the
 * next init. Both parse through getSettingFromString, which throws for a non-zero response code: a
 * rejected response yields the default in init and leaves the previous setting in requestSetting.
 * The setting stays null until one of them assigns it.
 */
package com.calledor.cps.server;

import android.content.Context;

import com.calledor.cps.lib_common.HttpCommon;
import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.lib_common.utils.Store;
import com.calledor.cps.util.Config;
import com.calledor.cps.util.FinishListener;
import com.calledor.cps.util.Image;
import com.calledor.cps.util.Network;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HomePageInfo {
    /**
     * Start-up image data. Times are in seconds, since the parser multiplies the end time by 1000
     * before comparing it with milliseconds. An empty image makes init and requestSetting skip the
     * download.
     */
    public static class AdvSetting {
        public AdvSetting(String image, String url, int duration, long begTime, long endTime) {
            m_image = image;
            m_url = url;
            m_duration = duration;
            m_begTime = begTime;
            m_endTime = endTime;
        }

        public String m_image;
        public String m_url;
        public int m_duration;
        public long m_begTime;
        public long m_endTime;
    }

    public static class IconSetting {
        public IconSetting(String key, long begTime, long endTime) {
            m_key = key;
            m_begTime = begTime;
            m_endTime = endTime;
        }

        public String m_key;
        public long m_begTime;
        public long m_endTime;
    }

    public static class Setting {
        public Setting(AdvSetting advSetting, List<String> domainWhiteListSetting, int phoneStateRate,IconSetting iconSetting) {
            m_advSetting = advSetting;
            m_domainWhiteListSetting = domainWhiteListSetting;
            m_phoneStateRate = phoneStateRate;
            m_iconSetting = iconSetting;
        }

        public AdvSetting m_advSetting;
        public List<String> m_domainWhiteListSetting;
        public int m_phoneStateRate;
        public IconSetting m_iconSetting;
    }

    private static Setting ms_setting;

    // 请求图片
    private static void requestImage(final Context context, final String url, final FinishListener<Object> listener) {
        // An empty URL counts as success at once, with no download.
        if (url.equals("")) {
            listener.onFinish(0, "", null);
            return;
        }

        Image.getCacheFromUrlAsync(context, url, new FinishListener<String>() {
            @Override
            public void onFinish(int code, String message, String url) {
                // A failure passes on only its code and message. On success the cached path from
                // Image is dropped, so this listener always receives null data.
                if (code != 0) {
                    listener.onFinish(code, message, null);
                    return;
                }

                listener.onFinish(0, "", null);
            }
        });
    }

    private static Setting getSettingFromString(String json) throws Exception {
        // 获取响应的数据
        JSONTokener jsonTokener = new JSONTokener(json);
        // The cast throws when the top-level value is not an object, such as an array, and callers
        // handle that like any other parse failure.
        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
        int code = jsonObject.getInt("code");
        if (code != 0) {
            throw new Exception(jsonObject.getString("msg"));
        }

        JSONObject jsonData = jsonObject.getJSONObject("data");

        AdvSetting advSetting;
        JSONObject jsonAdvSetting = jsonData.optJSONObject("startUpImages");
        // A missing startUpImages object gives an empty start-up image instead of failing the
        // whole parse.
        if (jsonAdvSetting == null) {
            advSetting = new AdvSetting("", "", 0, 0, 0);
        } else {
            try {
                // beg time and end time
                long begTime = 0, endTime = 0;
                // If getLong throws, the value is read as a string and parsed with Long.parseLong.
                // If that also fails, the outer catch replaces the whole start-up image with the
                // empty one.
                try {
                    begTime = jsonAdvSetting.getLong("beg_time");
                } catch (JSONException e) {
                    begTime = Long.parseLong(jsonAdvSetting.getString("beg_time"));
                }
                try {
                    endTime = jsonAdvSetting.getLong("end_time");
                } catch (JSONException e) {
                    endTime = Long.parseLong(jsonAdvSetting.getString("end_time"));
                }
                // end_time is in seconds; an end_time of 100 becomes 100000 ms and is compared
                // with the current epoch milliseconds. A past end time throws, so the catch
                // substitutes the empty start-up image. beg_time is stored but not checked here.
                if (endTime * 1000 < new Date().getTime()) {
                    throw new Exception("首屏图已经失效");
                }

                advSetting = new AdvSetting(jsonAdvSetting.getString("image"), jsonAdvSetting.getString("url"), jsonAdvSetting.getInt("duration"), begTime, endTime);
            } catch (Exception e) {
                advSetting = new AdvSetting("", "", 0, 0, 0);
            }
        }

        // domain white list
        List<String> domainWhiteListSetting = new ArrayList<>();
        // An absent key leaves the list empty; a value that is not an array throws and fails the
        // whole parse.
        if (jsonData.has("domainWhiteList")) {
            JSONArray jsonDomainWhiteList = jsonData.getJSONArray("domainWhiteList");
            for (int i = 0; i != jsonDomainWhiteList.length(); i ++) {
                domainWhiteListSetting.add(jsonDomainWhiteList.getString(i));
            }
        }
        // phone state rate
        int phoneStateRate = 0;
        if (jsonData.has("phoneStateRate")) {
            // A present but non-numeric value falls back to 0 through optInt.
            phoneStateRate = jsonData.optInt("phoneStateRate", 0);
        }

        JSONObject jsonIconSetting = null;
        try {
            // A missing or non-object launch_icon is swallowed here and leads to the empty
            // IconSetting below.
            jsonIconSetting = jsonData.getJSONObject("launch_icon");
        } catch (JSONException e) {

        }
        IconSetting iconSetting;
        if (jsonIconSetting == null) {
            iconSetting = new IconSetting("", 0, 0);
        } else {
            try {
                // beg time and end time
                long begTime = 0, endTime = 0;
                try {
                    begTime = jsonIconSetting.getLong("beg_ime");
                } catch (JSONException e) {
                    begTime = Long.parseLong(jsonIconSetting.getString("beg_time"));
                }
                try {
                    endTime = jsonIconSetting.getLong("end_time");
                } catch (JSONException e) {
                    endTime = Long.parseLong(jsonIconSetting.getString("end_time"));
                }

                // Any failure reading the key or the times replaces the whole icon with the empty
                // one, so a partly filled icon is never returned.
                iconSetting = new IconSetting(jsonIconSetting.getString("key"), begTime, endTime);
            } catch (Exception e) {
                iconSetting = new IconSetting("", 0, 0);
            }
        }

        return new Setting(advSetting, domainWhiteListSetting, phoneStateRate,iconSetting);
    }

    /**
     * Uses the same empty values the parser uses for missing sections, plus a phone-state rate of
     * 0.
     */
    private static Setting getDefaultSetting() {
        AdvSetting advSetting = new AdvSetting("", "", 0, 0, 0);
        List<String> domainWhiteListSetting = new ArrayList<>();
        IconSetting iconSetting = new IconSetting("", 0, 0);
        return new Setting(advSetting, domainWhiteListSetting, 0,iconSetting);
    }

    public static void init(final Context context) {
        String settingString = Store.get(context, Constant.STORE_HOME_PAGE_SETTING_CACHE);
        try {
            // A null or empty stored string goes straight to the default, and a stored string that
            // fails to parse reaches the default through the catch.
            if (settingString != null && !settingString.isEmpty()) {
                ms_setting = getSettingFromString(settingString);

                if (ms_setting.m_advSetting != null && ms_setting.m_advSetting.m_image != null && !ms_setting.m_advSetting.m_image.isEmpty()) {
                    // The result is ignored; this only starts Image.getCacheFromUrlAsync for the
                    // stored start-up image.
                    requestImage(context, ms_setting.m_advSetting.m_image, new FinishListener<Object>() {
                        @Override
                        public void onFinish(int code, String message, Object cache) {

                        }
                    });
                }
            } else {
                ms_setting = getDefaultSetting();
            }
        } catch (Exception e) {
            ms_setting = getDefaultSetting();
        }
    }

    public static void requestSetting(final Context context, final FinishListener<Object> listener) {
        String idc_cps = Store.get(context, Constant.STORE_IDC_CPS);
        String url = Config.get("home_page_url");
        // A non-empty stored host replaces the configured URL. In both cases HttpCommon.serverUrl
        // builds the final request URL.
        if (idc_cps != null && !idc_cps.isEmpty()) {
            url = "https://" + idc_cps + "/app/getStartPicture";
        }

        Network.getAsync(context, HttpCommon.serverUrl(url), null, new FinishListener<String>() {
            @Override
            public void onFinish(int code, String message, String json) {
                try {
                    if (!json.isEmpty()) {
                        // A parse failure jumps to the catch, which reports code 0 with no data
                        // and skips Store.set, so the stored JSON and the current setting stay as
                        // they were.
                        ms_setting = getSettingFromString(json);

                        if (ms_setting.m_advSetting != null && ms_setting.m_advSetting.m_image != null && !ms_setting.m_advSetting.m_image.isEmpty()) {
                            // The listener is called only after the image request finishes, so a
                            // caller waiting on it also waits for the download.
                            requestImage(context, ms_setting.m_advSetting.m_image, listener);
                        } else {
                            listener.onFinish(0, "", null);
                        }

                        // 保存设置
                        Store.set(context, Constant.STORE_HOME_PAGE_SETTING_CACHE, json);
                    }
                } catch (Exception e) {
                    listener.onFinish(0, "", null);
                }
            }
        });
    }

    public static Setting getSetting() {
        return ms_setting;
    }

}
