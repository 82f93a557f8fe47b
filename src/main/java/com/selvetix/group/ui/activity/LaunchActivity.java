/*
 * Runs the app's start-up screen. It makes the window fullscreen, extending into the display
 * cutout on API 28 and later. If the boot permission has not been granted yet, it shows a dialog
 * with tappable service agreement and privacy policy links. Accepting records the grant and
 * continues; declining ends the process. Continuing sends an ad detail request, and on either
 * outcome stores the push token, applies the saved home-URL lock, dispatches an init_frame
 * navigation to Leoma with the launch URL and finishes.
 */
package com.selvetix.group.ui.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.http.HttpClientCallBack;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.leoma.LeomaHandlerGenerator;
import com.selvetix.group.leoma.model.FrameInfo;
import com.selvetix.group.leoma.model.InitFrame;
import com.selvetix.group.leoma.model.NavigationBarModel;
import com.selvetix.group.model.dto.CorpDialogExchangeModel;
import com.selvetix.group.model.dto.CorpDialogType;
import com.selvetix.group.model.event.CorpDialogCallBackContainer;
import com.selvetix.group.model.handler.NativeStorage;
import com.selvetix.group.ui.fragment.CorpBaseDialogFragment;
import com.selvetix.group.util.AdManager;
import com.selvetix.group.util.BootPermissionManager;
import com.selvetix.group.util.CorpDialogManager;
import com.selvetix.htkjtrip.R;

