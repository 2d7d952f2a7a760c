/*
 * Requests Android runtime permissions for a list of PermissionData groups one group at a time and
 * reports one combined result to an optional listener. permissionApply puts the groups in a queue,
 * and permissionApplyDispose installs a listener for each group before calling execute, which
 * either succeeds at once or starts a system request and shows a hint dialog. The Activity must
 * pass its result callbacks into permissionsResult, which matches them against the pending
 * requestCode and group, clears that state and fires mOnListener, which records the outcome and
 * polls the next group. When the queue is empty, a completion lambda folds the recorded outcomes
 * into one onSuccess or onFailure call. The pending fields live in the single shared instance, so
 * every caller of single() sees the same request state.
 */
package com.meldara.support.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.meldara.support.permission.common.PermissionData
import com.meldara.support.permission.common.PermissionState
import com.meldara.support.permission.dialog.PermissionAttentionDialog
import com.meldara.support.permission.dialog.PermissionHintDialog
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import pub.devrel.easypermissions.EasyPermissions

/**
 *  权限管理
 */
class PmManager private constructor() {
    private var hintDialog: PermissionHintDialog? = null
    /**
     * Zero means no request is pending. permissionsResult ignores callbacks whose code differs
     * from this value, and overPermission resets it to zero.
     */
    private var requestCode: Int = 0
    /**
     * The group whose request is in flight. A result callback is accepted only when its permission
     * names match this group's names.
     */
    private var permissionData: PermissionData? = null
    /**
     * Holds the delayed hint-dialog task together with runnable so that overPermission can cancel
     * it if the result arrives first.
     */
    private var handler: Handler?=null
    private var runnable: Runnable?=null
    /**
     * Replaced for each group by permissionApplyDispose. The listener the caller passes to
     * permissionApply is not stored here; the completion lambda holds it instead.
     */
    var mOnListener: OnListener? = null

    companion object {
        private const val TAG = "PmManager_Dragon"
        private var mPmManager: PmManager? = null
        private const val DEFAULT_REQUEST_CODE = 10010
        private const val SP_KEY = "pm_sp"

        /**
         * Creates the instance on the first call and returns the same one afterwards.
         */
        fun single(): PmManager {
            mPmManager ?: let {
                mPmManager = PmManager()
            }

            return mPmManager!!
        }
    }


    interface OnListener {
        fun onSuccess()
        fun onFailure(failPermissions: ArrayList<String>)
    }


    /**
     * Returns false at the first group whose permission is not granted. An empty array returns
     * true.
     */
    fun hasPermissions(activity: Activity, permissionDatas: Array<PermissionData>): Boolean {
        for (permissionData in permissionDatas) {
            if (judgmentState(
                    activity,
                    permissionData.permission
                ) != PermissionState.HAS_GRANTED
            ) {
                return false
            }
        }
        return true
    }


    fun permissionApply(
        activity: Activity,
        rationale: String,
        requestCode: Int = DEFAULT_REQUEST_CODE,
        permissionDatas: Array<PermissionData>,
    ) {
        // Same as the full overload, with no listener for the final result.
        permissionApply(activity, rationale, requestCode, permissionDatas, null)
    }

