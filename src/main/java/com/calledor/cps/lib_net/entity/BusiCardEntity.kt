/*
 * Pairs an endpoint path with a BodyBean whose parameter() yields an empty map and a ResponseBean,
 * a BaseBean typed to a nullable DataBean wrapping one Agent.
 */
package com.calledor.cps.lib_net.entity

import com.calledor.cps.lib_net.BaseBean

object BusiCardEntity {

        const val URL = "agent/getBusiCard"

        class BodyBean(
        ) {

                fun parameter() :HashMap<String, Any> = HashMap()
        }


        class ResponseBean :
                BaseBean<ResponseBean.DataBean?>() {

                data class DataBean(
                        val agent: Agent?
                )

                /**
                 * Every field is nullable, so callers must handle a missing value.
                 */
                data class Agent(
                        val headurl: String?,
                        val jobTitle: String?,
                        val mobile: String?,
                        val showname: String?,
                )

        }
}
