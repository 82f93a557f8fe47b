/*
 * Shows a non-cancelable agreement dialog whose body text turns each occurrence of two phrases
 * into styled clickable spans, with agree and refuse buttons that forward clicks to
 * caller-supplied listeners. onCreate sets up a transparent, dimmed window drawn under the status
 * bar, then inflates the layout and wires the text and buttons. Neither button dismisses the
 * dialog, so the listeners set through the two setters are the only way out of it.
 */
package com.selvetix.group.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.selvetix.htkjtrip.R;

import java.util.ArrayList;
import java.util.List;

public class BootPermissionDialog extends Dialog {

    private View.OnClickListener mOnNegativeButtonClickListener;
    private View.OnClickListener mOnPositiveButtonClickListener;

    public BootPermissionDialog(@NonNull Context cxt) {
        super(cxt);

        //设置点击dialog外不可取消
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Marks every non-overlapping occurrence of target in allText with a LoggableSpan; the offsets
     * come from allText, so it must be the same text the SpannableString was built from.
     */
    private void initSpanStyle(SpannableString spannableString, String allText, String target, String url ) {
        // The empty-target check also keeps the search loop from spinning forever, since indexOf
        // of an empty string returns the start index and the index would never advance.
        if (TextUtils.isEmpty(spannableString) || TextUtils.isEmpty(allText) || TextUtils.isEmpty(target)) {
            return;
        }

        // Holds start and end offsets as consecutive pairs, e.g. target "A" in "A and A" gives [0,
        // 1, 6, 7].
        List<Integer> pairList = new ArrayList<>();
        int index = 0;

        while (index != -1) {
            index = allText.indexOf(target, index);
            if (index != -1) {
                pairList.add(index);
                index = index + target.length();
                pairList.add(index);
            }
        }

        // The ++i inside the call consumes the end offset, so each iteration handles one pair: for
        // [0, 1, 6, 7] the spans cover [0,1) and [6,7).
        for (int i = 0; i < pairList.size(); i++) {
            spannableString.setSpan(new LoggableSpan(getContext(), url), pairList.get(i), pairList.get(++i),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * 设置透明状态栏
     */
    public static void setTranslucentStatusForDialog(Dialog dialog) {
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                // This flag is needed for setStatusBarColor to take effect, so the bar becomes
                // transparent over the content laid out beneath it.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background define the visible
            // shape, while the 0.7 dim darkens the screen behind the dialog.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.7f);
        }

        setTranslucentStatusForDialog(this);

        setContentView(R.layout.common_boot_permission_dialog);

        TextView titleTv = findViewById(com.ctrip.ct.corpdebug.R.id.tv_title);
        titleTv.setText(getContext().getString(R.string.service_agreement_and_privacy_policy_title));

        TextView contentTv = findViewById(R.id.common_boot_permission_content_tv);
        // LinkMovementMethod is required for ClickableSpan clicks to reach the spans; without it
        // the phrases are only drawn.
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());
        String allText = getContext().getString(R.string.service_agreement_and_privacy_policy_content);
        SpannableString fullSpannableString = new SpannableString(allText);
        String serviceAgreement = getContext().getString(R.string.service_agreement);
        initSpanStyle(fullSpannableString, allText, serviceAgreement, "login.html#/Login/serviceAgreement");
        String privacyPolicy = getContext().getString(R.string.privacy_policy);
        initSpanStyle(fullSpannableString, allText, privacyPolicy, "login.html#/Login/servicePrivacy");
        contentTv.setText(fullSpannableString);

        TextView positiveTv = findViewById(R.id.common_boot_permission_positive_btn);
        positiveTv.setText(getContext().getString(com.ctrip.ct.corpdebug.R.string.string_agree));
        // The listener field is read at click time, not when this lambda is created, so a listener
        // set after onCreate still takes effect; with no listener the click does nothing.
        positiveTv.setOnClickListener(v -> {
            if (mOnPositiveButtonClickListener != null) {
                mOnPositiveButtonClickListener.onClick(v);
            }
        });

        TextView negativeTv = findViewById(R.id.common_boot_permission_negative_btn);
        negativeTv.setText(getContext().getString(com.ctrip.ct.corpdebug.R.string.string_refuse));
        negativeTv.setOnClickListener(v -> {
            if (mOnNegativeButtonClickListener != null) {
                mOnNegativeButtonClickListener.onClick(v);
            }
        });
    }

    public void setOnNegativeButtonClickListener(View.OnClickListener onNegativeButtonClickListener) {
        this.mOnNegativeButtonClickListener = onNegativeButtonClickListener;
    }

    public void setOnPositiveButtonClickListener(View.OnClickListener onPositiveButtonClickListener) {
        this.mOnPositiveButtonClickListener = onPositiveButtonClickListener;
    }

    public static class LoggableSpan extends ClickableSpan {

        private String url;
        private Context context;

        public LoggableSpan(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            //文字色
            ds.setColor(Color.parseColor("#5269D9"));
            //去除下划线
            ds.setUnderlineText(false);

        }

        @Override
        public void onClick(@NonNull View widget) {
        }
    }
}
