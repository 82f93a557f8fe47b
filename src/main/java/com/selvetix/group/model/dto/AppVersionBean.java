package com.selvetix.group.model.dto;

/**
 * The data of the app-version answer (LaunchService.getAppVersion):
 * {"webViewCacheKey":"...","appUpdate":{"versionName":"2.1.0","downloadUrl":"...","info":"...","forceUpdate":false}}.
 * appUpdate is absent when there is nothing to offer.
 */
public class AppVersionBean {

    private String webViewCacheKey;
    private AppUpdate appUpdate;

    public String getWebViewCacheKey() {
        return webViewCacheKey;
    }

    public void setWebViewCacheKey(String webViewCacheKey) {
        this.webViewCacheKey = webViewCacheKey;
    }

    public AppUpdate getAppUpdate() {
        return appUpdate;
    }

    public void setAppUpdate(AppUpdate appUpdate) {
        this.appUpdate = appUpdate;
    }

    @Override
    public String toString() {
        return "AppVersionBean{webViewCacheKey=" + webViewCacheKey + ", appUpdate=" + appUpdate + "}";
    }

    public static class AppUpdate {
        private String versionName;
        private String downloadUrl;
        private String info;
        private boolean forceUpdate;

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public boolean isForceUpdate() {
            return forceUpdate;
        }

        public void setForceUpdate(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        @Override
        public String toString() {
            return "AppUpdate{versionName=" + versionName + ", downloadUrl=" + downloadUrl
                    + ", forceUpdate=" + forceUpdate + ", info=" + info + "}";
        }
    }
}
