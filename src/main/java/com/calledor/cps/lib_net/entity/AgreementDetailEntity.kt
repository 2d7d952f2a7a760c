/*
 * Bundles one endpoint path with its request and response types: BodyBean.parameter() supplies the
 * request parameters, and ResponseBean is a BaseBean typed to a nullable DataBean holding a
 * version id and a list of AgreementDetail entries.
 */
package com.calledor.cps.lib_net.entity

import com.calledor.cps.lib_net.BaseBean

object AgreementDetailEntity {

        const val URL = "App/getLatestUserProtocol"

        class BodyBean(

        ) {

                /**
                 * Builds a new empty map on each call, so the request sends no parameters.
                 */
                fun parameter() :HashMap<String, Any> = HashMap()
        }


        class ResponseBean :
                BaseBean<ResponseBean.DataBean?>() {

                data class DataBean(
                        val versionId: String?,
                        val protocolList: ArrayList<AgreementDetail>?
                )

                data class AgreementDetail(
                        val protocolName: String?,
                        val protocol: String?,
                        val businessType: Int?,
                        val isUpdate: Int?,
                )

        }
}