import ctrip.android.pushsdkv2.utils.StorageUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class LaunchActivity extends BaseCorpActivity {

    private final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * Drawable ids of three guide images, filled by initGuidePage after an update or new install.
     */
    private ArrayList<Integer> pictures = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and before any content exists, as window features must
        // be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 全屏显示，并允许内容延伸到刘海区域
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The cutout mode is set by reflection on the concrete params class. The attributes
            // are reapplied only if that succeeds; any exception is logged and the window keeps
            // its current mode.
            Class<? extends WindowManager.LayoutParams> interfaceClazz = lp.getClass();
            try {
                Field layoutInDisplayCutoutMode = interfaceClazz.getDeclaredField("layoutInDisplayCutoutMode");
                layoutInDisplayCutoutMode.setAccessible(true);
                layoutInDisplayCutoutMode.set(lp, 1);
                getWindow().setAttributes(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // check boot permission
        if (BootPermissionManager.isBootPermissionGranted) {
            readyToStart();
        } else {
            displayBootPermissionDialog();
        }
    }

    private void displayBootPermissionDialog() {
        FrameLayout parent = new FrameLayout(this);
        // The FrameLayout only supplies layout params for inflation; the view is not attached to
        // it.
        View customView = LayoutInflater.from(this).inflate(R.layout.common_boot_permission_dialog, parent, false);
        TextView contentTv =  customView.findViewById(R.id.common_boot_permission_content_tv);
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());
        String text = getString(R.string.service_agreement_and_privacy_policy_content);
        SpannableString ss = new SpannableString(text);
        String agreement = getString(R.string.service_agreement);
        // Both links join the production base URL with a login page route; initSpanStyle opens
        // them in SimpleWebViewActivity.
        String agreementLink = Config.PRODUCTION_URL + "login.html#/Login/serviceAgreement";
        initSpanStyle(ss, text, agreement, agreementLink);
        String policy = getString(R.string.privacy_policy);
        String policyLink = Config.PRODUCTION_URL + "login.html#/Login/servicePrivacy";
        initSpanStyle(ss, text, policy, policyLink);
        contentTv.setText(ss);
        CorpDialogExchangeModel.CorpDialogExchangeModelBuilder builder = new CorpDialogExchangeModel.CorpDialogExchangeModelBuilder();
        // Back presses and outside taps do not close the dialog, so the user must pick one of the
        // two buttons.
        builder.setDialogType(CorpDialogType.CUSTOMER)
                .setTag("BootPermissionView")
                .setBackable(false)
                .setSpaceable(false)
                .setGravity(Gravity.CENTER);

        CorpDialogCallBackContainer customViewContainer = new CorpDialogCallBackContainer();
        customViewContainer.setCustomView(customView);
        // Both button handlers check the returned fragment for null before dismissing it.
        CorpBaseDialogFragment corpDialogFragment = CorpDialogManager.showDialogFragment(this, null, getSupportFragmentManager(), builder.create(), customViewContainer);

        TextView positiveBtn = customView.findViewById(R.id.common_boot_permission_positive_btn);
        positiveBtn.setOnClickListener(v -> {
            if (corpDialogFragment != null) { corpDialogFragment.dismiss(); }
            // The grant is recorded before start-up continues.
            BootPermissionManager.onBootPermissionGranted();
            readyToStart();
        });

        TextView negativeBtn = customView.findViewById(R.id.common_boot_permission_negative_btn);
        negativeBtn.setOnClickListener(v -> {
            if (corpDialogFragment != null) { corpDialogFragment.dismiss(); }
            // Declining ends the whole process with status 0.
            System.exit(0);
        });
    }

    private void readyToStart() {
        // Both callbacks continue start-up the same way, so the ad request only delays it; its
        // response is not read here.
        AdManager.INSTANCE.sendAdDetailRequest(new HttpClientCallBack() {
            @Override
            public void onFailure(@Nullable String errorMessage) {
                LaunchActivity.startCreate(LaunchActivity.this);
            }

            @Override
            public void onResponse(@Nullable Object response) {
               LaunchActivity.startCreate(LaunchActivity.this);
            }
        });
    }

    private void init() {
        // A stored token replaces CorpConfig.PUSH_TOKEN only when it is non-empty. Otherwise the
        // existing value is written to native storage unchanged.
        String pushToken = StorageUtil.getPushToken(CorpConfig.appContext);
        if (!TextUtils.isEmpty(pushToken)) {
            CorpConfig.PUSH_TOKEN = pushToken;
        }
        // 传递 push token 信息
        NativeStorage.setValueToStorage("push_token", CorpConfig.PUSH_TOKEN);

        //锁定首页 url处理逻辑
        processHomeLocation();

        InitFrame init_frame = new InitFrame();
        FrameInfo frameInfo = new FrameInfo();
        init_frame.setFrame(frameInfo);
        frameInfo.setSite(Config.LAUNCH_URL);
        // Leoma receives the init_frame handler built for the launch URL; finishing afterwards
        // removes this screen from the back stack.
        Leoma.getInstance().LeomaInterActionDispatcher(LeomaHandlerGenerator.getInstance().generateLeomaHandler("AppNavigator.init_frame", init_frame), null);
        finish();
    }

    private void initGuidePage() {
        // Any language other than chs or cht gets the English guide images.
        if (!(Config.CURRENT_LANGUAGE.equals("chs") || Config.CURRENT_LANGUAGE.equals("cht"))) {
            pictures.add(R.drawable.bg_splash_guide_1_en);
            pictures.add(R.drawable.bg_splash_guide_2_en);
            pictures.add(R.drawable.bg_splash_guide_3_en);
        } else {
            pictures.add(R.drawable.bg_splash_guide_1);
            pictures.add(R.drawable.bg_splash_guide_2);
            pictures.add(R.drawable.bg_splash_guide_3);
        }
    }

    /**
     * Marks the first occurrence of subText in text as a link to appLoginUrl, so subText must
     * appear in text. Example: for text "Read A and B" and subText "B", the index is 11 and the
     * span covers 11 to 12.
     */
    private void initSpanStyle(@NonNull SpannableString ss, @NonNull String text, @NonNull String subText, String appLoginUrl) {
        int indexOfAgreement = text.indexOf(subText);
        LoggableSpanOnClickCallback agreementCallback = new LoggableSpanOnClickCallback() {
            @Override
            public void callback() {
                NavigationBarModel model = new NavigationBarModel();
                model.setTitle(subText);
                SimpleWebViewActivity.startActivity(LaunchActivity.this, appLoginUrl, model);
            }
        };
        // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the start joins the link and text
        // inserted at the end does not.
        ss.setSpan(new LoggableSpan(agreementCallback), indexOfAgreement, indexOfAgreement + subText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    private void processHomeLocation() {
        // When not locked, the current URL key is reset to PROD_HOST. When locked, a non-empty
        // saved URL becomes the CorpEngine home location, and an empty one leaves it unchanged.
        SharedPreferences UATLockSharedPreferences = SharedPreferenceUtils.getSharedPreferences("switch_urls_share_pref_name");
        Config.LockURL = SharedPreferenceUtils.getBoolean(UATLockSharedPreferences, "isLock", false);
        if(!Config.LockURL) {
            SharedPreferenceUtils.putString(UATLockSharedPreferences, "current_url_key", Config.PROD_HOST);
        } else {
            String savedURL = SharedPreferenceUtils.getString(UATLockSharedPreferences, "current_url_key", "");
            if (!TextUtils.isEmpty(savedURL)) {
                CorpEngine.getInstance().updateHomeLocation(savedURL);
            }
        }
    }

    private void startCreateProcedure() {
        // Guide images are prepared only for Update and NewInstall; init runs for every status.
        switch (CorpEngine.getInstance().appStatus()) {
            case Update:
            case NewInstall:
                initGuidePage();
                break;
            default:
                break;
        }
        init();
    }

    /**
     * Static entry point used from the ad request callbacks.
     */
    public static void startCreate(LaunchActivity activity) {
        activity.startCreateProcedure();
    }

    /**
     * Clickable text span that passes clicks to an optional callback; a null callback makes the
     * click a no-op.
     */
    public static class LoggableSpan extends ClickableSpan {

        private LoggableSpanOnClickCallback onClickCallback;

        public LoggableSpan(@Nullable LoggableSpanOnClickCallback onClickCallback) {
            this.onClickCallback = onClickCallback;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (onClickCallback != null) {
                onClickCallback.callback();
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // Runs after the default link styling from super, so this colour replaces the default
            // link colour and the underline is turned off.
            ds.setColor(Color.parseColor("#5269D9"));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Action run when a LoggableSpan is clicked.
     */
    public interface LoggableSpanOnClickCallback {
        void callback();
    }
}