    fun permissionApply(
        activity: Activity,
        rationale: String,
        requestCode: Int = DEFAULT_REQUEST_CODE,
        permissionDatas: Array<PermissionData>,
        onListener: OnListener? = null,
    ) {
        // permissionDatas must not be empty, because ArrayBlockingQueue rejects a capacity of zero
        // with IllegalArgumentException. With capacity equal to the array size, every add fits.
        val queue: BlockingQueue<PermissionData> = ArrayBlockingQueue(permissionDatas.size)
        for (permissionData in permissionDatas) {
            queue.add(permissionData)
        }
        // Holds one outcome per group. If a group appears twice, its entry is overwritten, so the
        // later outcome wins.
        val map = HashMap<PermissionData, Boolean>()
        // Marks the start of the whole sequence. A failure that completes within 300 ms of it
        // opens the settings prompt. For example, a start at t and completion at t+120 satisfies
        // the check in the completion lambda.
        startTime = System.currentTimeMillis()
        permissionApplyDisposeQueue(queue, this, activity, requestCode, rationale, map) {
            val failPermissions = arrayListOf<String>()
            var isAllSuccess = true
            // Each failed group adds all of its system permission names to failPermissions.
            // isAllSuccess stays true only if every recorded value is true.
            for (entry in map) {
                if (!entry.value) {
                    failPermissions.addAll(permissions(entry.key))

                }
                isAllSuccess = isAllSuccess && entry.value

            }

            if (isAllSuccess) {
                Log.d(TAG, "多组权限申请成功")
                onListener?.onSuccess()
            } else {
                Log.d(TAG, "多组权限申请失败")
                onListener?.onFailure(failPermissions)
                if (startTime + 300 > System.currentTimeMillis()) {
                    showJumpSystem(activity)
                }
            }
            // Re-arms the delayed first hint dialog for the next sequence.
            this.isFirst = true
        }
    }

    private fun permissionApplyDispose(
        pmManager: PmManager,
        activity: Activity,
        requestCode: Int,
        rationale: String,
        map: HashMap<PermissionData, Boolean>,
        queue: BlockingQueue<PermissionData>,
        permissionData: PermissionData,
        onComplete: () -> Unit,
    ) {
        // Overwrites the shared listener, so results that permissionsResult delivers for this
        // group record under this permissionData and then move on to the next group.
        pmManager.mOnListener = object : OnListener {
            override fun onSuccess() {
                map[permissionData] = true
                permissionApplyDisposeNext(
                    queue,
                    onComplete,
                    pmManager,
                    activity,
                    requestCode,
                    rationale,
                    map
                )
            }

            override fun onFailure(failPermissions: ArrayList<String>) {
                map[permissionData] = false
                permissionApplyDisposeNext(
                    queue,
                    onComplete,
                    pmManager,
                    activity,
                    requestCode,
                    rationale,
                    map
                )
            }

        }

        // A group that is already granted goes through the same listener's onSuccess. Consecutive
        // granted groups therefore advance synchronously, each one nested inside the previous
        // call.
        pmManager.execute(activity, requestCode, rationale, permissionData) {
            pmManager.mOnListener?.onSuccess()
        }
    }

    private fun permissionApplyDisposeQueue(
        queue: BlockingQueue<PermissionData>,
        pmManager: PmManager,
        activity: Activity,
        requestCode: Int,
        rationale: String,
        map: HashMap<PermissionData, Boolean>,
        onComplete: () -> Unit,
    ) {
        // poll returns null once every group has been handled. That is the only place the sequence
        // calls onComplete.
        val next = queue.poll() ?: let {
            onComplete()
            return
        }
        permissionApplyDispose(
            pmManager,
            activity,
            requestCode,
            rationale,
            map,
            queue,
            next,
            onComplete
        )
    }

    private fun permissionApplyDisposeNext(
        queue: BlockingQueue<PermissionData>,
        onComplete: () -> Unit,
        pmManager: PmManager,
        activity: Activity,
        requestCode: Int,
        rationale: String,
        map: HashMap<PermissionData, Boolean>,
    ) {
        // Same step as permissionApplyDisposeQueue: take the next group, or finish with onComplete
        // when the queue is empty.
        val next = queue.poll() ?: let {
            onComplete()
            return
        }
        permissionApplyDispose(
            pmManager,
            activity,
            requestCode,
            rationale,
            map,
            queue,
            next,
            onComplete
        )
    }

