package com.calledor.cps.lib_common.utils

/**
 * Callback with no arguments or result; the caller decides when action() runs.
 */
interface RxAction {
    fun action()
}
