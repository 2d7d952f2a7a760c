/*
 * Buffers app log messages in memory, writes them as JSON snapshot files under a logs folder, and
 * uploads them to a logging endpoint, deleting the files once the server accepts them. init stores
 * the context and calls start, which allows recording and queues an upload of snapshots left from
 * earlier runs. Each i/w/e call builds an item, adds it to the buffer on a single-thread executor,
 * and arms a 10-second timer. When the timer fires, reportAll saves the buffer as a new snapshot
 * and then uploads every key in the shared-preferences index. Before init, nothing is recorded.
 */
package com.calledor.cps.tracking.logger

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.calledor.cps.lib_common.HttpCommon
import com.calledor.cps.lib_common.utils.FileUtils
import com.calledor.cps.lib_common.utils.GsonUtils
import com.calledor.cps.lib_common.utils.LogUtil
import com.calledor.cps.lib_common.utils.RxTimer
import com.calledor.cps.lib_common.utils.SharePreferencesHelper
import com.calledor.cps.lib_common.utils.StringUtils
import com.calledor.cps.lib_common.utils.TimerUtil
import com.calledor.cps.lib_common.utils.UserAgent
import com.calledor.cps.lib_net.api.LoggerService
import com.calledor.cps.lib_net.core.HttpHelper
import com.calledor.cps.lib_net.core.RxSubscriber
import com.calledor.cps.lib_net.entity.LoggerEntity
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.Executors

/**
 * All state sits in the companion, so the whole process shares one buffer, one snapshot index, one
 * executor and one timer.
 */
