/*
 * Callback for download progress: bytes so far, expected total, result.
 */
package com.calledor.cps.util;

public interface ProgressListener<T> {
    public void onProgress(int tmpCount, int totalCount, T result);
}
