/*
 * Hosts each web page as a WebViewComponent fragment stacked in one container, driven by an
 * InitFrame that ARouter injects in onCreate and again in onNewIntent. processPageData runs in a
 * fixed order: it picks or builds the component, computes the target URL, runs the push, modal,
 * tab or back transaction, and then clears the per-request fields. fragmentStack mirrors the
 * fragment back stack by siteUrl, which serves as both fragment tag and back-stack name. At start
 * it also shows an ad overlay, hides the splash background, and asks the server for version data.
 * That version data can bring up update dialogs, and a forced update stays locked across pauses
 * and recreation.
 */
package com.selvetix.group.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.selvetix.group.config.CorpConfig
import com.selvetix.group.corpfoundation.base.Config
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher
import com.selvetix.group.corpfoundation.base.MyContextWrapper
import com.selvetix.group.corpfoundation.http.HttpClientCallBack
import com.selvetix.group.corpfoundation.http.TravelHTTPClient
import com.selvetix.group.corpfoundation.logger.CorpLog
import com.selvetix.group.corpfoundation.ui.IOSConfirm
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils
import com.selvetix.group.leoma.model.InitFrame
import com.selvetix.group.leoma.model.NavigationBarModel
import com.selvetix.group.model.BackEnent
import com.selvetix.group.model.dto.AppVersionBean
import com.selvetix.group.model.http.DownloadManagerController
import com.selvetix.group.model.event.HideSplashEvent
import com.selvetix.group.model.http.LaunchService
import com.selvetix.group.ui.fragment.WebViewComponent
import com.selvetix.group.ui.widget.AdDetailView
import com.selvetix.group.ui.widget.CorpPicExhibitionView
import com.selvetix.group.util.AdManager
import com.selvetix.group.util.AppUtils
import com.selvetix.group.util.DialogUtils
import com.selvetix.htkjtrip.R
import com.google.gson.JsonObject

import java.util.Locale
import java.util.Stack

import kotlin.jvm.JvmField

import okhttp3.MediaType
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject

/**
 * ARouter opens this activity by the route path and fills mInitFrame from the pageData extra.
 */
@Route(path = "/Business/WebViewActivity")
class WebViewActivity : BaseCorpWebActivity() {
    private val TAG = WebViewActivity::class.java.simpleName
    //根视图
    private var rootView: FrameLayout? = null
    //fragment容器
    private var mContainer: FrameLayout? = null
    //传递进来的页面数据
    @JvmField
    @Autowired(name = "pageData")
    var mInitFrame: InitFrame? = null
    /**
     * Extra data for the next page's initWebView call; replaced only when a forward frame carries
     * data, and finishNavigation does not reset it.
     */
    private var siteData: JsonObject? = null
    /**
     * Bar model of the current InitFrame, handed to new components under KEY_BAR_DTO; cleared
     * after each navigation.
     */
    private var navigationBar: NavigationBarModel? = null
    private var bgImageView: ImageView? = null
    /**
     * Ad overlay attached to rootView; set to null when closed or destroyed, so a second close
     * finds nothing to remove.
     */
    private var adDetailView: AdDetailView? = null

    //fragment加载容器是在一个栈里管理的
    private var fragmentStack = Stack<String>()

    //新页面要加载的url
    private var url: String? = null

    /**
     * Component for the navigation in progress: a new one for forward moves, an existing one for
     * backward moves. createWebView sets it, initWebView and navigateImmediately use it, and
     * finishNavigation nulls it.
     */
    private var loadingView: WebViewComponent? = null

    /**
     * Set in onResume and cleared in onPause, so update dialogs only appear while the activity is
     * in the foreground.
     */
    private var activityResumed = false
    /**
     * (info, downloadUrl, isForceUpdate) of an update that arrived while paused; only the latest
     * is kept, and onResume replays it once.
     */
    private var pendingUpdateInfo: Triple<String?, String, Boolean>? = null
    /**
     * Only forced-update dialogs are stored here; onKeyDown, onDestroy and the duplicate check in
     * showAppUpdateDialog read it.
     */
    private var forceUpdateDialog: IOSConfirm? = null
    /**
     * Becomes true once a forced update is accepted, or when it is restored from saved state;
     * after that every resume and every forced result shows the locked dialog.
     */
    private var forceUpdateLocked = false
    /**
     * Message and URL are kept so the locked dialog can be rebuilt after recreation; both go into
     * onSaveInstanceState.
     */
    private var forceUpdateMessage: String? = null
    private var forceUpdateDownloadUrl: String? = null


