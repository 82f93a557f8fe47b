package com.selvetix.group.corpdebug.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ctrip.ct.corpdebug.R;

/**
 * Small pop-up with Copy and Delete actions for a long-pressed URL of the switch list.
 */
public class CopyDeletePopupWindow extends PopupWindow {

    public interface CopyDeleteListener {
        void onCopy();

        void onDelete();
    }

    private CopyDeleteListener listener;

    public CopyDeletePopupWindow(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setBackgroundColor(Color.DKGRAY);
        content.addView(action(context, context.getString(R.string.copy), true));
        content.addView(action(context, context.getString(R.string.delete), false));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    private TextView action(Context context, String text, final boolean copy) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(v -> {
            if (listener == null) {
                return;
            }
            if (copy) {
                listener.onCopy();
            } else {
                listener.onDelete();
            }
        });
        return view;
    }

    public void setListener(CopyDeleteListener listener) {
        this.listener = listener;
    }

    public void dismissPopupWindow() {
        if (isShowing()) {
            dismiss();
        }
    }
}
