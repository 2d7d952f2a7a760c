/*
 * Shared result codes, zero for success and a distinct number per failure kind, plus one string
 * constant.
 */
package com.calledor.cps.bridge

object ApiCommon {
    const val API_SUCCESS = 0
    const val ERROR_EXCEPTION = 30001
    const val ERROR_PARAMETER = 40001
    const val ERROR_CHECK = 50001
    const val ERROR_RUN = 60001
    const val ERROR_PERMISSION = 80001

    const val ERROR_DATA = "errorData"

}
