/*
 * A Dialog whose cancel, dismiss and show listeners are held only through weak-reference wrappers
 * from WeekListener. The caller must keep its own strong reference to each listener; once nothing
 * else holds it, it may be garbage collected and the callback is skipped without error.
 */
package com.selvetix.group.corpfoundation.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class WeakDialog extends Dialog {

    public WeakDialog(@NonNull Context context) {
        super(context);
    }

    public WeakDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void setOnCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(WeekListener.proxy(listener));
    }

    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(WeekListener.proxy(listener));

    }


    @Override
    public void setOnShowListener(@Nullable DialogInterface.OnShowListener listener) {
        super.setOnShowListener(WeekListener.proxy(listener));
    }
}
