/*
 * Turns a runtime permission request into an Observable that emits one PermissionResultHolder and
 * then completes. On subscription, getPermissions classifies each permission into
 * permissionStatusMap. It then fails early on a local refusal record or when nothing is left to
 * ask, completes early when all are granted, or else shows a top dialog and asks the system
 * through RxPermissions, updating the map per answer. When that inner stream ends, by error or
 * completion, getPermissionResult sums the map into the result. The map, the dialog reference and
 * the description are instance state, so overlapping requests on one helper overwrite each other's
 * map.
 */
package com.selvetix.group.corpfoundation.per

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.selvetix.group.corpfoundation.utils.RxUtils
import com.selvetix.htkjtrip.corpfoundation.R
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.observers.DisposableObserver

class PermissionHelper constructor(
    private val activity: FragmentActivity,
    private val showDialog: Boolean = true
) {

    companion object {
        const val RUN_REFUSE_HINT = "没有此权限，请到系统设置开通权限"
    }

    /**
     * Set only by request(desc, permissions) and kept for later calls on the same helper; both
     * dialogs receive it.
     */
    private var defaultDialogDesc: String? = null
    /**
     * When set, RxPermissions is built on this fragment rather than on the activity.
     */
    private var fragment: Fragment? = null

    /**
     * Kept so each system answer can dismiss the explanation dialog.
     */
    private var requestDialog: PermissionTopRequestDialog? = null

    constructor(fragment: Fragment, showDialog: Boolean = true) : this(fragment.requireActivity(), showDialog) {
        this.fragment = fragment
    }

    /**
     * 标识权限状态 1已经允许 2已拒绝未勾选选项 3已拒绝勾选选项 4本地拒绝历史
     */
    private val permissionStatusMap: MutableMap<String, PermissionSyStatus> = mutableMapOf()

    fun request(functionType: PermissionType): Observable<PermissionResultHolder> {
        val permissions = functionType.permissions
        return request(*permissions)
    }

    fun request(desc: String, permissions: Array<String>): Observable<PermissionResultHolder> {
        defaultDialogDesc = desc
        return request(*permissions)
    }

    fun request(vararg permissions: String): Observable<PermissionResultHolder> {
        // The inner stream's error is turned into a result instead of being passed on, so both of
        // its endings produce onNext with the summary followed by onComplete.
        return Observable.create<PermissionResultHolder> { emitter ->
            val obserable = object : DisposableObserver<Any>() {
                override fun onError(e: Throwable) {
                    callbackWithResult(emitter, e)
                    if (e !is PermissionException) {
                    }
                }

                // Per-permission values are ignored; the map updates made in getPermissions carry
                // the outcome.
                override fun onNext(t: Any) {
                }

                override fun onComplete() {
                    callbackWithResult(emitter, null)
                }
            }

            // Disposing the outer subscription disposes the inner observer and stops the request
            // chain.
            emitter.setDisposable(obserable)
            getPermissions(*permissions)
                .subscribe(obserable)
        }

    }

    /**
     * 验证最终权限结果
     */
    private fun callbackWithResult(
        emitter: ObservableEmitter<PermissionResultHolder>,
        e: Throwable?
    ) {
        // A terminal event arriving after disposal is dropped rather than emitted.
        if (RxUtils.isDisposed(emitter)) return
        emitter.onNext(getPermissionResult(e))
        emitter.onComplete()

    }

    /**
     * 汇总结果 1全部允许 2部分允许 3本地拒绝历史 4拒绝
     */
    private fun getPermissionResult(e: Throwable?): PermissionResultHolder {
        // Priority: any local refusal record gives 3, mixed allowed and refused gives 2, all
        // allowed gives 1, anything else gives 4. The map holds this request's permissions only.
        // An empty map gives 4.
        var existAllowed = false
        var existReject = false
        var existForeverReject = false
        var existlocalReject = false
        for (status in permissionStatusMap.entries) {
            when (status.value.result) {
                1 -> {
                    existAllowed = true
                }
                2 -> {
                    existReject = true
                }
                3 -> {
                    existForeverReject = true
                }
                4 -> {
                    existlocalReject = true
                }
            }
        }

        return when {
            existlocalReject -> {
                PermissionResultHolder(
                    3,
                    RUN_REFUSE_HINT,
                    permissionStatusMap
                )
            }

            // E.g. one permission at 1 and another at 3 gives type 2; on a normal completion e is
            // null, so the hint comes from PermissionHintUtil.
            existAllowed && (existReject || existForeverReject) -> {
                PermissionResultHolder(
                    2,
                    getHintByThrowable(e),
                    permissionStatusMap
                )
            }

            existAllowed -> {
                PermissionResultHolder(
                    1,
                    "",
                    permissionStatusMap
                )
            }
            else -> {
                // Reached by a map of only 2s and 3s after a denial, and by an empty map.
                PermissionResultHolder(
                    4,
                    getHintByThrowable(e),
                    permissionStatusMap
                )
            }
        }
    }

    private fun getHintByThrowable(e: Throwable?): String {
        // Early exits pass RUN_REFUSE_HINT or a built hint as the exception message, and the
        // activity check passes its own text, so those texts reach the result.
        return if (e != null && e.message != null)
            e.message!!
        else PermissionHintUtil.getRefusePermissionHint(permissionStatusMap)
    }


    private fun getPermissions(vararg permissions: String): Observable<Any> {
        // Runs before the inner Observable exists, on each outer subscription; the checks below
        // read the map it fills.
        initPermissionStatus(*permissions)
        return Observable.create<Any> { emitter ->
            when {
                // 先判断本地拒绝历史
                PermissionRecordManager.instance.checkHadRefuse(*permissions) -> {
                    // The error ends the chain before flatMap, so no system prompt appears.
                    showRejectDialog(*permissions)
                    errorWithCheck(emitter, RUN_REFUSE_HINT)
                }

                // 历史结果已全部允许，下一步成功回调
                checkAllGranted() -> {
                    // Completing without onNext skips flatMap entirely, so neither dialog nor
                    // system prompt appears.
                    completeWithCheck(emitter)
                }

                // 历史结果已全部拒绝过多次，下一步显示拒绝弹窗
                checkAllRefuseForeverWithoutGranted() -> {
                    // Here each entry is either granted or refused forever and, since all-granted
                    // was caught above, at least one is refused forever, so asking again would
                    // show nothing.
                    val hint = PermissionHintUtil.getRefusePermissionHint(permissionStatusMap)
                    showRejectDialog(*permissions)
                    errorWithCheck(emitter, hint)
                }

                else -> {
                    if (!RxUtils.isDisposed(emitter)) {
                        // This value only triggers flatMap once; its text is not read.
                        emitter.onNext("下一步显示弹窗申请权限")
                        emitter.onComplete()
                    }
                }
            }
        }.flatMap {
            requestDialog =
                PermissionTopRequestDialog.newInstance(
                    defaultDialogDesc,
                    *permissions
                )?.apply {
                    show(this@PermissionHelper.activity.supportFragmentManager)
                }
            // Throwing inside flatMap becomes onError, and the summary then uses the statuses set
            // by initPermissionStatus, since no answer was recorded.
            if (activity.isFinishing || activity.isDestroyed) {
                throw IllegalStateException("权限获取失败")
            }
            if (fragment != null)
                // requestEach emits one Permission per name; each one closes the dialog if still
                // showing and updates that name's status.
                RxPermissions(fragment!!).requestEach(*permissions).map {
                    requestDialog?.let {
                        if (it.getDialog()?.isShowing == true) {
                            requestDialog?.dismissAllowingStateLoss()
                        }
                    }
                    updatePermissionAfterRxPermission(it)
                }
            else
                RxPermissions(activity).requestEach(*permissions).map {
                    requestDialog?.let {
                        if (it.getDialog()?.isShowing == true) {
                            requestDialog?.dismissAllowingStateLoss()
                        }
                    }
                    updatePermissionAfterRxPermission(it)
                }
        }
    }

    private fun initPermissionStatus(vararg permissions: String) {
        val recordManager = PermissionRecordManager.instance
        // Cleared so statuses from an earlier request do not enter this summary.
        permissionStatusMap.clear()
        permissions.forEach {
            val status = PermissionSyStatus(it)
            // Order decides the status: a current grant wins and clears both refusal records, so a
            // permission enabled later in system settings is no longer blocked; a local refusal
            // record then outranks the rationale-based check.
            status.result = when {
                PermissionCheckUtil.checkGranted(activity, it) -> {
                    PermissionCheckUtil.removeLocalPermission(it)
                    PermissionRecordManager.instance.removeRefusePermission(it)
                    1
                }
                recordManager.checkHadRefuse(it) -> {
                    4
                }
                PermissionCheckUtil.checkRefuseForever(activity, it) -> {
                    3
                }
                else -> {
                    2
                }
            }
            permissionStatusMap[it] = status
        }
    }

    /**
     * An empty map yields true, so a request with no permissions completes at once and is
     * summarised as type 4.
     */
    private fun checkAllGranted(): Boolean {
        var isAllGranted = true
        permissionStatusMap.entries.forEach {
            if (!it.value.isGranted())
                isAllGranted = false
        }
        return isAllGranted
    }

    private fun checkAllRefuseForeverWithoutGranted(): Boolean {
        var isAllRefuseForeverWithoutGranted = true
        permissionStatusMap.entries.forEach {
            if (!it.value.isRefuseForever() && !it.value.isGranted())
                isAllRefuseForeverWithoutGranted = false
        }
        return isAllRefuseForeverWithoutGranted
    }

    private fun checkAllRefuseForever(): Boolean {
        var isAllRefuseForeverWithoutGranted = true
        permissionStatusMap.entries.forEach {
            if (!it.value.isRefuseForever())
                isAllRefuseForeverWithoutGranted = false
        }
        return isAllRefuseForeverWithoutGranted
    }


    private fun showRejectDialog(vararg permissions: String) {
        // With showDialog false the early-exit paths still fail, just without a dialog.
        if (showDialog) {
            PermissionRejectDialog.Companion.newInstance(defaultDialogDesc, permissions) {
                if (it) {
                    // Opens this app's details screen in system settings, only when the dialog
                    // callback passes true.
                    val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    val pk = activity.packageName
                    val uri = Uri.fromParts("package", pk, null)
                    intent.data = uri
                    activity.startActivity(intent)
                }
            }.show(activity.supportFragmentManager, "reject")
        }
    }

    /**
     * 更新权限状态Map
     */
    private fun updatePermissionAfterRxPermission(permission: Permission) {
        val per = permission.name
        // Answers for names not in the map are ignored.
        permissionStatusMap[per]?.let { permissionSyStatus ->
            if (permission.granted) {
                // 成功后删除针对该权限的拒绝记录
                PermissionCheckUtil.removeLocalPermission(per)
                // Only the PermissionCheckUtil record is removed here; the PermissionRecordManager
                // record is cleared when a later classification finds the permission granted.
                permissionSyStatus.result = 1
            } else {
                // Both denial branches write a refusal to both stores and differ only in status: 2
                // while the system would still show a rationale, 3 when it would not.
                if (permission.shouldShowRequestPermissionRationale) {
                    PermissionRecordManager.instance.addRefusePermission(per)
                    PermissionCheckUtil.recordLocalPermission(per)
                    permissionSyStatus.result = 2
                } else {
                    PermissionRecordManager.instance.addRefusePermission(per)
                    PermissionCheckUtil.recordLocalPermission(per)
                    permissionSyStatus.result = 3
                }
            }
        }
    }

    private fun completeWithCheck(emitter: ObservableEmitter<Any>) {
        if (RxUtils.isDisposed(emitter)) return
        emitter.onComplete()

    }

    private fun errorWithCheck(emitter: ObservableEmitter<Any>, errorStr: String) {
        if (RxUtils.isDisposed(emitter)) return
        emitter.onError(PermissionException(errorStr))
    }

    /**
     * Uses the same order as initPermissionStatus but leaves the map untouched; a granted result
     * still clears both refusal records.
     */
    fun checkPermissionStatus(permission: String): PermissionSyStatus {
        val status = PermissionSyStatus(permission)
        status.result = when {
            PermissionCheckUtil.checkGranted(activity, permission) -> {
                PermissionCheckUtil.removeLocalPermission(permission)
                PermissionRecordManager.instance.removeRefusePermission(permission)
                1
            }
            PermissionRecordManager.instance.checkHadRefuse(permission) -> {
                4
            }
            PermissionCheckUtil.checkRefuseForever(activity, permission) -> {
                3
            }
            else -> {
                2
            }
        }
        return status
    }

    class YException(e: Throwable) : Exception(e)


    private fun getAppName(): String {
        return activity?.resources?.getString(R.string.app_name) ?: ""
    }
}
