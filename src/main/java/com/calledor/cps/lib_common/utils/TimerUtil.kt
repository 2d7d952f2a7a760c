package com.calledor.cps.lib_common.utils

/**
 * description: 定时器工具类
 */
object TimerUtil {

    /**
     * 当任务延时
     * @param delay 任务延时执行的时间
     * @param action 执行的动作
     */
    fun sleep(delay: Long, action: RxAction) = RxTimer().also {
        // Returns the RxTimer so the caller can pass it to clearTimer later.
        it.timer(delay, action)
    }

    /**
     * 间隔执行
     * @param period 间隔多长时间执行一次任务
     * @param action 执行的动作
     */
    fun interval(period: Long, action: RxAction) = RxTimer().also {
        it.interval(period, action)
    }

    /**
     * 取消定时器
     */
    fun clearTimer(timer: RxTimer) {
        timer.cancel()
    }

    /**
     * 取消间断定时器
     */
    fun clearInterval(timer: RxTimer) {
        // Both timer kinds are cancelled the same way, through RxTimer.cancel().
        clearTimer(timer)
    }
}
