/*
 * Wraps RxJava timers so that a caller's RxAction runs on the Android main thread, either once
 * after a delay or repeatedly at a fixed period. The countdown runs on a thread from
 * Schedulers.newThread, and results are delivered through observeOn to the main thread. Both start
 * methods store their subscription handle in the same field, so cancel stops only the most
 * recently started timer. An error in the stream calls cancel, and the action is not run for it.
 */
package com.calledor.cps.lib_common.utils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * description: 使用rx实现定时器
 */
class RxTimer {

    /**
     * Holds the handle of the latest subscription; each start call replaces it.
     */
    private var mDisposable: Disposable? = null

    /**
     * 开始计时（延时执行）
     * @param time 时间 单位ms
     * @param rxAction 倒计时结束后执行的方法
     */
    fun timer(time: Long, rxAction: RxAction) {

        // Observable.timer emits a single value after time ms and then completes, so the action
        // runs exactly once.
        Observable.timer(time, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.rxjava3.core.Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    // This overwrites any earlier handle, so a subscription that is still running
                    // from a previous call can no longer be cancelled through this object.
                    mDisposable = d
                }

                override fun onNext(aLong: Long) {
                    rxAction.action()
                }

                override fun onError(e: Throwable) {
                    cancel()
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * 开始计时（间隔执行）
     * @param time 时间 单位ms
     * @param rxAction 每次间隔到达时执行的方法
     */
    fun interval(time: Long, rxAction: RxAction) {
        // The initial delay is 0, so the first action comes right after subscribing; with time
        // 1000 the action runs at about 0, 1000 and 2000 ms, until cancel is called.
        Observable.interval(0, time, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.rxjava3.core.Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    mDisposable = d
                }

                override fun onNext(aLong: Long) {
                    rxAction.action()
                }

                override fun onError(e: Throwable) {
                    cancel()
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * 取消计时
     */
    fun cancel() {
        mDisposable?.apply {
            // The reference is cleared only when the handle was still active; an already disposed
            // handle stays in the field.
            if (!this.isDisposed) {
                this.dispose()
                mDisposable = null
            }
        }
    }
}