    /**
     * Stays true until the first delayed hint runnable of a sequence actually runs.
     */
    var isFirst = true
    var startTime = System.currentTimeMillis()
    /**
     * For a group that is not granted, starts the request and then shows the hint dialog. The
     * first time, the dialog is posted 300 ms later on the main looper, and overPermission drops
     * it if the result comes back sooner. Later groups show the dialog immediately.
     */
    private fun execute(
        activity: Activity,
        requestCode: Int = DEFAULT_REQUEST_CODE,
        rationale: String,
        permissionData: PermissionData,
        onSuccess: () -> Unit,
    ) {
        val state = judgmentState(activity, permissionData.permission)
        Log.d(TAG, "当前权限是：${permissionData.title}，状态为：${state.hint}")
        when (state) {
            PermissionState.HAS_GRANTED -> {
                onSuccess()
            }
            else -> {
                requestPermissions(activity, requestCode, rationale, permissionData)
                if (isFirst) {
                    handler = Handler(Looper.getMainLooper())
                    runnable = Runnable {
                        isFirst = false
                        showHintDialog(activity, permissionData)
                    }
                   handler?.postDelayed(runnable!!, 300)
                } else {
                    showHintDialog(activity, permissionData)
                }
            }
        }
    }


    /**
     * shouldShowRequestPermissionRationale returns false both before the first request and after
     * the user has chosen not to be asked again, so ASKING covers both cases.
     */
    private fun judgmentState(activity: Activity, permission: String): PermissionState {
        // 已经授予过权限
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return PermissionState.HAS_GRANTED
        }

