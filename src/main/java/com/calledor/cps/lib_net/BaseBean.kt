/*
 * Holds a response envelope: a ret status code where only exactly 0 means success, an optional
 * payload of type T, and two differently cased error message fields that errorMsg reads without
 * changing.
 */
package com.calledor.cps.lib_net

import com.calledor.cps.lib_common.otherwise
import com.calledor.cps.lib_common.yes

open class BaseBean<T> {
    var ret = 0
    var data: T? = null
    private var errMsg = ""
    private var errmsg = ""

    fun isSuccess() = this.ret == 0

    // Falls back to errmsg when errMsg is empty
    val errorMsg: String
        get() = errMsg.isEmpty().yes {
            errmsg
        }.otherwise {
            errMsg
        }


    override fun toString(): String {
        return "BaseBean{" +
                "ret=" + ret +
                ", errMsg='" + errMsg + '\'' +
                ", errmsg='" + errmsg + '\'' +
                ", data=" + data +
                '}'
    }

}
