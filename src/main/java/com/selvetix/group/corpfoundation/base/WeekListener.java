/*
 * Wraps dialog show, cancel and dismiss listeners in objects that keep only a WeakReference to
 * them, so the dialog holding the wrapper does not keep the listener, or whatever it captures,
 * alive. Each callback looks the listener up at call time and forwards only if it has not been
 * collected.
 */
package com.selvetix.group.corpfoundation.base;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

public class WeekListener {

    /**
     * The three proxy overloads are chosen by the argument's static type, so an untyped null
     * literal does not compile without a cast.
     */
    public static WeekListener.WeakOnShowListener proxy(DialogInterface.OnShowListener listener) {
        return new WeekListener.WeakOnShowListener(listener);
    }


    public static class WeakOnShowListener implements DialogInterface.OnShowListener {
        private WeakReference<DialogInterface.OnShowListener> mRef;

        public WeakOnShowListener(DialogInterface.OnShowListener listener) {
            this.mRef = new WeakReference<>(listener);
        }


        @Override
        public void onShow(DialogInterface dialog) {
            // A null listener passed to the constructor also reads back null here, making the
            // wrapper a no-op.
            DialogInterface.OnShowListener listener = this.mRef.get();
            if (listener != null)
                listener.onShow(dialog);
        }
    }

    public static WeekListener.WeakOnCancelListener proxy(DialogInterface.OnCancelListener listener) {
        return new WeekListener.WeakOnCancelListener(listener);
    }


    public static class WeakOnCancelListener implements DialogInterface.OnCancelListener {
        private WeakReference<DialogInterface.OnCancelListener> mRef;

        public WeakOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.mRef = new WeakReference<>(listener);
        }


        @Override
        public void onCancel(DialogInterface dialog) {
            DialogInterface.OnCancelListener listener = this.mRef.get();
            if (listener != null)
                listener.onCancel(dialog);
        }
    }

    public static WeekListener.WeakOnDismissListener proxy(DialogInterface.OnDismissListener listener) {
        return new WeekListener.WeakOnDismissListener(listener);
    }

    public static class WeakOnDismissListener implements DialogInterface.OnDismissListener {
        private WeakReference<DialogInterface.OnDismissListener> mRef;

        public WeakOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.mRef = new WeakReference<>(listener);
        }


        @Override
        public void onDismiss(DialogInterface dialog) {
            DialogInterface.OnDismissListener listener = this.mRef.get();
            if (listener != null)
                listener.onDismiss(dialog);
        }
    }
}