    /**
     * Must run after setContentView, since it looks up the root and container views; shows the ad
     * overlay when AdManager asks for it.
     */
    private fun initView() {

        rootView = findViewById<View>(R.id.root) as FrameLayout
        mContainer = findViewById<View>(R.id.webview_container) as FrameLayout

        if (AdManager.needShowAd) {   //判断广告是否还显示过
            Log.d("==========", "need")
            showAd()
        }


    }
    /**
     * 检测App是否应该强制更新
     */
    private fun checkUpdate() {
        // A JSONException is only printed, so the request is still sent with whatever fields were
        // put.
        var obj = JSONObject()
        var version = AppUtils.getVersionName(CorpConfig.appContext)
        try {
            obj.put("deviceType", "Android")
            obj.put("versionName", version)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        var body = RequestBody.create(MediaType.parse("application/json"), obj.toString())

        // Failures are only logged in onFailure; no retry is made, and no dialog appears in that
        // case.
        var call = TravelHTTPClient.getInstance().retrofit.create(LaunchService::class.java).getAppVersion(body)
        TravelHTTPClient.getInstance().asyncRequest(call, object : HttpClientCallBack {
            override fun onResponse(t: Any?) {
                if (t == null) return
                CorpLog.e(TAG, "onResponse: $t")
                var bean = (t as AppVersionBean)
                // A new or different key (ignoring case) is stored; the cache flag is set when it
                // replaces a stored one. An unchanged key leaves the flag untouched.
                if (CorpConfig.appContext.packageName == "com.selvetix.htkjtrip" && !TextUtils.isEmpty(bean.getWebViewCacheKey())) {
                    // With nothing stored, the server key is saved and the clean flag stays unset;
                    // with "k1" stored and "K1" received, nothing changes; with "k1" stored and
                    // "k2" received, "k2" is saved and the flag is set.
                    var lastCacheKey = SharedPreferenceUtils.getString("sp_webview_cache_key", "")
                    if (lastCacheKey.isNullOrBlank() || !lastCacheKey.equals(bean.getWebViewCacheKey(), true)) {
                        SharedPreferenceUtils.putString("sp_webview_cache_key", bean.getWebViewCacheKey())
                        if (!lastCacheKey.isNullOrBlank()) CorpConfig.isWebViewCleanCahce = true
                    }
                }
                // Without appUpdate data, only the cache-key step above takes effect.
                val appUpdate = bean.getAppUpdate() ?: return
                // Any difference in name triggers the prompt, not only a newer one: installed
                // "5.2.0" against server "5.1.0" still prompts. A null local version skips it.
                if (!TextUtils.isEmpty(appUpdate.getVersionName()) && !TextUtils.isEmpty(version) && !version!!.equals(appUpdate.versionName, true)) {  //当前版本不是最新版本，弹出更新框
                    // Without a download URL there is nothing for the button to fetch, so no
                    // dialog is shown.
                    if (TextUtils.isEmpty(appUpdate.getDownloadUrl())) return
                    showAppUpdateDialog(appUpdate.getInfo(), appUpdate.getDownloadUrl(), appUpdate.isForceUpdate)
                }
            }

            override fun onFailure(errorMsg: String) {
                CorpLog.e(TAG, "onFailure: $errorMsg")
            }
        })
    }

    /**
     * Decides in order: skip if finishing, queue if not resumed, take the locked path for an
     * already accepted forced update, skip if a forced dialog is already showing, otherwise build
     * a new dialog.
     */
    private fun showAppUpdateDialog(info: String?, downloadUrl: String, isForceUpdate: Boolean) {
        if (isFinishing) return
        if (!activityResumed) {
            pendingUpdateInfo = Triple(info, downloadUrl, isForceUpdate)
            return
        }
        if (isForceUpdate && forceUpdateLocked) {
            showLockedForceUpdateDialog(info)
            return
        }
        if (forceUpdateDialog?.isShowing == true) return
        val builder = IOSConfirm.Builder(this)
        builder.setMessage(info)
        // If queueing the download throws, the return leaves the dialog as it is. A forced dialog
        // is locked rather than dismissed, so the user stays on it; a normal one is dismissed.
        builder.setPositiveButton(MyContextWrapper.getContextWrapper().getString(com.ctrip.ct.corpdebug.R.string.ok)) { dialog, which ->
            if (!openDownloadInBrowser(downloadUrl)) return@setPositiveButton
            if (isForceUpdate) {
                forceUpdateMessage = info
                forceUpdateDownloadUrl = downloadUrl
                lockForceUpdateDialog(dialog as IOSConfirm)
            } else {
                dialog.dismiss()
            }
        }
        var iosConfirm: IOSConfirm
        // Forced dialogs get no negative button, so the user cannot decline them.
        if (isForceUpdate) {
            iosConfirm = builder.createAlert()
        } else {
            // 非强制更新的confirm框弹窗取消文案如下
            builder.setNegativeButton(MyContextWrapper.getContextWrapper().getString(com.ctrip.ct.corpdebug.R.string.cancel)) { dialog, which ->
                dialog.dismiss()
            }
            iosConfirm = builder.createConfirm()
        }

        // Neither the back key's cancel nor an outside touch closes the dialog.
        iosConfirm.setCancelable(false)
        iosConfirm.setCanceledOnTouchOutside(false)
        // Forced state is recorded before show, so onKeyDown, onSaveInstanceState and later locked
        // calls see this dialog.
        if (isForceUpdate) {
            forceUpdateDialog = iosConfirm
            forceUpdateMessage = info
            forceUpdateDownloadUrl = downloadUrl
        }
        iosConfirm.show()
    }

    /**
     * The key listener returns true for every BACK event, consuming it so the back key cannot
     * dismiss the dialog.
     */
    private fun lockForceUpdateDialog(dialog: IOSConfirm) {
        forceUpdateLocked = true
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
    }

    /**
     * Reuses forceUpdateDialog when it exists, showing it again if hidden. Otherwise, as after
     * recreation, it builds a new alert from the saved URL; either way the dialog ends up locked.
     */
    private fun showLockedForceUpdateDialog(info: String?) {
        forceUpdateLocked = true
        forceUpdateMessage = info
        if (isFinishing) return
        val dialog = forceUpdateDialog
        if (dialog == null) {
            // The URL is captured when the dialog is built, so later changes to
            // forceUpdateDownloadUrl do not reach this button.
            val downloadUrl = forceUpdateDownloadUrl
            val builder = IOSConfirm.Builder(this)
            builder.setMessage(info)
            builder.setPositiveButton(MyContextWrapper.getContextWrapper().getString(com.ctrip.ct.corpdebug.R.string.ok)) { dialog, which ->
                if (!TextUtils.isEmpty(downloadUrl)) {
                    openDownloadInBrowser(downloadUrl!!)
                }
                // The button re-locks instead of dismissing, so each tap only queues the download
                // again.
                lockForceUpdateDialog(dialog as IOSConfirm)
            }
            val iosConfirm = builder.createAlert()
            iosConfirm.setCancelable(false)
            iosConfirm.setCanceledOnTouchOutside(false)
            forceUpdateDialog = iosConfirm
            iosConfirm.show()
            // Locked at once, because this path only runs after the forced update was accepted.
            lockForceUpdateDialog(iosConfirm)
            return
        }
        if (!dialog.isShowing) {
            dialog.show()
        }
        lockForceUpdateDialog(dialog)
    }

    /**
     * Queues the APK with DownloadManager (DownloadCompleteReceiver installs it when done).
     * Returns false when the download can't be queued. The first-time positive button then
     * leaves the dialog as it was.
     */
    private fun openDownloadInBrowser(downloadUrl: String): Boolean {
        return try {
            // Any exception from queueing is caught and turned into false, which the callers
            // check.
            DownloadManagerController.getInstance().executeDownloadTask(downloadUrl, null)
            true
        } catch (e: Exception) {
            CorpLog.e(TAG, "open browser failed: $e")
            false
        }
    }


    //有一次机会直接创建WebView，则WebView需要保存在本地字段保存
    private fun createWebView() {
        // Backward with a site: the stacked fragment tagged with that site, or loadingView if the
        // site is not stacked. Backward with no site: the top of the stack. Forward: a new
        // component carrying the bar.
        if (mInitFrame!!.isBackward) {
            val site = if (mInitFrame!!.frame != null) mInitFrame!!.frame.site else null
            if (!TextUtils.isEmpty(site)) {
                loadingView = getFragmentByUrl(site)
            } else {
                loadingView = getLoadingWebView()
            }
        } else {
            loadingView = generateWebView(navigationBar)
        }
    }


    /**
     * 执行页面数据方转（只需要页面数据，和一个容器来加载Fragment）
     */
    private fun processPageData() {
        //处理传递的navigationBar数据
        initNavigationBar()
        //处理Navigation数据，生成一个FragmentWebView
        createWebView()
        // A backward move with nothing stacked has no page to return to, so the activity finishes.
        if (mInitFrame!!.isBackward() && fragmentStack.isEmpty()) {
            finish()
            return
        }
        // Order matters: initWebView sets siteUrl, which navigateImmediately uses as the tag, and
        // the url that navigateBackAndFinish pops to.
        initWebView()
        //页面跳转
        startNavigation()
        //加载完成
        finishNavigation()

    }

    /**
     * 获取当前栈顶的webView
     */
    override fun getLoadingWebView(): WebViewComponent? {
        // An empty stack yields null, since Stack.peek would throw EmptyStackException.
        if (fragmentStack.isEmpty()) return null
        // Tags are the siteUrl values pushed by navigateImmediately.
        return supportFragmentManager.findFragmentByTag(fragmentStack.peek()) as WebViewComponent?
    }

    /**
     * The component gets the bar through its arguments and this activity as context before its
     * WebView is set up.
     */
    private fun generateWebView(navigationBar: NavigationBarModel?): WebViewComponent {
        val component = WebViewComponent()
        val bundle = Bundle()
        bundle.putSerializable("KEY_BAR_DTO", navigationBar)
        component.arguments = bundle
        component.setContext(this)
        component.initWebView()
        return component
    }

    //初始化Navigation数据
    private fun initNavigationBar() {
        // A frame without a bar leaves navigationBar as it was, which is null after
        // finishNavigation.
        if (mInitFrame!!.bar != null) {
            navigationBar = mInitFrame!!.bar
            if (loadingView != null) {
                navigationBar!!.preTitle = loadingView!!.frameTitle
            }
        }
    }

    //页面跳转
    private fun startNavigation() {
        if (mInitFrame!!.isBackward()) { //navigateBack时
            //找到该fragment，寻找到对应的fragment
            navigateBackAndFinish()
        } else {
            navigateImmediately()
        }


    }

    //加载完成
    private fun finishNavigation() {
        // Clearing these fields means the next intent starts with no leftover component, frame or
        // URL.
        loadingView = null
        mInitFrame = null
        url = null
        navigationBar = null
    }

    private fun navigateImmediately() {
        // Push and modal add the component on top of the current ones.
        if (mInitFrame!!.isPush || mInitFrame!!.isModal) { //push和model都会直接show

            val transaction = supportFragmentManager.beginTransaction()
            // The first page uses stay animations, so it appears without sliding in; later pages
            // slide in from the right. Both branches slide from the left and to the right on pop.
            if (fragmentStack.size == 0) { //初次栈中没有，证明fragmentStack是为空的
                transaction.setCustomAnimations(
                        R.animator.frame_anime_stay,
                        R.animator.frame_anime_stay,
                        R.animator.frame_anim_from_left,
                        R.animator.frame_anim_to_right)
            } else {
                transaction.setCustomAnimations(R.animator.frame_anim_from_right, R.animator.frame_anim_to_left, R.animator.frame_anim_from_left, R.animator.frame_anim_to_right)
            }
            val id = mContainer!!.id
            // Tag and back-stack name are both siteUrl, which getFragmentByUrl and
            // navigateBackAndFinish rely on.
            transaction.add(id, loadingView!!, loadingView!!.siteUrl)
            transaction.addToBackStack(loadingView!!.siteUrl)
            transaction.commitAllowingStateLoss()
        } else if (mInitFrame!!.isTab) {
            // Tab replaces the top page: its back-stack entry and its fragmentStack entry are
            // popped first. For example, stack [A, B] with tab C gives [A, C], with no slide
            // animation.
            supportFragmentManager.popBackStackImmediate()
            if (fragmentStack.isNotEmpty()) {
                fragmentStack.pop()
            }
            val transaction = supportFragmentManager
                    .beginTransaction()
            transaction.setCustomAnimations(
                    R.animator.frame_anime_stay, R.animator.frame_anime_stay, R.animator.frame_anime_stay, R.animator.frame_anime_stay)
            val containerId = mContainer!!.id

            transaction.add(containerId, loadingView!!, loadingView!!.siteUrl)
            transaction.addToBackStack(loadingView!!.siteUrl)
            transaction.commitAllowingStateLoss()
        }

        // Runs for every forward navigation, keeping fragmentStack in step with the back-stack
        // names.
        fragmentStack.add(loadingView!!.siteUrl)
    }


    /**
     * Pops back to the page named by url. For example, with [A, B, C] and url B, the fragment
     * entries above B are popped and fragmentStack becomes [A, B].
     */
    private fun navigateBackAndFinish() {
        try {
            // Flag 0 keeps the named entry and pops the ones above it. A null lookup makes the !!
            // throw; the catch prints it, so only fragmentStack is trimmed.
            supportFragmentManager.popBackStackImmediate(getFragmentByUrl(url)!!.tag, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        synchronized(this) {
            // url is known to be in the stack, so popping from the top reaches it before the stack
            // runs empty.
            if (fragmentStack.contains(url)) {
                var top = fragmentStack.lastElement()
                while (TextUtils.isEmpty(top) || top != url) {
                    fragmentStack.pop()
                    top = fragmentStack.lastElement()
                }
            }
        }
    }

    //通过path获取对应的Fragment
    override fun getFragmentByUrl(url: String?): WebViewComponent? {
        // A non-empty url found in the stack gives its fragment by tag. A url not in the stack
        // gives the pending loadingView, which may be null. An empty url gives the top of the
        // stack.
        if (!TextUtils.isEmpty(url)) {//获取对应的url
            if (fragmentStack.contains(url)) {//检测栈中是否有url
                return supportFragmentManager.findFragmentByTag(url) as WebViewComponent?
            } else {
                return loadingView
            }
        } else {//返回当前的webView
            return getLoadingWebView()
        }
    }

    private fun initWebView() {
        var referer: String? = null
        if (mInitFrame!!.isBackward()) {
            // indexOf returns -1 for a null or unknown siteUrl, so index - 1 is -2 and the exit
            // dialog shows, as it does for the bottom page at index 0.
            val index = fragmentStack.indexOf(loadingView?.siteUrl)
            if (index - 1 < 0) {  //退回到首页退出应用
                DialogUtils.showConfirmExitAppDialog(this)
            } else {
                // With [A, B, C] and C at index 2, url becomes B, the page navigateBackAndFinish
                // will return to.
                url = fragmentStack.get(index - 1)

            }
            // Backward moves stop here: the existing component is kept and is not loaded again.
            return
        } else {   //不需要退栈的页面
            url = if (mInitFrame!!.frame != null) mInitFrame!!.frame.site else null

            referer = if (mInitFrame!!.frame != null) mInitFrame!!.frame.referer else null

            if (mInitFrame!!.frame != null) {
                if (mInitFrame!!.frame.data != null) {
                    siteData = mInitFrame!!.frame.data
                }
            }
        }
        if (loadingView == null) return else {
            if (!TextUtils.isEmpty(referer)) {
                loadingView!!.setReferer(referer)
            }
            //得到需要盛放在容器的WebView，URL，data
            if (!TextUtils.isEmpty(url)) {
                // The siteUrl set here becomes the fragment tag and back-stack name in
                // navigateImmediately.
                loadingView!!.siteUrl = url
                loadingView!!.initWebView(url, siteData)
            } else {//使用重压地址进行重新加载
                if (mInitFrame!!.isBackward()) {
                    if (mInitFrame!!.frame != null) {

                        loadingView!!.reloadWebView()
                    }
                }
            }
        }
    }

    /**
     * 加载广告
     */
    private fun showAd() {
        val adDetailView = AdDetailView(this)
        val rootView = rootView
        this.adDetailView = adDetailView
        // The overlay is drawn into rootView, above the fragment container.
        adDetailView.render(rootView!!, AdManager.adDetailBean)
        adDetailView.setAdCallback(object : AdDetailView.ADCallback {
            // The field is cleared before removal, so repeated close calls do nothing.
            override fun closeAd() {
                //倒计时内关闭广告，以及直接点击倒计时关闭按钮
                val adDetailView = this@WebViewActivity.adDetailView
                if (adDetailView != null) {
                    val rootView = this@WebViewActivity.rootView
                    this@WebViewActivity.adDetailView = null
                    if (rootView != null) {
                        rootView.removeView(adDetailView.getAdDetailView())
                    }
                }
            }
        })
    }


    /**
     * 启动页可以隐藏了
     */
    private fun hideBackground() {
        // Skips when already gone, since both the 2-second splash event and the 10-second fallback
        // call it.
        if (bgImageView != null && bgImageView!!.visibility != View.GONE) {
            bgImageView!!.visibility = View.GONE
            if (rootView != null) {
                rootView!!.removeView(bgImageView)
            }
        }
    }

    private fun init() {

        // A missing pageData extra skips navigation, but the update check and splash timer still
        // run.
        if (null != mInitFrame) {
            processPageData()
        }
        checkUpdate()
        // Fallback that hides the background after 10 seconds, even if HideSplashEvent never
        // arrives.
        CorpTaskDispatcher.runOnUIThread(Runnable {
            hideBackground()
        }, 10000)

    }

    /**
     * 消息告知启动页可以隐藏
     * @param hideSplashEvent
     */
    @Subscribe
    fun hideSplash(hideSplashEvent: HideSplashEvent) {  //隐藏启动页
        // EventBus picks the subscriber by parameter type, so the two hideSplash methods receive
        // different events.
        hideBackground()
    }

    @Subscribe
    fun hideSplash(backEnent: BackEnent) {  //回退到栈底页面
        // Returns to the first URL ever pushed, popping every page above it.
        navigateBackAndFinish(fragmentStack.get(0))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result goes to the top component before the base class sees it.
        var webView = getLoadingWebView()
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business)
        AndroidBug5497Workaround.assistActivity(this)
        // Injection must come before init, which reads mInitFrame.
        ARouter.getInstance().inject(this)
        //注册消息事件
        EventBus.getDefault().register(this)
        initView()
        // The lock is restored before init, so a forced result from checkUpdate takes the locked
        // path, and onResume shows the dialog again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("state_force_update_locked")) {
            forceUpdateLocked = true
            forceUpdateMessage = savedInstanceState.getString("state_force_update_message")
            forceUpdateDownloadUrl = savedInstanceState.getString("state_force_update_download_url")
        }
        init()
        // Posted after registering at the line above, so hideSplash receives it about 2 seconds
        // later.
        CorpTaskDispatcher.runOnUIThread(Runnable {
            EventBus.getDefault().post(HideSplashEvent())
        }, 2000)
    }

    override fun onDestroy() {
        // Dismissed before super, since a dialog still showing when its activity is destroyed
        // leaks its window.
        forceUpdateDialog?.dismiss()
        forceUpdateDialog = null
        super.onDestroy()
        // After this, events such as the delayed HideSplashEvent no longer reach this activity.
        EventBus.getDefault().unregister(this)
        if (adDetailView != null) {
            // Cancels the ad countdown and detaches its view before dropping the reference.
            adDetailView!!.cancelCountDownTimer()
            val rootView = rootView
            val adDetailView = adDetailView
            this.adDetailView = null
            if (adDetailView != null) {
                if (rootView != null) {
                    rootView.removeView(adDetailView.getAdDetailView())
                }
            }
        }
        Log.d("====tag", "onDestroy")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes ARouter inject the new extras; each new intent is handled as one more
        // navigation.
        setIntent(intent)
        ARouter.getInstance().inject(this)
        if (null != mInitFrame) {
            processPageData()
        }
    }

    override fun onPause() {
        activityResumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        activityResumed = true
        // A queued update is shown once, and the field is cleared first, so a pause during the
        // call queues it again.
        val update = pendingUpdateInfo
        if (update != null) {
            pendingUpdateInfo = null
            showAppUpdateDialog(update.first, update.second, update.third)
        }
        // Runs after the replay, so an accepted forced update is shown again on every resume.
        if (forceUpdateLocked) {
            showLockedForceUpdateDialog(forceUpdateMessage)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads these three values back when they are restored.
        outState.putBoolean("state_force_update_locked", forceUpdateLocked)
        outState.putString("state_force_update_message", forceUpdateMessage)
        outState.putString("state_force_update_download_url", forceUpdateDownloadUrl)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val updateDialog = forceUpdateDialog
            // Back is consumed while a forced dialog is up.
            if (updateDialog != null && updateDialog.isShowing) return true
            if (CorpPicExhibitionView.isShowing(this)) { //如果图片浏览器正在显示，则优先消耗物理返回键
                CorpPicExhibitionView.hideExhibitor()
                return true
            }
            val webView = getLoadingWebView() ?: return false
            val url = webView.getUrl()
            // Only pages on PROD_HOST use the route check, and the URL is lowercased first. A URL
            // with "#/index/home" opens the exit dialog, while "#/order/list" lets
            // webView.onBackPressed decide. Login counts only once the page has finished loading.
            if (url.toLowerCase(Locale.getDefault()).contains(Config.PROD_HOST)) {
                if (url.toLowerCase(Locale.getDefault()).contains("#/index/home")
                        || url.toLowerCase(Locale.getDefault()).contains("#/indexnew/homenew")
                        || (url.toLowerCase(Locale.getDefault()).contains("html#/login") && webView.isPageFinished)
                        || url.toLowerCase(Locale.getDefault()).contains("#/home")
                        || url.toLowerCase(Locale.getDefault()).contains("#/homenew")) {
                    DialogUtils.showConfirmExitAppDialog(this)
                } else {
                    return webView.onBackPressed()
                }
            } else {
                return webView.onBackPressed()
            }
            // After the exit dialog, false is returned.
            return false
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }


    /**
     * Same trimming as the version without a parameter, but for an explicit url; the BackEnent
     * subscriber uses it.
     */
    private fun navigateBackAndFinish(url: String) {
        try {
            supportFragmentManager.popBackStackImmediate(getFragmentByUrl(url)!!.tag, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        synchronized(this) {
            if (fragmentStack.contains(url)) {
                var top = fragmentStack.lastElement()
                while (TextUtils.isEmpty(top) || top != url) {
                    fragmentStack.pop()
                    top = fragmentStack.lastElement()
                }
            }
        }
    }

    /**
     * The keys hold the same strings written out in onCreate and onSaveInstanceState.
     */
    companion object {
        private const val STATE_FORCE_UPDATE_LOCKED = "state_force_update_locked"
        private const val STATE_FORCE_UPDATE_MESSAGE = "state_force_update_message"
        private const val STATE_FORCE_UPDATE_DOWNLOAD_URL = "state_force_update_download_url"
    }
}
