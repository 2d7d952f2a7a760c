/*
 * Static HTTP helpers built on one shared OkHttpClient: connectivity queries, three file
 * downloads, a GET that returns text or JSON, and a fire-and-forget form POST. Every request
 * carries the User-Agent from UserAgent.getNetUserAgent and is enqueued, so OkHttp runs the
 * callbacks on its own threads. Every listener result is posted through a Handler on context's
 * main looper; getJsonAsync gets there by calling its listener from inside getAsync's main-thread
 * callback. Listeners get code 0 with an empty message on success, Constant.ERROR_NETWORK_CODE
 * when the call itself fails (and for a missing length in the progress downloadFile), and 1 for a
 * non-200 status or a read, parse or write error.
 */
package com.calledor.cps.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calledor.cps.lib_common.Constant;
import com.calledor.cps.lib_common.utils.UserAgent;
import com.calledor.cps.lib_net.core.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Network {
    /**
     * Shared by every request method; created on first use by getInstance and never replaced
     * afterwards.
     */
    private static OkHttpClient ms_client;

    /**
     * Returns the shared client, building a default OkHttpClient on the first call; later calls
     * reuse it, so all requests share one connection pool and one dispatcher.
     */
    private static OkHttpClient getInstance() {
        if (ms_client == null) {
            ms_client = new OkHttpClient();
        }
        return ms_client;
    }

    /**
     * 判断是否有网络
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo, which counts as not connected.
        return (info != null && info.isConnected());
    }

    /**
     * Classifies the active connection as "WIFI", "2G", "3G" or "4G", or else returns the mobile
     * subtype name; it returns "" when nothing is connected or the connection is neither Wi-Fi nor
     * mobile.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo(); // 获取活动网络连接信息
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                String _strSubTypeName = info.getSubtypeName();
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:    // 2G
                    case TelephonyManager.NETWORK_TYPE_IDEN:    // 2G
                    case TelephonyManager.NETWORK_TYPE_CDMA:    // 2G
                    case TelephonyManager.NETWORK_TYPE_1xRTT:   // 2G
                    case TelephonyManager.NETWORK_TYPE_GPRS:    // 2G
                        return "2G";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:  // 3G
                    case TelephonyManager.NETWORK_TYPE_EHRPD:   // 3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:  // 3G
                    case TelephonyManager.NETWORK_TYPE_HSPA:    // 3G
                    case TelephonyManager.NETWORK_TYPE_HSUPA:   // 3G
                    case TelephonyManager.NETWORK_TYPE_HSDPA:   // 3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:  // 3G
                    case TelephonyManager.NETWORK_TYPE_UMTS:    // 3G
                    case TelephonyManager.NETWORK_TYPE_HSPAP:   // 3G
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:     // 4G
                        return "4G";
                    // 额外判断国内3G网络类型TD-SCDMA、WCDMA、CDMA2000，满足则为3G
                    default:
                        // Example: an unlisted subtype whose name is "wcdma" returns "3G", while
                        // one whose name is "NR" is returned as "NR", exactly as reported.
                        return (_strSubTypeName.equalsIgnoreCase("TD-SCDMA")
                                || _strSubTypeName.equalsIgnoreCase("WCDMA")
                                || _strSubTypeName.equalsIgnoreCase("CDMA2000"))
                                ? "3G" : _strSubTypeName;
                }
            }
        }
        return "";
    }

    /**
     * Downloads into a temp file in the cache dir and replaces toPath only after the whole body is
     * written. A failed download therefore leaves an existing toPath untouched; a failed final
     * rename is answered as a failure. Finish codes are 0 on success, ERROR_NETWORK_CODE on
     * transport failure, and 1 otherwise.
     */
    public static void getFile(final Context context, final String url, final String toPath,
                               final FinishListener<Object> finishListener, final ProgressListener<Object> progressListener) {
        // The User-Agent is built from HttpHelper.context, not from the context argument, which
        // only supplies the main looper and the cache dir.
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context))
                .build();
        getInstance().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // This runs on an OkHttp thread, so the listener call is moved to the main
                        // thread; the IOException text is not passed on.
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                finishListener.onFinish(Constant.ERROR_NETWORK_CODE, "获取" + url + "数据失败", null);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only 200 is accepted, so even 204 or 206 is reported as code 1, and the
                        // body is closed without being read.
                        if (response.code() != 200) {
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    finishListener.onFinish(1, "获取" + url + "数据失败，状态码为：" + response.code(), null);
                                }
                            });
                            response.close();
                            return;
                        }
                        InputStream is = null;
                        FileOutputStream fso = null;

                        try {
                            // The body is first written to this cache-dir path, whose suffix is
                            // the current time in milliseconds, and is moved to toPath only after
                            // the last byte.
                            String tmpFileName = context.getCacheDir().getAbsolutePath() + "/network_temp_" + new Date().getTime();
                            is = response.body().byteStream();
                            fso = new FileOutputStream(tmpFileName);
                            byte[] buffer = new byte[1024];
                            int tmpCount = 0;
                            int lastCount = 0;

                            // Content-Length is required. If it is absent, or too large for an
                            // int, Integer.valueOf throws and the catch reports code 1. The value
                            // is final so that the posted progress runnables can capture it.
                            final int byteTotal = Integer.valueOf(response.header("Content-Length"));
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // An initial 0-of-total progress event is queued before any
                                    // byte is read.
                                    progressListener.onProgress(0, byteTotal, null);
                                }
                            });
                            int length;
                            // Example: a byteTotal of 200000 gives a step of 2000, so progress is
                            // posted once more than 2000 bytes have arrived since the last post;
                            // below 100 bytes the step is 0, so every read posts.
                            while ((length = is.read(buffer)) != -1) {
                                tmpCount += length;
                                fso.write(buffer, 0, length);

                                // 每多下载约 1% 回调一次累计进度
                                if (tmpCount - lastCount > byteTotal / 100) {
                                    // Copied into a final local because tmpCount keeps changing
                                    // while the runnable waits to run on the main thread.
                                    final int listenSum = tmpCount;
                                    new Handler(context.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressListener.onProgress(listenSum, byteTotal, null);
                                        }
                                    });
                                    lastCount = tmpCount;
                                }
                            }
                            // A closing 100% event is always posted after the loop. It reports
                            // byteTotal, not the number of bytes actually read.
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    progressListener.onProgress(byteTotal, byteTotal, null);
                                }
                            });

                            // Closed before the rename so that every written byte is on disk. The
                            // finally block closes it again, which FileOutputStream tolerates.
                            fso.close();
                            File file = new File(tmpFileName);
                            File to = new File(toPath);
                            // File.renameTo behaves differently across platforms when the
                            // destination exists, so an existing target is removed first.
                            if (to.exists()) {
                                to.delete();
                            }
                            // A failed rename (e.g. onto another volume) is reported as a failure,
                            // and the temp file is removed.
                            if (!file.renameTo(to)) {
                                file.delete();
                                throw new IOException("移动文件到" + toPath + "失败");
                            }

                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    finishListener.onFinish(0, "", null);
                                }
                            });
                        } catch (final Exception e) {
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    finishListener.onFinish(1, "获取" + url + "数据失败:" + e.getMessage(), null);
                                }
                            });
                        } finally {
                            // Runs on every exit from the try, so the body stream is closed after
                            // success and after failure alike.
                            if (is != null) {
                                is.close();
                            }
                            if (fso != null) {
                                fso.close();
                            }
                        }
                    }
                });
    }

    /**
     * Follows the same flow as getFile but streams straight into toPath. toPath is opened, and so
     * truncated, only after the status and Content-Length checks pass, and it is then overwritten
     * in place while the download runs.
     */
    public static void downloadFile(final Context context, final String url, final String toPath,
                                    final FinishListener<Object> finishListener, final ProgressListener<Object> progressListener) {
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context))
                .build();
        getInstance().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                finishListener.onFinish(Constant.ERROR_NETWORK_CODE, "获取" + url + "数据失败", null);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.code() != 200) {
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    finishListener.onFinish(1, "获取" + url + "数据失败，状态码为：" + response.code(), null);
                                }
                            });
                            response.close();
                            return;
                        }
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            is = response.body().byteStream();
                            byte[] buffer = new byte[1024];
                            int tmpCount = 0;
                            int lastCount = 0;

                            // Unlike getFile, a missing header ends the download here instead of
                            // throwing, before toPath is opened, so toPath is left as it was.
                            String lengthStr = response.header("Content-Length");
                            if (TextUtils.isEmpty(lengthStr)) {
                                new Handler(context.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finishListener.onFinish(Constant.ERROR_NETWORK_CODE, "获取目标大小失败", null);
                                    }
                                });
                                // This return still passes through finally, which closes the body
                                // stream opened above. toPath has not been opened yet.
                                return;
                            }
                            os = new FileOutputStream(toPath);
                            // Parsed only after toPath is opened, so a length that Integer.valueOf
                            // rejects reaches the catch as code 1 with toPath already truncated.
                            final int byteTotal = Integer.valueOf(lengthStr);
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    progressListener.onProgress(0, byteTotal, null);
                                }
                            });
                            int length;
                            // Uses the same roughly-1% progress step as getFile, so byteTotal /
                            // 100 bytes decides how often the main thread hears of progress.
                            while ((length = is.read(buffer)) != -1) {
                                tmpCount += length;
                                os.write(buffer, 0, length);

                                // 每多下载约 1% 回调一次累计进度
                                if (tmpCount - lastCount > byteTotal / 100) {
                                    final int listenSum = tmpCount;
                                    new Handler(context.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressListener.onProgress(listenSum, byteTotal, null);
                                        }
                                    });
                                    lastCount = tmpCount;
                                }
                            }
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    progressListener.onProgress(byteTotal, byteTotal, null);
                                }
                            });
                            // Closed before the success post, so the file is complete by the time
                            // the listener runs on the main thread.
                            os.close();

                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    finishListener.onFinish(0, "", null);
                                }
                            });
                        } catch (final Exception e) {
                            e.printStackTrace();
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    finishListener.onFinish(1, "获取" + url + "数据失败:" + e.getMessage(), null);
                                }
                            });
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                            if (os != null) {
                                os.close();
                            }
                        }
                    }
                });
    }

    /**
     * The simplest download: it needs no Content-Length and reports no progress, copying the body
     * into toPath in 1 KB reads, with the same finish codes as the other downloads.
     */
    public static void downloadFile(final Context context, final String url, final String toPath,
                                    final FinishListener<Object> finishListener) {
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context))
                .build();
        getInstance().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        new Handler(context.getMainLooper()).post(() -> finishListener.onFinish(Constant.ERROR_NETWORK_CODE, "获取" + url + "数据失败", null));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.code() != 200) {
                            new Handler(context.getMainLooper()).post(() -> finishListener.onFinish(1, "获取" + url + "数据失败，状态码为：" + response.code(), null));
                            response.close();
                            return;
                        }
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            is = response.body().byteStream();
                            // toPath is opened only after a 200, so a failed status leaves it
                            // untouched, while a failure after this point leaves whatever was
                            // already written.
                            os = new FileOutputStream(toPath);
                            int length;
                            byte[] buffer = new byte[1024];
                            while ((length = is.read(buffer)) != -1) {
                                os.write(buffer, 0, length);
                            }
                            // Closed before posting code 0, so the listener always sees the
                            // complete file.
                            os.close();
                            new Handler(context.getMainLooper()).post(() -> finishListener.onFinish(0, "", null));
                        } catch (final Exception e) {
                            e.printStackTrace();
                            new Handler(context.getMainLooper()).post(() ->
                                    finishListener.onFinish(1, "获取" + url + "数据失败:" + e.getMessage(), null));
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                            if (os != null) {
                                os.close();
                            }
                        }
                    }
                });
    }

    /**
     * Sends a GET with params added to the query string and the stored cookie attached, then
     * delivers the whole body as a String with code 0 on the main thread.
     */
    public static void getAsync(final Context context, final String url, Map<String, String> params,
                                final FinishListener<String> listener) {
        // HttpUrl.parse returns null for a URL it cannot read, in which case this throws on the
        // calling thread before any request is made.
        HttpUrl.Builder infoBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            Set<String> keys = params.keySet();
            // Each entry goes through addQueryParameter, which percent-encodes both the name and
            // the value; a null params map adds nothing.
            for (String key : keys) {
                infoBuilder.addQueryParameter(key, params.get(key));
            }
        }
        String newUrl = infoBuilder.build().toString();

        // The cookie is looked up by the original url, before params were added. A null cookie
        // becomes "", so the Cookie header is always sent, even if it is empty.
        String cookie = CookieUtil.get(context, url);
        if (cookie == null) {
            cookie = "";
        }

        Request request = new Request.Builder()
                .url(newUrl)
                .addHeader("Cookie", cookie)
                .header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context))
                .build();
        getInstance().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFinish(Constant.ERROR_NETWORK_CODE, "获取" + url + "数据失败", null);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Non-200 codes report failure code 1 and close the body unread.
                        if (response.code() != 200) {
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(1, "获取" + url + "数据失败，状态码为：" + response.code(), null);
                                }
                            });
                            response.close();
                            return;
                        }
                        try {
                            // string() reads the whole body into memory and closes it, so this
                            // path needs no explicit close.
                            final String tmpStr = response.body().string();
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(0, "", tmpStr);
                                }
                            });
                        } catch (final Exception e) {
                            e.printStackTrace();
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(1, "获取" + url + "数据失败：" + e.getMessage(), null);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Wraps getAsync: a non-zero code is passed straight through with its message, and a 200 body
     * is parsed with JSONTokener. This listener runs on the main thread because getAsync's
     * listener already does.
     */
    public static void getJsonAsync(final Context context, final String url, Map<String, String> params,
                                    final FinishListener<JSONObject> listener) {
        getAsync(context, url, params, new FinishListener<String>() {
            @Override
            public void onFinish(int code, String msg, String reply) {
                if (code != 0) {
                    listener.onFinish(code, msg, null);
                    return;
                }

                try {
                    // nextValue returns whatever top-level value the text holds. A body such as
                    // [1,2] yields a JSONArray, the cast throws, and the catch reports code 1; an
                    // empty or malformed body ends the same way.
                    JSONObject json = (JSONObject) new JSONTokener(reply).nextValue();

                    listener.onFinish(0, "", json);
                } catch (Exception e) {
                    listener.onFinish(1, "解析" + url + "的json数据失败", null);
                }
            }
        });
    }

    /**
     * Fire-and-forget POST with params as a form body. The response is closed unread, any failure
     * is ignored, and context is not used.
     */
    public static void getAsyncDoNothing(final Context context, final String url, Map<String, String> params) {
        RequestBody body = setRequestBody(params);
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", UserAgent.getNetUserAgent(HttpHelper.context))
                .post(body)
                .build();
        getInstance().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Closing the response, the only thing done with the reply, releases its
                        // connection back to the shared client.
                        response.close();
                    }
                });
    }

    /**
     * Builds the form body for getAsyncDoNothing. A null map gives an empty form; otherwise each
     * entry is added with FormBody.Builder.add, which form-encodes it.
     */
    private static RequestBody setRequestBody(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            Set<?> keys = params.keySet();
            for (Object o : keys) {
                String key = o.toString();
                builder.add(key, params.get(key));
            }
        }
        return builder.build();
    }
}
