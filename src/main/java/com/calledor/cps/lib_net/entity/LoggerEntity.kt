/*
 * Defines a log-report endpoint path, three numeric log levels, the LogItem record to upload and a
 * ResponseBean holding an error code and message.
 */
package com.calledor.cps.lib_net.entity

object LoggerEntity {

    const val URL = "/go/SupportTools/logreport"

    //log type
    const val LOGGER_TYPE_INFO = 1
    const val LOGGER_TYPE_WARN = 2
    const val LOGGER_TYPE_ERROR = 3

    /**
     * 上传的PUSHBODY
     */
    data class LogItem(
        val logLevel: Int,
        val userAgent: String,
        val traceId: String,
        val url: String,
        val content: String,
        val ext: String = "",
        val timestamp: Long = System.currentTimeMillis()
    ) {
        /**
         * Maps the numeric level to its name, for example 2 gives "warn"; any value other than 1,
         * 2 or 3 gives an empty string.
         */
        fun getLevel() = when(logLevel){
            LOGGER_TYPE_INFO -> "info"
            LOGGER_TYPE_WARN -> "warn"
            LOGGER_TYPE_ERROR -> "error"
            else -> ""
        }
    }

    /**
     * errCode is -1 unless a value is passed, but errMsg must always be supplied.
     */
    class ResponseBean (
            var errCode: Int = -1,

            var errMsg: String
    ){
        override fun toString(): String {
            return "BaseBean{" +
                    "errCode=" + errCode +
                    ", errMsg='" + errMsg + '\'' +
                    '}'
        }
    }
}
