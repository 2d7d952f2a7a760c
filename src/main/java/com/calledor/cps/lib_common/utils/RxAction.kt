package com.calledor.cps.lib_common.utils

/**
 * Callback with no arguments and no result; Kotlin lambdas convert to it.
 */
fun interface RxAction {
    fun action()
}
