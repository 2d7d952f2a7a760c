/*
 * Completion callback that carries a status code, an error message and a typed result.
 */
package com.calledor.cps.util;

public interface FinishListener<T> {
    void onFinish(int statusCode, String errorMessage, T result);
}
