// Stand-in for the Megvii FaceID MegLive SDK (liveness service): pre-detection succeeds and detection is reported as not passed unless a test sets the outcome with MegLiveManager.setNextResult.
package com.megvii.meglive_sdk.manager;

import android.content.Context;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

public final class MegLiveManager {
    /** Success code of both steps. */
    public static final int SUCCESS = 1000;
    /** Default detection failure code chosen by this stand-in. */
    public static final int DEFAULT_FAILURE = 6000;

    private static final MegLiveManager INSTANCE = new MegLiveManager();
    private static Object[] nextResult;

    private String bizToken;
    private int verticalDetectionType;

    private MegLiveManager() {}

    public static MegLiveManager getInstance() {
        return INSTANCE;
    }

    /**
     * Test-only, and the only way to change the outcome: the next startDetect call (once) answers
     * with this code, message and raw result (1000 means passed) instead of the default failure.
     */
    public static synchronized void setNextResult(int errorCode, String message, String rawResult) {
        nextResult = new Object[]{errorCode, message, rawResult};
    }

    /** Accepts the token and answers onPreStart then onPreFinish with 1000. */
    public void preDetect(Context context, String bizToken, String language, String host, PreCallback callback) {
        synchronized (this) {
            this.bizToken = bizToken;
        }
        callback.onPreStart();
        callback.onPreFinish(bizToken, SUCCESS, "SUCCESS");
    }

    public synchronized void setVerticalDetectionType(int type) {
        verticalDetectionType = type;
    }

    public void startDetect(DetectCallback callback) {
        Object[] r;
        synchronized (MegLiveManager.class) {
            r = nextResult;
            nextResult = null;
        }
        if (r == null) r = new Object[]{DEFAULT_FAILURE, "LIVENESS_FAILURE (stand-in: no face check was performed)", ""};
        String token;
        synchronized (this) {
            token = bizToken;
        }
        callback.onDetectFinish(token, (Integer) r[0], (String) r[1], (String) r[2]);
    }
}
