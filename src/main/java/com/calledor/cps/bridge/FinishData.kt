/*
 * Carries a call's outcome: a code, a message and optional typed data. These are copied from a
 * builder whose data defaults to null.
 */
package com.calledor.cps.bridge

class FinishData<T> private constructor(builder: Builder<T>) {
    val code: Int = builder.code
    val message: String = builder.message
    val data: T? = builder.data


    class Builder<T>(
        val code: Int,
        val message: String,
        val data: T? = null,
    ) {
        fun create() = FinishData<T>(this)
    }
}
