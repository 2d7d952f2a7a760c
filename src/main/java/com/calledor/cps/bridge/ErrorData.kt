/*
 * Builds an error record from a mutable builder that holds a code and a message. It can also take
 * an ApiContext's datas serialized to JSON with Gson, and extra text. create() copies all four
 * fields into the record.
 */
package com.calledor.cps.bridge

import com.google.gson.Gson

class ErrorData private constructor(builder: Builder) {
    private val error_code: Int = builder.error_code
    private val error_msg: String = builder.error_msg
    private val parameter: String = builder.parameter
    private val exception_msg: String = builder.exception_msg

    class Builder(
        code: Int,
        msg: String,

        ) {
        var error_code: Int = code
        var error_msg: String = msg
        var parameter: String = ""
        var exception_msg: String = ""
        fun setParameter(context: ApiContext): Builder {
            parameter = Gson().toJson(context.datas)
            return this
        }

        /**
         * Despite its name, this sets exception_msg and leaves error_msg unchanged.
         */
        fun setMsg(msg: String): Builder {
            exception_msg = msg
            return this
        }

        fun create() = ErrorData(this)
    }
}
