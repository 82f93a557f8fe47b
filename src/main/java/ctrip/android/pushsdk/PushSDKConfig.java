package ctrip.android.pushsdk;

import android.content.Context;

/**
 * Settings of the push SDK, made with builder(). The vendor channels (Honor, Huawei, Xiaomi,
 * OPPO, vivo) are all enabled; PushManagerFactory still picks one only on a matching device.
 */
public class PushSDKConfig {

    public enum PushEnv {
        PRO
    }

    public final String appId;
    public final String clientId;
    public final Context context;
    public final PushEnv pushEnv;
    /**
     * When true the app's own channel is not opened while a vendor channel already has a token.
     */
    public final boolean disableCtripForCondition;
    public final boolean debugable;

    public boolean honorEnable = true;
    public boolean hwEnable = true;
    public boolean xmEnable = true;
    public boolean oppoEnable = true;
    public boolean vivoEnable = true;

    private PushSDKConfig(Builder builder) {
        this.appId = builder.appId;
        this.clientId = builder.clientId;
        this.context = builder.context;
        this.pushEnv = builder.pushEnv;
        this.disableCtripForCondition = builder.disableCtripForCondition;
        this.debugable = builder.debugable;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String appId;
        private String clientId;
        private Context context;
        private PushEnv pushEnv = PushEnv.PRO;
        private boolean disableCtripForCondition;
        private boolean debugable;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPushEnv(PushEnv pushEnv) {
            this.pushEnv = pushEnv;
            return this;
        }

        public Builder setDisableCtripForCondition(boolean disable) {
            this.disableCtripForCondition = disable;
            return this;
        }

        public Builder setDebugable(boolean debugable) {
            this.debugable = debugable;
            return this;
        }

        /**
         * The context is required: the vendor managers and the channel use it.
         */
        public PushSDKConfig build() {
            if (context == null) {
                throw new IllegalStateException("PushSDKConfig needs a context");
            }
            return new PushSDKConfig(this);
        }
    }
}