class Logger {
    companion object {
        private const val TAG = "AppState"

        private const val LOGGER_STORAGE_KEY_PREFIX = "log_"
        private const val LOGGER_STORAGE_FOLDER = "/logs"
        private const val LOGGER_STORAGE_IDX_KEY = "app_state_log_storage_idx"

        /**
         * While this is false, both print overloads write nothing.
         */
        private val isDebug = false

        /**
         * 暂存的日志
         */
        internal var sLogList: MutableList<LoggerEntity.LogItem> =
            Collections.synchronizedList(arrayListOf())

        /**
         * 日志线程池
         */
        private val sLoggerPools = Executors.newFixedThreadPool(1)

        /**
         * 日志上报的计时器
         */
        private var loggerTimer: RxTimer? = null

        /**
         * 是否正在记录日志
         */
        private var isCatching = false

        /**
         * Set only by init. While it is null, the logging, saving, reading and reporting methods
         * return early or do nothing.
         */
        private var mContext: Context? = null

        @JvmStatic
        fun init(context: Context) {
            // An exception from start is printed and swallowed, so init never throws to its
            // caller.
            try {
                mContext = context
                start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * If init has not run, mContext is null and the message is silently dropped.
         */
        fun i(msg: String) {
            mContext?.let { enqueue(createLogItem(it, LoggerEntity.LOGGER_TYPE_INFO, msg)) }
        }

        fun w(msg: String) {
            mContext?.let { enqueue(createLogItem(it, LoggerEntity.LOGGER_TYPE_WARN, msg)) }
        }

        fun e(msg: String) {
            mContext?.let { enqueue(createLogItem(it, LoggerEntity.LOGGER_TYPE_ERROR, msg)) }
        }

        /**
         * The source location comes from the stack of the thread that called i, w or e, because
         * createLogItem runs on that thread before the item is queued.
         */
        private fun createLogItem(context: Context, logLevel: Int, msg: String): LoggerEntity.LogItem {
            return LoggerEntity.LogItem(logLevel,
                UserAgent.getAppClientUserAgent(context),
                UserAgent.getUUID(context),
                getFunctionName() ?: "none",
                "【APP运行日志】：$msg", "")
        }

        /**
         * 添加日志
         */
        private fun enqueue(logItem: LoggerEntity.LogItem) {
            // Items are discarded until start has set isCatching.
            if (!isCatching) return
            // The buffer add runs on the single pool thread, as does reportAll's
            // snapshot-and-clear. Adds therefore cannot land between save's copy and its clear.
            // The startTimer call below still runs on the caller's thread.
            sLoggerPools.submit {
                print(logItem)
                sLogList.add(logItem)
            }

            // 如果当前没有上报计时器，开启计时器
            startTimer()
        }

        /**
         * 开始记录日志
         */
        private fun start() {
            // The flag must be set before the i call at the end of this method, or the start
            // message would be dropped. The history upload is submitted first, so it runs before
            // that message's enqueue task.
            isCatching = true
            sLoggerPools.submit { reportHistory() }
            i("开始收集日志")
        }

        /**
         * 缓存日志
         */
        private fun save(callback: (ret: Boolean, key: String) -> Unit) {
            // If storing fails, the snapshot is put back at the head of the buffer in its original
            // order. This covers an empty buffer too, and the callback then gets (false, "").
            mContext?.let { context ->
                // 获取当前日志快照
                val logList = Collections.synchronizedList(arrayListOf<LoggerEntity.LogItem>())
                logList.addAll(sLogList)
                sLogList.clear()

                // The index is read, appended to and written back whole. The new key is recorded
                // only after its file was written.
                val idxs = getIdxs(context)
                val logSnapshotKey = StringUtils.randomString()

                storage(logSnapshotKey, logList) { ret ->
                    LogUtil.d("【日志上报】", "ret = $ret")
                    if (ret) {
                        idxs.add(logSnapshotKey)
                        setIdxs(context, idxs)
                        callback(true, logSnapshotKey)
                    } else {
                        sLogList.addAll(0, logList)
                        callback(false, "")
                    }
                }
            }
        }

        /**
         * Returns an empty list when nothing is stored, the value is empty, or the JSON fails to
         * parse.
         */
        fun getIdxs(context: Context): java.util.ArrayList<String> {
            val str = SharePreferencesHelper.getInstance(context).getString(LOGGER_STORAGE_IDX_KEY)
            return if (str == null || str.isEmpty()) {
                arrayListOf()
            } else {
                try {
                    buildGson().fromJson(str, object : TypeToken<ArrayList<String>>(){}.type)
                } catch (e: Exception) {
                    arrayListOf()
                }
            }
        }

        /**
         * The whole index is stored as one JSON array of keys.
         */
        fun setIdxs(context: Context, idxs: java.util.ArrayList<String>) {
            SharePreferencesHelper.getInstance(context).syncPutString(LOGGER_STORAGE_IDX_KEY, buildGson().toJson(idxs))
            print("save idxMap " + buildGson().toJson(idxs))
        }

        /**
         * Uploads snapshots still listed in the index, such as ones whose earlier upload failed.
         */
        private fun reportHistory() {
            if (mContext == null) {
                return
            }
            mContext?.let {
                val idxs = getIdxs(it)
                reportWithKeyList(idxs)
            }
        }

        /**
         * 上报日志
         */
        private fun reportAll() {
            if (mContext == null) return

            // The save result is ignored: even when nothing new was saved, every indexed key is
            // uploaded again.
            save { _, _ ->
                mContext?.let {
                    val list = getIdxs(it)
                    reportWithKeyList(list)
                }
            }
        }

        fun reportWithKeyList(keyList: MutableList<String>) {
            if (mContext == null) {
                return
            }
            mContext?.let { context ->
                val list = arrayListOf<LoggerEntity.LogItem>()
                // A key whose file is missing, unreadable or corrupt adds nothing. If no file yields
                // items, no request is sent and the index is left as it was.
                keyList.map { read(it)?.let { items -> list.addAll(items) } }
                if (list.isNotEmpty()) {
                    // This runs only on a successful upload. The index is re-read here, so a key
                    // added between sending and success stays; only the keys just sent are removed
                    // and their files deleted. On failure both keys and files remain for the next
                    // attempt.
                    report(list) {
                        val idxs = getIdxs(context)
                        idxs.removeAll(keyList)
                        keyList.forEach {
                            deleteFile(it)
                        }
                        setIdxs(context, idxs)
                    }
                }
            }
        }

        /**
         * 本地保存数据
         */
        private fun storage(key: String, logList: List<LoggerEntity.LogItem>, callback: (Boolean) -> Unit) {
            // No context or an empty list reports false without touching storage.
            if (mContext == null || logList.isEmpty()) {
                callback(false)
                return
            }
            mContext?.let {
                val str = buildGson().toJson(logList)
                print("save file ${LOGGER_STORAGE_KEY_PREFIX}$key logs[${logList.size}]")
                // The snapshot goes to the file log_<key> in the logs folder. The callback
                // receives FileUtils.save's Boolean result.
                callback(FileUtils.save(it, LOGGER_STORAGE_FOLDER, "${LOGGER_STORAGE_KEY_PREFIX}$key", str))
            }
        }

        /**
         * The inner return exits read itself. The result is null if there is no context, the file
         * cannot be read, or its JSON does not parse.
         */
        private fun read(key: String): List<LoggerEntity.LogItem>? {
            return mContext?.let {
                val str = FileUtils.read(it, LOGGER_STORAGE_FOLDER + File.separator + "${LOGGER_STORAGE_KEY_PREFIX}$key")
                return if (str != null) {
                    try {
                        buildGson().fromJson<List<LoggerEntity.LogItem>>(str, object : TypeToken<List<LoggerEntity.LogItem>>() {}.getType())
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
            }
        }

        fun deleteFile(key: String) {
            mContext?.let {
                FileUtils.del(it, LOGGER_STORAGE_FOLDER + File.separator + "${LOGGER_STORAGE_KEY_PREFIX}$key")
            }
        }

        /**
         * 终端日志上报
         */
        private fun report(logList: List<LoggerEntity.LogItem>, success: () -> Unit) {
            LogUtil.d("【日志上报】", "基本数据：${GsonUtils.toJson(logList)}")
            // If create returns null, no request is made and success is never called.
            HttpHelper.create(LoggerService::class.java,
                    HttpCommon.getBaseUrl(HttpHelper.context))
                ?.logReport(logList.toMutableList())
                ?.subscribe(object : RxSubscriber<LoggerEntity.ResponseBean>(HttpHelper.context) {
                    override fun onSuccess(t: LoggerEntity.ResponseBean) {
                        // Only errCode 0 counts as success. Any other response, or onFailure, is
                        // just logged, which leaves the snapshot files in place.
                        if (t != null && t.errCode == 0) {
                            LogUtil.d("【日志上报】", "接口成功 logs[${logList.size}]  \n $t")
                            success()
                        } else {
                            LogUtil.d("【日志上报】", "接口失败 logs[${logList.size}]  \n $t")
                        }
                    }

                    override fun onFailure(msg: String?, code: Int) {
                        LogUtil.d("【日志上报】", "接口失败 logs[${logList.size}] ")
                        print("report logs[${logList.size}] onFailure:$code $msg")
                    }
                })
        }

        private fun print(logItem: LoggerEntity.LogItem) {
            // Delegates to print(String), so it too is silenced by isDebug.
            if (isDebug) print(logItem.content + " "+ logItem.url)
        }

        private fun print(msg: String) {
            if (isDebug) {
                Log.d(TAG, msg)
            }
        }

        private fun startTimer() {
            // Only one timer is pending at a time. For example, messages at 0 s, 3 s and 8 s cause
            // one upload at 10 s, while a message at 12 s arms a new timer that fires at 22 s.
            if (loggerTimer == null) {
                loggerTimer = TimerUtil.sleep(10 * 1000L) {
                    print("loggerTimer TimerUtil.sleep(10000) invoke")
                    // 调用上报
                    sLoggerPools.submit { reportAll() }
                    // Clearing the field after firing lets the next enqueue arm a fresh timer.
                    loggerTimer = null
                }
            }
        }

        private fun clearTimer() {
            // Cancels any pending timer and clears the field, so the next enqueue starts a new
            // 10-second wait.
            loggerTimer?.let {
                print("loggerTimer TimerUtil.sleep clear")
                TimerUtil.clearTimer(it)
                loggerTimer = null
            }
        }

        /**
         * 获取日志来源堆栈
         */
        private fun getFunctionName(): String? {
            // Walks the frames from the top of the stack and skips native frames, Thread frames
            // and frames of Logger or its Companion. The first remaining frame, normally the
            // caller of i/w/e, is formatted. Frames of other nested or anonymous classes inside
            // Logger have different class names and are not skipped.
            val sts = Thread.currentThread().stackTrace
            for (st in sts) {
                if (st.isNativeMethod) continue
                if (st.className == Thread::class.java.name) continue
                if (st.className == Logger::class.java.name) continue
                if (st.className == Logger::class.java.name + '$' + "Companion") continue
                return "Thread:" + Thread.currentThread().name + ", at " + st.className + "." + st.methodName + "(" + st.fileName + ":" + st.lineNumber + ")"
            }
            return null
        }

        /**
         * A new Gson is built on each call, with MapTypeAdapter registered for Map<String, *>.
         */
        private fun buildGson(): Gson {
            return GsonBuilder()
                .registerTypeAdapter(object : TypeToken<Map<String, *>>() {
                }.type, MapTypeAdapter())
                .create()
        }
    }
}
