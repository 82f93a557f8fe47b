/*
 * Checks and requests Android runtime permissions by group for web-page callers, and reports each
 * result through H5PermissionCallback. requestPermissions turns a PermissionTypeEnum into manifest
 * permission names and answers at once when all are already granted. Otherwise it hands the
 * request to a shared PermissionFragment or, for notifications, to the system settings screen. The
 * settings-screen paths store the callback and type in this singleton. The PermissionSettingEvent
 * subscriber later re-checks the grant, reports it and clears that state, so only the most recent
 * pending request is ever answered.
 */
package com.selvetix.group.plugin

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.selvetix.group.corpfoundation.base.CorpContextHolder
import com.selvetix.group.corpfoundation.newpermission.PermissionFragment
import com.selvetix.group.ui.activity.BaseCorpActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class H5PermissionManager private constructor(){
    companion object{
        @JvmStatic
        fun getInstance() = H5PermissionManagerHolder.instance
    }

    object H5PermissionManagerHolder{
        val instance = H5PermissionManager()
    }

    //方法调用之后，是否需要再次回调
    private var callBack: H5PermissionCallback? = null
    //储存的权限类型
    private var permissionType:PermissionTypeEnum? = null

    /**
     * Registration happens once, when the holder first builds the instance, so the singleton stays
     * subscribed to the default bus from then on.
     */
    init {
        EventBus.getDefault().register(this)
    }

    /**
     * PERMISSION_NOTIFICATION falls to the else branch and yields an empty list, which
     * checkPermission(List) treats as fully granted.
     */
    private fun getPermissionList(permissionType: PermissionTypeEnum):MutableList<String>{
        val permissions = arrayListOf<String>()
        when(permissionType){
            PermissionTypeEnum.PERMISSION_LOCATION ->{
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            PermissionTypeEnum.PERMISSION_CALENDAR ->{
                permissions.addAll(arrayListOf(
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR))
            }
            PermissionTypeEnum.PERMISSION_CAMERA ->{
                permissions.add(Manifest.permission.CAMERA)
            }
            PermissionTypeEnum.PERMISSION_CONTACTS ->{
                permissions.addAll(arrayListOf(
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.GET_ACCOUNTS))
            }
            PermissionTypeEnum.PERMISSION_PHONE ->{
                permissions.addAll(arrayListOf(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.WRITE_CALL_LOG,
                    Manifest.permission.ADD_VOICEMAIL,
                    Manifest.permission.USE_SIP))
            }
            PermissionTypeEnum.PERMISSION_SENSORS ->{
                permissions.add(Manifest.permission.BODY_SENSORS)
            }
            PermissionTypeEnum.PERMISSION_SMS ->{
                permissions.addAll(arrayListOf(
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_WAP_PUSH,
                    Manifest.permission.RECEIVE_MMS))
            }
            PermissionTypeEnum.PERMISSION_RECORD_AUDIO ->{
                permissions.add(Manifest.permission.RECORD_AUDIO)
            }
            PermissionTypeEnum.PERMISSION_STORAGE ->{
                permissions.addAll(arrayListOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
            else ->{

            }
        }
        return permissions
    }

    /**
     * 检查某一种权限[permissionType]是否均已被授予
     */
    fun checkPermission(permissionType: PermissionTypeEnum): Boolean {
        // Notifications are not a runtime permission here, so they are checked through
        // NotificationManagerCompat instead of a manifest list.
        return if (permissionType == PermissionTypeEnum.PERMISSION_NOTIFICATION){
            isNotificationEnabled()
        }else{
            checkPermission(getPermissionList(permissionType))
        }
    }

    fun isNotificationEnabled():Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(CorpContextHolder.getApplication())
        return notificationManagerCompat.areNotificationsEnabled()
    }

    /**
     * Runs on the posting thread (EventBus default). It re-checks the stored type rather than
     * reading any activity result, so the reported flag reflects the current grant. State is
     * cleared even when no callback was stored, so an event with nothing pending does nothing.
     */
    @Subscribe
    fun  permissionSetting(event:PermissionSettingEvent){
        callBack?.let {
            permissionType?.let { type ->
                it.onPermissionsGranted(checkPermission(type),type)
            }
        }
        callBack = null
        permissionType = null
    }

    /**
     * 向系统请求权限并回调
     */
    fun requestPermissions(context: Context, permissionType: PermissionTypeEnum,permissionCallBack: H5PermissionCallback? = null){
        val permissionList = getPermissionList(permissionType)
        // Example: for CONTACTS with READ_CONTACTS granted but WRITE_CONTACTS denied, the check
        // fails at the second entry, so the request goes to the fragment with rationale flag 4.
        if (checkPermission(permissionType)){
            //所有的权限均被授予,使user知道相关权限已被授予
            permissionCallBack?.onPermissionsGranted(true,permissionType)
            return
        }
        // A fragment-based request needs a FragmentActivity; any other Context gets an immediate
        // false.
        if (context is FragmentActivity){
            if (permissionType == PermissionTypeEnum.PERMISSION_NOTIFICATION){
                startNotificationSetting(context,permissionType,permissionCallBack)
            }else{
                val rationaleFlag = getRationaleType(permissionType)
                val fragmentManager = context.supportFragmentManager
                // Reuses one headless fragment per activity, found by tag, so repeated requests
                // don't stack new fragments.
                val fragment = if (fragmentManager.findFragmentByTag("PermissionFragment") != null) {
                    fragmentManager.findFragmentByTag("PermissionFragment") as PermissionFragment
                } else {
                    PermissionFragment().also {
                        fragmentManager.beginTransaction().add(it, "PermissionFragment")
                            .commitAllowingStateLoss()
                        // Runs the add at once so the fragment is attached before
                        // requestPermissions below and can be found by tag on the next call.
                        fragmentManager.executePendingTransactions()
                    }
                }
                // Only the all-granted flag is forwarded; the second lambda argument is ignored.
                fragment.requestPermissions(permissionList,rationaleFlag){ grantedAll, _ ->
                    permissionCallBack?.onPermissionsGranted(grantedAll,permissionType)
                }
            }
        }else{
            permissionCallBack?.onPermissionsGranted(false,permissionType)
        }
    }



    /**
     * 开启通知管理
     */
    fun startNotificationSetting(activity: FragmentActivity, permissionType: PermissionTypeEnum, permissionCallBack: H5PermissionCallback? = null){
        // Only BaseCorpActivity exposes permissionSettingResultLauncher. For any other activity
        // nothing is stored, and the request is reported as not granted.
        if (activity is BaseCorpActivity){
            // Kept for permissionSetting. A second launch before the event arrives replaces the
            // first callback, which then never fires.
            callBack = permissionCallBack
            this.permissionType = permissionType
            try {
                val intent = Intent();
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS;
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName);
                intent.putExtra("android.intent.extra.CHANNEL_ID", activity.applicationInfo.uid);
                intent.putExtra("app_package", activity.packageName);
                intent.putExtra("app_uid", activity.applicationInfo.uid);
                // Nothing here reads the launcher's result; the callback fires only from
                // permissionSetting.
                activity.permissionSettingResultLauncher.launch(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                // If both launches fail, the stored callback stays pending until the next
                // PermissionSettingEvent.
                try {
                    // 打不开通知设置时，改为打开应用详情页
                    val intent = Intent();
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                    val uri = Uri.fromParts("package",activity.packageName, null)
                    intent.data = uri;
                    activity.permissionSettingResultLauncher.launch(intent)
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        }else{
            permissionCallBack?.onPermissionsGranted(false,permissionType)
        }
    }

    /**
     * 应用权限开启
     */
    fun startPermissionSetting(activity: FragmentActivity, permissionType: PermissionTypeEnum, permissionCallBack: H5PermissionCallback? = null){
        // Same stored-state flow as the notification path, but it opens the app details page
        // directly with no fallback.
        if (activity is BaseCorpActivity){
            callBack = permissionCallBack
            this.permissionType = permissionType
            val intent = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package",activity.packageName, null)
            }
            activity.permissionSettingResultLauncher.launch(intent)
        }else{
            // Unlike startNotificationSetting, a non-BaseCorpActivity gets the current grant state
            // instead of a fixed false.
            permissionCallBack?.onPermissionsGranted(checkPermission(permissionType),permissionType)
        }
    }

    /**
     * 检查某一个权限是否被授予
     * return true 如果[permission]已经被授予或者[permission]为空白字符串
     */

    fun checkPermission(permission: String):Boolean{
        if (permission.isBlank()){
            return true
        }
        return  ContextCompat.checkSelfPermission(
            CorpContextHolder.getApplication(),
            permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 检查列表[permissionList]中是否均已被授予
     *  true：全部权限均已被授予，空白字符串被认为是授权成功
     *  false：存在未被授予的权限
     */
    fun checkPermission(permissionList: List<String>):Boolean{
        // Stops at the first denied entry; an empty list returns true.
        permissionList.forEach {
            if (!checkPermission(it)){
                return false
            }
        }
        return true
    }

    /**
     * 获取权限申请 需要用户同意标识
     */
    private fun getRationaleType(permissionType: PermissionTypeEnum): Int{
        // Each listed type gets its own nonzero flag for PermissionFragment. SMS and SENSORS get
        // 0. NOTIFICATION never reaches here, because requestPermissions sends it to the settings
        // screen first.
        return when(permissionType){
            PermissionTypeEnum.PERMISSION_LOCATION ->{
                8
            }
            PermissionTypeEnum.PERMISSION_CALENDAR ->{
                1
            }
            PermissionTypeEnum.PERMISSION_CAMERA ->{
                2
            }
            PermissionTypeEnum.PERMISSION_CONTACTS ->{
                4
            }
            PermissionTypeEnum.PERMISSION_PHONE ->{
                128
            }
            PermissionTypeEnum.PERMISSION_RECORD_AUDIO ->{
                16
            }
            PermissionTypeEnum.PERMISSION_STORAGE ->{
                64
            }
            else ->{
                0
            }
        }
    }
}
