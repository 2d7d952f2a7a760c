// Stand-in for the Megvii FaceID MegLive SDK (liveness service): pre-detection succeeds and detection is reported as not passed unless a test sets the outcome with MegLiveManager.setNextResult.
package com.megvii.meglive_sdk.listener;

public interface DetectCallback {
    void onDetectFinish(String bizToken, int errorCode, String message, String rawResult);
}
