package com.selvetix.group.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's part for the app under Robolectric, and no more: starts the activities the
 * app asks Android to start, finishes the ones the app finishes, and reports what is on screen.
 * Used by the start command (StartApp) and by the tests.
 */
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app handed to other apps (dialer, browser, chooser ...). */
    public final List<Intent> external = new ArrayList<>();

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        settle();
        return controller.get();
    }

    /** Runs the main looper until the app is idle, starting and finishing activities as Android would. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                changed = true;
                start(next);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    if (!c.get().isDestroyed()) {
                        c.pause().stop().destroy();
                    }
                    stack.remove(i);
                    changed = true;
                    if (i == stack.size() && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).resume();
                    }
                }
            }
            if (!changed && !awaitMainLooperWork()) {
                return;
            }
        }
    }

    /** How long the app's background work (network, threads) may take to post back to the main thread. */
    public long quietMillis = 1500;

    private boolean awaitMainLooperWork() {
        long end = System.currentTimeMillis() + quietMillis;
        while (System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            external.add(intent);
            return;
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            if (!top.get().isFinishing()) {
                top.pause();
            }
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public WebView webView() {
        Activity top = top();
        return top == null ? null : find(top.getWindow().getDecorView(), WebView.class);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view with the given id name, in the shown dialog first, else in the top activity. */
    public void tap(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        View view = null;
        Dialog dialog = dialog();
        if (dialog != null && id != 0) {
            view = dialog.getWindow().getDecorView().findViewById(id);
        }
        if (view == null && top() != null && id != 0) {
            view = top().getWindow().getDecorView().findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + idName + " on screen");
        }
        view.performClick();
        settle();
    }

    public void back() {
        Activity top = top();
        if (top == null) {
            return;
        }
        boolean handled = top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                | top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        if (!handled) {
            top.onBackPressed();
        }
        settle();
    }

    /** Calls a method of a JavaScript interface object of the current web view, as the page would. */
    public Object callPage(String interfaceName, String method, String argument) throws Exception {
        WebView webView = webView();
        if (webView == null) {
            throw new IllegalStateException("no web view on screen");
        }
        Object target = shadowOf(webView).getJavascriptInterface(interfaceName);
        if (target == null) {
            throw new IllegalStateException("the page has no " + interfaceName);
        }
        Object result;
        if (argument == null) {
            Method m = target.getClass().getMethod(method);
            result = m.invoke(target);
        } else {
            Method m = target.getClass().getMethod(method, String.class);
            result = m.invoke(target, argument);
        }
        settle();
        return result;
    }

    /** The scripts the app evaluated in the current page since the last call. */
    public List<String> evaluated() {
        WebView webView = webView();
        if (webView == null) {
            return new ArrayList<>();
        }
        return ((ShadowRecordingWebView) Shadow.extract(webView)).takeEvaluated();
    }

    /** What is on screen: the top activity, the shown dialog's text and the web view's URL. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        sb.append("activity: ").append(top == null ? "(none)" : top.getClass().getName()).append('\n');
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        WebView webView = webView();
        if (webView != null) {
            sb.append("webview: ").append(shadowOf(webView).getLastLoadedUrl()).append('\n');
        }
        if (top != null && dialog == null) {
            String text = texts(top.getWindow().getDecorView());
            if (!text.isEmpty()) {
                sb.append("text: ").append(text).append('\n');
            }
        }
        for (Intent intent : external) {
            sb.append("handed to another app: ").append(intent).append('\n');
        }
        external.clear();
        return sb.toString();
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
