/*
 * Gathers the QQ, Weibo and WeChat app identifiers as string constants, plus the Weibo
 * authorization redirect URL and the comma-separated scope list requested there.
 */
package com.selvetix.group.share;

public class Config {

    public static final String QQKey = "YOUR_QQ_APP_ID";

    public static final String WeiboKey = "YOUR_WEIBO_APP_KEY";
    public static final String WBSINA_AUTH_REDIRECTURL = "https://share.example/";
    public static final String WBSINA_AUTH_SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";
    public static final String WeChatKey = "YOUR_WECHAT_APP_ID";
}
