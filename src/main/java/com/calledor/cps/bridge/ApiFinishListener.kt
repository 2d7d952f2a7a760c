/*
 * Callback that receives a finished call's result and, optionally, an error builder.
 */
package com.calledor.cps.bridge

interface ApiFinishListener<T> {
    fun onFinish(finishData: FinishData<T>, errorData: ErrorData.Builder? = null)
}
