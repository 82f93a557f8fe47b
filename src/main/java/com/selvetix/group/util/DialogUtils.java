/*
 * Static helpers that build and show the app's dialogs, pickers, notifications, toasts, window
 * overlays and popups, using platform widgets and the IOSConfirm builder. Most dialog methods
 * follow one pattern. They build with cancelable turned off, fill in the title and message, and
 * map a varargs listener array onto buttons by position (first to positive, second to negative).
 * They then show the dialog inside a try that only prints failures, so a bad context leaves
 * nothing on screen and no error reaches the caller. Convenience overloads fill defaults such as
 * the current date or time, OK/Cancel labels or indeterminate progress, then delegate to the
 * fullest overload. The two IOSConfirm dialogs resolve their text through MyContextWrapper.
 */
package com.selvetix.group.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.corpfoundation.ui.IOSConfirm;
import com.selvetix.group.model.event.debug.ReLocateEvent;
import com.selvetix.group.ui.activity.BaseCorpActivity;
import com.selvetix.group.ui.activity.WebViewActivity;
import com.selvetix.group.ui.fragment.WebViewComponent;
import com.selvetix.group.ui.widget.CustomDialog;
import com.selvetix.htkjtrip.R;

import java.util.Calendar;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

/**
 * UI方面Utility
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class DialogUtils {

    private static final String TAG = DialogUtils.class.getName();

    /**
     * Builds a two-button IOSConfirm and shows it. The positive button clears the WebView cache
     * when the activity is a WebViewActivity, then exits the app. Returns the shown dialog, or
     * null when show throws, so callers must check for null.
     */
    public static Dialog showConfirmExitAppDialog(final Activity activity) {
        Objects.requireNonNull(activity, "activity can't be null");

        IOSConfirm.Builder builder_2 = new IOSConfirm.Builder(activity);
        // Every label is resolved through a context wrapped with Config.CURRENT_LANGUAGE, so the
        // text follows the app's chosen language rather than the activity's own resources.
        builder_2.setMessage(MyContextWrapper.wrap(CorpContextHolder.getContext(), Config.CURRENT_LANGUAGE).getResources().getString(R.string.exit_message));
        builder_2.setPositiveButton(MyContextWrapper.wrap(CorpContextHolder.getContext(), Config.CURRENT_LANGUAGE).getResources().getString(R.string.dialog_ok),
                new OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (activity instanceof WebViewActivity) {
                            WebViewComponent webViewComponent = ((WebViewActivity) activity).getLoadingWebView();
                            // getLoadingWebView can return null, in which case the cache step is
                            // skipped and exit still runs.
                            if (webViewComponent != null) {
                                webViewComponent.cleanWebViewCache();
                            }
                        }
                        // The app is exited before this dialog is cancelled.
                        ActivityUtils.exitApp(activity);
                        d.cancel();
                    }
                });
        builder_2.setNegativeButton(MyContextWrapper.wrap(CorpContextHolder.getContext(), Config.CURRENT_LANGUAGE).getResources().getString(R.string.dialog_cancel),
                new OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                    }
                });

        Dialog dialog = builder_2.createConfirm();
        try {
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Pairs with showNotification: pass the same id that was given to notify there.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * A non-cancelable alert with one OK button; the listener may be null, in which case the
     * button only dismisses.
     */
    public static void showAlert(Context context, String title, String message,
                                 OnClickListener positiveButtonClick) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, positiveButtonClick);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * listeners[0] is always read, and listeners[1] is read when hasNegative is true. Fewer
     * listeners throw ArrayIndexOutOfBoundsException, which the catch prints, and no dialog
     * appears.
     */
    public static void showAlert(Context context, boolean hasNegative, String title,
                                 String message, String positiveButton, String negativeButton,
                                 boolean isCancelable, OnClickListener... listeners) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setPositiveButton(positiveButton, listeners[0]);
            if (hasNegative) {
                builder.setNegativeButton(negativeButton, listeners[1]);
            }
            // Cancelable was already set to false above, so this only turns it on; passing false
            // keeps the back key from dismissing.
            if (isCancelable) {
                builder.setCancelable(isCancelable);
            }
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示确认框
     *
     * @param context
     * @param title   标题
     * @param message 提示信息
     * @param l       positive和negative btn的click事件处理器
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         OnClickListener... l) {
        // Null labels make the full overload fall back to the platform OK and Cancel strings.
        showConfirmDialog(context, title, message, null, null, l);
    }

    /**
     * 显示确认框
     *
     * @param context
     * @param title      标题
     * @param message    提示信息
     * @param positiveBt 肯定按钮Name
     * @param negativeBt 否定按钮name
     * @param l          positive和negative btn的click事件处理器
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         String positiveBt, String negativeBt, OnClickListener... l) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);
            // Null labels fall back to the platform's localized OK and Cancel strings taken from
            // the given context.
            if (positiveBt == null)
                positiveBt = context.getString(android.R.string.ok);

            if (negativeBt == null)
                negativeBt = context.getString(android.R.string.cancel);

            // The listener count picks the buttons. None gives a single positive button that only
            // dismisses. One gives a positive button plus a negative button that only dismisses.
            // Two or more bind the first two, and any extra listeners are ignored.
            if (l != null && l.length > 0) {
                builder.setPositiveButton(positiveBt, l[0]);
                if (l.length > 1) {
                    builder.setNegativeButton(negativeBt, l[1]);
                } else {
                    builder.setNegativeButton(negativeBt, null);
                }
            } else {
                builder.setPositiveButton(positiveBt, null);
            }
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 带单选框的确认框
     *
     * @param context
     * @param title           标题
     * @param message         提示信息
     * @param checkBtMsg      单选按钮name
     * @param onCheckListener
     */
    public static void showConfirmAndCheckDialog(Context context, String title, String message,
                                                 String checkBtMsg, OnConfirmAndCheckDialogClickListener... onCheckListener) {
        // Null labels make the full overload use the platform OK and Cancel strings.
        showConfirmAndCheckDialog(context, title, message, null, null, checkBtMsg, onCheckListener);
    }

    /**
     * 带单选框的确认框
     *
     * @param context
     * @param title           标题
     * @param message         提示信息
     * @param positiveBt      肯定按钮Name
     * @param negativeBt      否定按钮name
     * @param checkBtMsg      单选按钮name
     * @param onCheckListener
     */
    public static void showConfirmAndCheckDialog(
            Context context,
            String title,
            String message,
            String positiveBt,
            String negativeBt,
            String checkBtMsg,
            OnConfirmAndCheckDialogClickListener... onCheckListener) {


        try {
            // The content is built in code: a vertical layout holding the message text above a
            // checkbox, both white at 20dp. setPadding takes raw pixels, so the 5 here is 5px.
            LinearLayout sv = new LinearLayout(context);
            sv.setOrientation(LinearLayout.VERTICAL);
            int[] padding = new int[]{5, 5, 5, 5};
            sv.setPadding(padding[0], padding[1], padding[2], padding[3]);

            final TextView statementView = new TextView(context);
            statementView.setText(message);
            statementView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            statementView.setTextColor(Color.WHITE);

            final CheckBox checkBoxAutoLogin = new CheckBox(context);
            checkBoxAutoLogin.setText(checkBtMsg);
            checkBoxAutoLogin.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            checkBoxAutoLogin.setTextColor(Color.WHITE);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            sv.addView(statementView, layoutParams);
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            sv.addView(checkBoxAutoLogin, layoutParams);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setView(sv);

            // Same fallback rule as showConfirmDialog: null labels become the platform OK and
            // Cancel strings.
            if (positiveBt == null)
                positiveBt = context.getString(android.R.string.ok);

            if (negativeBt == null)
                negativeBt = context.getString(android.R.string.cancel);

            // Each platform listener is wrapped so the caller's callback also gets the checkbox
            // state. The count rule matches showConfirmDialog: none, one or two or more listeners.
            if (onCheckListener != null && onCheckListener.length > 0) {
                builder.setPositiveButton(positiveBt, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // isChecked is read when the button is clicked, so the callback sees the
                        // final state of the box, not its state when the dialog was built.
                        onCheckListener[0].onClick(dialog, which, checkBoxAutoLogin.isChecked());
                    }
                });
                if (onCheckListener.length > 1) {
                    builder.setNegativeButton(negativeBt, new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCheckListener[1].onClick(dialog, which,
                                    checkBoxAutoLogin.isChecked());
                        }
                    });
                } else {
                    builder.setNegativeButton(negativeBt, null);
                }
            } else {
                builder.setPositiveButton(positiveBt, null);
            }

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same listener-count rule as showConfirmDialog, but labels have no fallback, and a null label
     * is handed to the builder as is.
     */
    public static void showDialog(Context context, String title, View view, String positiveBt,
                                  String negativeBt, OnClickListener... l) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setView(view);
            if (l != null && l.length > 0) {
                builder.setPositiveButton(positiveBt, l[0]);
                if (l.length > 1) {
                    builder.setNegativeButton(negativeBt, l[1]);
                } else {
                    builder.setNegativeButton(negativeBt, null);
                }
            } else {
                builder.setPositiveButton(positiveBt, null);
            }
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show 日期选择框
     *
     * @param mContext
     * @param callBack
     */
    public static void showDatePickerDialog(Context mContext, DatePickerDialog.OnDateSetListener callBack) {
        // Calendar.MONTH is zero-based, and the overload below expects a one-based month and
        // subtracts one. In March, Calendar.MONTH gives 2, this passes 3, and the picker gets 2
        // back.
        Calendar calendar = Calendar.getInstance();
        showDatePickerDialog(mContext, callBack, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Show 日期选择框
     *
     * @param mContext
     * @param callBack
     * @param iYear
     * @param iMonth
     * @param iDay
     */
    public static void showDatePickerDialog(Context mContext,
                                            DatePickerDialog.OnDateSetListener callBack, int iYear,
                                            int iMonth, int iDay) {
        // iMonth is one-based here; DatePickerDialog takes a zero-based month, hence the
        // subtraction.
        new DatePickerDialog(mContext, callBack
                , iYear, iMonth - 1, iDay).show();
    }

    /**
     * Opens at the current hour and minute in 24-hour mode.
     */
    public static void showTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack) {
        Calendar calendar = Calendar.getInstance();
        showTimePickerDialog(context, callBack, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true);
    }

    public static void showTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack,
                                            boolean is24Hour) {
        // Current hour and minute, with the clock mode chosen by the caller.
        Calendar calendar = Calendar.getInstance();
        showTimePickerDialog(context, callBack, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), is24Hour);
    }

    public static void showTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack,
                                            int hour, int minute) {
        // The caller gives the time; 24-hour mode is fixed.
        showTimePickerDialog(context, callBack, hour, minute, true);
    }

    public static void showTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack,
                                            int hour, int minute, boolean is24Hour) {
        new TimePickerDialog(context, callBack, hour, minute, is24Hour).show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showNotification(Context context, String title, String message,
                                        Class<?> responseActivity, int notification_id ) {
        // The post time is also stored in the intent as the "id" extra, as a string, so the opened
        // activity can read it.
        Notification.Builder builder = new Notification.Builder(context);
        long when = Calendar.getInstance().getTimeInMillis();
        builder.setWhen(when);
        Intent contentIntent = new Intent(context, responseActivity);
        contentIntent.putExtra("id", String.valueOf(when));
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 plus FLAG_UPDATE_CURRENT means intents for the same activity class share
        // one PendingIntent. Each new notification replaces the extras, so tapping an older
        // notification delivers the newest "id".
        PendingIntent contentPenIntent = PendingIntent.getActivity(context, 0, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel removes the notification once it is tapped.
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentPenIntent);

        Notification notification = builder.build();

        NotificationManager notifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same notification_id replaces the existing notification instead
        // of adding a second one.
        notifyManager.notify(notification_id, notification);
    }

    /**
     * show progress dialog
     *
     * @param context
     * @param message             Message
     * @param onCancelListener
     * @return progress deal
     */
    public static ProgressDialog showProgressDialog(Context context, String message,
                                                    OnCancelListener onCancelListener) {
        // Shows an indeterminate spinner; the max of 100 is passed but only takes effect in
        // horizontal mode.
        return DialogUtils.showProgressDialog(context, message, true, 100,
                onCancelListener);
    }

    /**
     * 创造一个progress dialog
     *
     * @param context
     * @param message      Message
     * @param onCancelListener
     * @return progress deal
     */
    public static ProgressDialog createProgressDialog(Context context, String message,
                                                      OnCancelListener onCancelListener) {
        // Returns a configured spinner that has not been shown yet; the caller decides when to
        // show it.
        return DialogUtils.createProgressDialog(context, message, true, 100, onCancelListener);
    }

    public static ProgressDialog createProgressDialog(Context context, String message,
                                                      boolean indeterminate, int max, OnCancelListener onCancelListener) {
        // Touching outside does not cancel the dialog. The back key can still cancel it, since
        // cancelable is never turned off here, and that triggers onCancelListener.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("");
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.setCanceledOnTouchOutside(false);
        // Indeterminate gives a spinner and max is ignored. Otherwise a horizontal bar runs from 0
        // to max, and the caller advances it with setProgress.
        if (indeterminate) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            progressDialog.setMax(max);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        progressDialog.setOnCancelListener(onCancelListener);
        return progressDialog;
    }

    public static ProgressDialog showProgressDialog(Context context, String message, boolean indeterminate,
                                                    int max, OnCancelListener onCancelListener) {
        // The dialog is returned even when show throws, so it may not be on screen;
        // dismissProgressDialog copes with that.
        ProgressDialog progressDialog = createProgressDialog(context, message, indeterminate, max, onCancelListener);

        try {
            progressDialog.show();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return progressDialog;
    }

    /**
     * Accepts null and swallows dismiss failures, so it can be called without first checking
     * whether the dialog was shown.
     */
    public static void dismissProgressDialog(ProgressDialog progressDialog) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every toast helper centers its toast on screen. The int overloads take a string resource id,
     * not a number to display.
     */
    public static void showToastShort(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToastShort(Context context, int text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToastLong(Context context, int text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToastLong(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /*插入view到Window中去*/
    public static void addView(View view, ViewGroup.LayoutParams layoutParams) {
        // Uses the application context's WindowManager, so the view is not tied to any activity.
        // Unlike removeView, errors from addView reach the caller.
        WindowManager wm = (WindowManager) CorpConfig.appContext.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(view, layoutParams);
    }

    /*从Window中移除view*/
    public static void removeView(View view) {
        WindowManager wm = (WindowManager) CorpConfig.appContext.getSystemService(Context.WINDOW_SERVICE);
        try {
            // Failures, for example removing a view that was never added, are printed and
            // swallowed.
            wm.removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showPopupDropDown(Context context, View anchor,
                                         View view, int width, int height, int xOff, int yOff,
                                         final PopupWindow.OnDismissListener dismissListener) {

        // A null anchor returns silently and no popup is created.
        if (anchor == null) {
            return;
        }
        try {
            PopupWindow popupWindow = new PopupWindow(view, width, height);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // 响应点击外部区域事件
            popupWindow.setOutsideTouchable(true);
            // 响应点击popupwindow内的按钮
            popupWindow.setFocusable(true);
            popupWindow.setClippingEnabled(true);
            // The listener passed to the popup is always a wrapper, so dismissListener may be
            // null.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                }
            });
            // The popup is placed below the anchor, shifted by xOff and yOff in pixels.
            popupWindow.showAsDropDown(anchor, xOff, yOff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnWheelDialogDismissListener {
        void onDismiss(int selectedPosition);
    }

    /**
     * Used by showConfirmAndCheckDialog, which passes the checkbox state at click time along with
     * the usual dialog and button index.
     */
    public interface OnConfirmAndCheckDialogClickListener {
        void onClick(DialogInterface dialog, int which, boolean checked);
    }

    /**
     * 加载loading
     */
    public static Dialog showLoadingDialog(Activity context) {
        // The root of R.layout.progress_round must be an ImageView, or the cast throws. The rotate
        // animation is attached before the dialog is shown.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ImageView loadingView = (ImageView) layoutInflater.inflate(R.layout.progress_round, null);
        Animation pAnimation = AnimationUtils.loadAnimation(context, R.anim.frame_loading_rotate);
        loadingView.setAnimation(pAnimation);
        Dialog progressDialog = new CustomDialog(context);
        // The dialog cannot be cancelled by the user, so the caller must keep the returned dialog
        // and dismiss it. show is not wrapped in a try here, so its errors reach the caller.
        progressDialog.setCancelable(false);
        progressDialog.addContentView(loadingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressDialog.show();
        return progressDialog;

    }

    public static void showLocationTipsDialog() {
        // Defaults to the system location source settings screen.
        showLocationTipsDialog(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    public static void showLocationTipsDialog(final String action) {
        // The dialog is anchored to the activity CorpEngine reports as the current web activity,
        // and that activity receives the settings result.
        final Activity activity = CorpEngine.currentWebActivity();
        IOSConfirm.Builder builder = new IOSConfirm.Builder(activity);
        builder.setMessage(MyContextWrapper.getContextWrapper().getResources().getString(R.string.dialog_not_open_gps_tips));
        builder.setPositiveButton(
                MyContextWrapper.getContextWrapper().getResources().getString(R.string.dialog_mot_open_gps_setting),
                new OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        Intent intent = new Intent(action);
                        // GPS_REQUEST_CODE lets that activity's result handler tell when the user
                        // comes back from the settings screen.
                        activity.startActivityForResult(intent, BaseCorpActivity.GPS_REQUEST_CODE);
                        d.cancel();
                    }
                });

        builder.setNegativeButton(MyContextWrapper.getContextWrapper().getResources().getString(
                R.string.ok_iknow), new OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Declining posts ReLocateEvent(false) on the default EventBus so subscribers can
                // react without waiting on location settings.
                EventBus.getDefault().post(new ReLocateEvent(false));
                d.cancel();
            }
        });
        Dialog dialog = builder.createConfirm();
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
