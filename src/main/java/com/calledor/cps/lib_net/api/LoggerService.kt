/*
 * Retrofit POST that sends a batch of log items as the request body and emits the server's
 * response bean.
 */
package com.calledor.cps.lib_net.api

import com.calledor.cps.lib_net.entity.LoggerEntity
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface LoggerService {
    @POST("/go/SupportTools/logreport")
    fun logReport(@Body data: MutableList<LoggerEntity.LogItem>): Observable<LoggerEntity.ResponseBean>?
}
