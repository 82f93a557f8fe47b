package com.selvetix.group.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.selvetix.group.share.system.EmailEntryActivity;
import com.selvetix.group.share.system.QQEntryActivity;
import com.selvetix.group.share.system.SMSEntryActivity;
import com.selvetix.group.share.system.WeiboEntryActivity;
import com.selvetix.group.share.wxapi.WXBaseEntryActivity;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.wework.api.WWAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * One share per platform, from ShareManager (what Business.platform_share, H5CommonPlugin and the
 * share panel call): the message handed to the other app carries the page's title, text, URL and
 * picture, and the other app's answer reaches the result listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToPlatformTest {

    private final ShareHost host = new ShareHost();
    private String url;

    @Before
    public void setUp() throws Exception {
        host.start();
        url = host.pageUrl();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void weChatFriendGetsTheWebPageAndWeChatsAnswerReachesTheListener() throws Exception {
        host.install(ShareHost.WECHAT);
        new ShareManager(host.page).doOneShare(host.content(), ShareType.ShareTypeWeixinFriend, host.results);

        Intent toWeChat = host.nextStarted();
        assertEquals(ShareHost.WECHAT, toWeChat.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("Spring offer", req.message.title);
        assertEquals("Fly for less." + url, req.message.description);
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);

        // WeChat answers at <package>.wxapi.WXEntryActivity, which the manifest points at
        // WXBaseEntryActivity.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        Intent answer = host.weChatAnswer(resp);
        ActivityInfo alias = host.app.getPackageManager().getActivityInfo(answer.getComponent(), 0);
        assertEquals(WXBaseEntryActivity.class.getName(), alias.targetActivity);
        Robolectric.buildActivity(WXBaseEntryActivity.class, answer).setup();

        assertEquals(ShareResult.CTShareResultSuccess, host.results.result);
        assertEquals(ShareType.ShareTypeWeixinFriend, host.results.type);
    }

    @Test
    public void weChatMomentsCancelledInWeChatReportsCancel() throws Exception {
        host.install(ShareHost.WECHAT);
        new ShareManager(host.page).doOneShare(host.content(), ShareType.ShareTypeWeixinCircle, host.results);

        SendMessageToWX.Req req = new SendMessageToWX.Req(host.nextStarted().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // Moments carry the app's name as title and the text without the URL.
        assertEquals(host.app.getString(com.selvetix.htkjtrip.share.R.string.app_name), req.message.title);
        assertEquals("Fly for less. ", req.message.description);
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXBaseEntryActivity.class, host.weChatAnswer(resp)).setup();

        assertEquals(ShareResult.CTShareResultCancel, host.results.result);
        assertEquals(ShareType.ShareTypeWeixinCircle, host.results.type);
    }

    @Test
    public void weiboGetsTextLinkAndPictureAndItsAnswerReachesTheListener() throws Exception {
        host.install(ShareHost.WEIBO);
        new ShareManager(host.page).doOneShare(host.content(), ShareType.ShareTypeSinaWeibo, host.results);

        Intent toEntry = host.nextStarted();
        assertEquals(WeiboEntryActivity.class.getName(), toEntry.getComponent().getClassName());
        WeiboEntryActivity entry = Robolectric.buildActivity(WeiboEntryActivity.class, toEntry).setup().get();
        ShadowActivity.IntentForResult toWeibo = shadowOf(entry).getNextStartedActivityForResult();
        assertNotNull("the Weibo SDK was handed no message", toWeibo);
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.readFromBundle(toWeibo.intent.getExtras());
        assertEquals("Fly for less. " + url, message.textObject.text);
        assertEquals("Spring offer", message.mediaObject.title);
        assertEquals(url, message.mediaObject.actionUrl);
        assertNotNull(message.imageObject);

        Intent answer = new Intent();
        answer.putExtra("_weibo_resp_errcode", 0);
        shadowOf(entry).receiveResult(toWeibo.intent, Activity.RESULT_OK, answer);

        assertEquals(ShareResult.CTShareResultSuccess, host.results.result);
        assertEquals(ShareType.ShareTypeSinaWeibo, host.results.type);
        assertTrue(entry.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weiboGetsTextAndLinkWhenThePictureCannotBeFetched() throws Exception {
        host.install(ShareHost.WEIBO);
        host.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        ShareModel content = new ShareModel("Spring offer", "Fly for less. ", url, host.imageUrl());
        new ShareManager(host.page).doOneShare(content, ShareType.ShareTypeSinaWeibo, host.results);

        WeiboEntryActivity entry = Robolectric.buildActivity(WeiboEntryActivity.class, host.nextStarted()).setup().get();
        ShadowActivity.IntentForResult toWeibo = shadowOf(entry).getNextStartedActivityForResult();
        assertNotNull("the Weibo SDK was handed no message", toWeibo);
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.readFromBundle(toWeibo.intent.getExtras());
        assertEquals("Fly for less. " + url, message.textObject.text);
        assertEquals(url, message.mediaObject.actionUrl);
    }

    @Test
    public void qqGetsTheWebPageAndQqsAnswerReachesTheListener() throws Exception {
        host.install(ShareHost.QQ);
        new ShareManager(host.page).doOneShare(host.content(), ShareType.ShareTypeQQ, host.results);

        Intent toEntry = host.nextStarted();
        assertEquals(QQEntryActivity.class.getName(), toEntry.getComponent().getClassName());
        QQEntryActivity entry = Robolectric.buildActivity(QQEntryActivity.class, toEntry).setup().get();
        ShadowActivity.IntentForResult toQQ = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(ShareHost.QQ, toQQ.intent.getPackage());
        Bundle extras = toQQ.intent.getExtras();
        assertEquals("Spring offer", extras.getString("title"));
        assertEquals("Fly for less. " + url, extras.getString("summary"));
        assertEquals(url, extras.getString("targetUrl"));
        assertTrue(new File(extras.getString("imageUrl")).isFile());

        shadowOf(entry).receiveResult(toQQ.intent, Activity.RESULT_OK, new Intent());

        assertEquals(ShareResult.CTShareResultSuccess, host.results.result);
        assertEquals(ShareType.ShareTypeQQ, host.results.type);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weComGetsTheLinkCardAndSuccessIsReportedAtOnce() throws Exception {
        host.install(ShareHost.WECOM);
        new ShareManager(host.page).doOneShare(host.content(), ShareType.ShareTypeWXWork, host.results);

        Intent toWeCom = host.nextStarted();
        assertEquals(WWAPIFactory.ACTION_SEND_MESSAGE, toWeCom.getAction());
        assertEquals(ShareHost.WECOM, toWeCom.getPackage());
        assertEquals("Spring offer", toWeCom.getStringExtra("_wwobject_title"));
        assertEquals("Fly for less. ", toWeCom.getStringExtra("_wwobject_description"));
        assertEquals(url, toWeCom.getStringExtra("_wwwebpageobject_webpageUrl"));
        assertTrue(new File(toWeCom.getStringExtra("_wwwebpageobject_thumbUrl")).isFile());
        assertEquals(ShareResult.CTShareResultSuccess, host.results.result);
        assertEquals(ShareType.ShareTypeWXWork, host.results.type);
    }

    @Test
    public void smsComposerGetsTextWithLinkAndItsCloseIsReported() throws Exception {
        new ShareManager(host.page).doOneShare(host.content(), ShareType.ShareTypeSMS, host.results);

        Intent toEntry = host.nextStarted();
        assertEquals(SMSEntryActivity.class.getName(), toEntry.getComponent().getClassName());
        SMSEntryActivity entry = Robolectric.buildActivity(SMSEntryActivity.class, toEntry).setup().get();
        ShadowActivity.IntentForResult toSms = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, toSms.intent.getAction());
        assertEquals(Uri.parse("smsto:"), toSms.intent.getData());
        assertEquals("Fly for less. " + url, toSms.intent.getStringExtra("sms_body"));

        shadowOf(entry).receiveResult(toSms.intent, Activity.RESULT_OK, null);

        // The SMS app can't say whether it sent, so the result is None.
        assertEquals(ShareResult.CTShareResultNone, host.results.result);
        assertEquals(ShareType.ShareTypeSMS, host.results.type);
    }

    @Test
    public void emailGetsSubjectTextLinkAndPictureAndItsCloseIsReported() throws Exception {
        new ShareManager(host.page).doOneShare(host.content(), ShareType.ShareTypeEmail, host.results);

        Intent toEntry = host.nextStarted();
        assertEquals(EmailEntryActivity.class.getName(), toEntry.getComponent().getClassName());
        EmailEntryActivity entry = Robolectric.buildActivity(EmailEntryActivity.class, toEntry).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Spring offer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Fly for less. " + url, mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(picture.getPath()).isFile());

        shadowOf(entry).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        assertEquals(ShareResult.CTShareResultNone, host.results.result);
        assertEquals(ShareType.ShareTypeEmail, host.results.type);
        assertEquals(host.app.getString(com.selvetix.htkjtrip.share.R.string.share_sdk_success), host.results.message);
    }

    @Test
    public void sharePanelCancelReportsCancelAndClosesThePanel() throws Exception {
        new ShareManager(host.page).doCommonShare(host.content(), host.results);
        host.idle();
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());

        panel.findViewById(com.selvetix.htkjtrip.share.R.id.share_sdk_cancel_btn).performClick();

        assertEquals(ShareResult.CTShareResultCancel, host.results.result);
        assertEquals(ShareType.ShareTypeCancel, host.results.type);
        assertTrue(!panel.isShowing());
    }

    @Test
    public void appNotInstalledShowsAToastAndHandsNothingOver() throws Exception {
        new ShareManager(host.page).doOneShare(host.content(), ShareType.ShareTypeQQ, host.results);
        host.idle();

        assertEquals(host.app.getString(com.selvetix.htkjtrip.share.R.string.share_sdk_app_not_install), ShareHost.lastToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertTrue(host.results.calls.isEmpty());
    }
}
