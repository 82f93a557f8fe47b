package com.selvetix.group.corpfoundation.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvetix.htkjtrip.corpfoundation.R;

/**
 * An iOS-style dialog: a rounded white card with a centred message over one button (alert) or two
 * buttons side by side (confirm, negative on the left). Built with {@link Builder}; a button's
 * listener gets this dialog and DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE, and a button
 * without a listener just dismisses the dialog.
 */
public class IOSConfirm extends Dialog {

    private static final int CARD_WIDTH_DP = 270;
    private static final int BUTTON_HEIGHT_DP = 44;
    private static final int TEXT_COLOR = 0xFF333333;
    private static final int BUTTON_COLOR = 0xFF007AFF;
    private static final int LINE_COLOR = 0xFFDDDDDD;

    private IOSConfirm(Builder builder, boolean withNegative) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(buildContent(builder, withNegative), new ViewGroup.LayoutParams(
                dp(builder.context, CARD_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private View buildContent(Builder builder, boolean withNegative) {
        Context context = builder.context;
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(context, 12));
        card.setBackground(background);

        TextView message = new TextView(context);
        message.setId(R.id.ios_confirm_message);
        message.setText(builder.message);
        message.setTextColor(TEXT_COLOR);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setGravity(Gravity.CENTER);
        int padding = dp(context, 20);
        message.setPadding(padding, padding, padding, padding);
        card.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        card.addView(line(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        if (withNegative) {
            buttons.addView(button(context, R.id.ios_confirm_negative_btn, builder.negativeText, false,
                    builder.negativeListener, DialogInterface.BUTTON_NEGATIVE),
                    new LinearLayout.LayoutParams(0, dp(context, BUTTON_HEIGHT_DP), 1));
            buttons.addView(line(context), new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        buttons.addView(button(context, R.id.ios_confirm_positive_btn, builder.positiveText, true,
                builder.positiveListener, DialogInterface.BUTTON_POSITIVE),
                new LinearLayout.LayoutParams(0, dp(context, BUTTON_HEIGHT_DP), 1));
        card.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    private TextView button(Context context, int id, CharSequence text, boolean bold,
                            final DialogInterface.OnClickListener listener, final int which) {
        TextView button = new TextView(context);
        button.setId(id);
        button.setText(TextUtils.isEmpty(text) ? context.getString(bold ? android.R.string.ok : android.R.string.cancel) : text);
        button.setTextColor(BUTTON_COLOR);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        if (bold) {
            button.setTypeface(Typeface.DEFAULT_BOLD);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(IOSConfirm.this, which);
                } else {
                    dismiss();
                }
            }
        });
        return button;
    }

    private static View line(Context context) {
        View line = new View(context);
        line.setBackgroundColor(LINE_COLOR);
        return line;
    }

    private static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static class Builder {

        private final Context context;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * A dialog with the message and the positive button only.
         */
        public IOSConfirm createAlert() {
            return new IOSConfirm(this, false);
        }

        /**
         * A dialog with the message, the negative and the positive button.
         */
        public IOSConfirm createConfirm() {
            return new IOSConfirm(this, true);
        }
    }
}