        // 用户有更多请求
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return PermissionState.MORE_REQUEST
        } else {
            return PermissionState.ASKING
        }
    }

    private fun requestPermissions(
        activity: Activity,
        requestCode: Int = DEFAULT_REQUEST_CODE,
        rationale: String,
        permissionData: PermissionData,
    ) {
        val permissions = permissions(permissionData)
        Log.d("Dragon_permission","申请权限：${permissionData.title}")
        // A non-zero value here means an earlier request was never cleared by overPermission. It
        // is only logged and then overwritten.
        this.requestCode.takeUnless { it==0 }?.let {
            Log.d("Dragon_permission","重复申请权限，requestCode：${it}")
        }
        // The group and requestCode are stored before the request starts so the later callback can
        // be matched against them.
        this.permissionData = permissionData
        this.requestCode = requestCode
        // All-files access cannot be requested through the permission dialog. It goes through the
        // settings screen instead, and its result arrives through onActivityResult, which must
        // call permissionsResult(requestCode).
        if (containsElement(Manifest.permission.MANAGE_EXTERNAL_STORAGE, *permissions)) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.data = Uri.fromParts("package", activity.packageName, null)
            activity.startActivityForResult(intent, requestCode)
        } else {
            ActivityCompat.requestPermissions(
                activity,
                permissions,
                requestCode,
            );
        }

    }

    /**
     * TextUtils.equals treats two nulls as equal and never throws on a null element.
     */
    private fun containsElement(target: String, vararg array: String): Boolean {
        for (element in array) {
            if (TextUtils.equals(element, target)) {
                return true
            }
        }
        return false
    }

    private fun showHintDialog(activity: Activity, permissionData: PermissionData) {
        Log.d(TAG, "展示弹窗：${permissionData.title}")
        // Replaces the field, so overPermission only dismisses the dialog created most recently.
        hintDialog = PermissionHintDialog(activity, permissionData.title, permissionData.content)
        hintDialog?.show()
    }

    // 权限分组对应的系统权限
    fun permissions(permissionData: PermissionData): Array<String> {
        // The when is used as an expression and has no else branch, so every PermissionData value
        // needs its own branch here.
        return when (permissionData) {
            PermissionData.CAMERA -> arrayOf(Manifest.permission.CAMERA)
            PermissionData.AUDIO -> arrayOf(Manifest.permission.RECORD_AUDIO)
            PermissionData.LOCATION -> arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            PermissionData.EXTERNAL -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            } else {
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }

    /**
     * Handles the return from the all-files settings screen. On API levels below S it clears the
     * pending state but calls no listener.
     */
    fun permissionsResult(requestCode: Int) {
        if(this.requestCode != requestCode) {
            return
        }
        // Clearing must happen before the listener runs, because the listener starts the next
        // group, which sets new values for requestCode and permissionData.
        overPermission()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(Environment.isExternalStorageManager()) {
                Log.d(TAG, "获取权限成功")
                mOnListener?.onSuccess()
            }else{
                Log.d(TAG, "获取权限失败")
                mOnListener?.onFailure(arrayListOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE))
            }
        }


    }

    fun permissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.d("Dragon_permission","权限回调：requestCode = ${requestCode}")
        val failPermissions = arrayListOf<String>()
        if(this.requestCode != requestCode) {
            return
        }
        // Callbacks with an unknown code, no pending group, or a different set of permission names
        // leave the pending state untouched.
        permissionData
            ?: return
        if (!areUnorderedListsEqual(permissions(permissionData!!),permissions)) {
            return
        }
        Log.d(TAG, "permissions = $permissions ，grantResults = ${grantResults}")
        overPermission()
        // 统一回调到EasyPermission结果
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this@PmManager
        )
        if (permissionsResultCheckPermission(grantResults, failPermissions, permissions)) {
            Log.d(TAG, "获取权限成功")
            mOnListener?.onSuccess()
        } else {
            Log.d(TAG, "获取权限失败")
            mOnListener?.onFailure(failPermissions)
        }
    }

    /**
     * Walks grantResults by index in parallel with permissions. For example, [COARSE, FINE] with
     * [GRANTED, DENIED] adds FINE to failPermissions and returns false. Any denied entry makes the
     * result false.
     */
    private fun permissionsResultCheckPermission(
        grantResults: IntArray,
        failPermissions: ArrayList<String>,
        permissions: Array<String>,
    ): Boolean {
        var isSuccess = true
        var index = 0
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                failPermissions.add(permissions[index])
            }
            isSuccess = isSuccess && (grantResult == PackageManager.PERMISSION_GRANTED)

            ++index
        }
        return isSuccess
    }

    /**
     * Resets the matching state so that stale callbacks are ignored. It also closes the hint
     * dialog and cancels a pending delayed dialog, so no dialog appears after the result.
     */
    private fun overPermission() {
        requestCode=0
        permissionData=null
        hintDialog?.hide()
        hintDialog?.dismiss()
        hintDialog=null
        runnable?.let {
           handler?.removeCallbacks(it)
        }
        handler=null
        runnable=null
    }


    // 展示去系统设置，手动授予弹窗
    fun showJumpSystem(activity: Activity) {

        // The dialog's confirm action opens this app's details page in system settings.
        PermissionAttentionDialog(
            activity,
            "授权提醒",
            "获取权限失败，请手动授予权限",

            ) { jumpSystem(activity) }.show()
    }

    private fun jumpSystem(activity: Activity) {
        // The package Uri points ACTION_APPLICATION_DETAILS_SETTINGS at this app rather than at
        // the settings list.
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", activity.packageName, null)
        })
    }

    /**
     * Reads a flag stored under the permission name in the private pm_sp preferences. It is false
     * when the flag was never written.
     */
    private fun checkSP(activity: Activity, permission: String): Boolean {
        val sp = activity.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE)
        return sp.getBoolean(permission, false)
    }

    private fun areUnorderedListsEqual(list1: Array<String>, list2: Array<String>): Boolean {
        return areUnorderedListsEqual(list1.toList(), list2.toList())
    }

    private fun areUnorderedListsEqual(list1: List<String>, list2: List<String>): Boolean {
        // Lists of different length are unequal. Equal-length lists are compared as sets, so [A,
        // A] against [A, B] is unequal because {A} differs from {A, B}.
        if (list1.size != list2.size) return false

        val set1 = HashSet(list1)
        val set2 = HashSet(list2)

        return ArrayList(set1) == ArrayList(set2)
    }

}
