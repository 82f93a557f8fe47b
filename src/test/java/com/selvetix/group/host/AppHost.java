package com.selvetix.group.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import android.os.Looper;
import android.view.KeyEvent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Plays the device's part for the app under Robolectric, and no more: starts the activities the
 * app asks Android to start, finishes the ones the app finishes, and reports what is on screen.
 * Used by the start command (StartApp) and by the tests.
 */
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The app's started services that have not stopped, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;
    /** The notifications the app posted, in order (numbered from 1 on screen). */
    private final List<Notification> posted = new ArrayList<>();
    /** Intents the app handed to other apps (dialer, browser, chooser ...). */
    public final List<Intent> external = new ArrayList<>();

    public AppHost() {
        // the device has the media the app plays (the scanner's beep ...)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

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

    /**
     * Runs the main looper until the app is idle, starting and finishing activities and starting
     * the app's services as Android would.
     */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = loadPages && WebEngine.startWaiting();
            // Robolectric hands back the most recent start first; Android starts them in order
            List<Intent> started = new ArrayList<>();
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                started.add(0, next);
            }
            for (Intent intent : started) {
                changed = true;
                start(intent);
            }
            Intent service;
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                changed = true;
                startService(service);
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

    /**
     * Whether the host plays the WebView engine: page loads the app asks for call its WebViewClient
     * (WebEngine). Off by default; the start command turns it on.
     */
    public boolean loadPages;
    /** How long a settle waits for a page document still being fetched. */
    public long pageWaitMillis = 15000;
    /** What the page got back from the app (dialog answers, permission answers, chosen files). */
    public final List<String> pageEvents = new ArrayList<>();

    private boolean awaitMainLooperWork() {
        long end = System.currentTimeMillis() + quietMillis;
        long pageEnd = System.currentTimeMillis() + pageWaitMillis;
        while (System.currentTimeMillis() < end
                || (loadPages && WebEngine.inFlight.get() > 0 && System.currentTimeMillis() < pageEnd)) {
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
        if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the system's permission prompt: see permissionPrompt()
        }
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
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            // the task's running instance comes to the front and gets the intent
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> running = stack.get(i);
                if (running.get().getClass() == cls && !running.get().isFinishing()) {
                    stack.remove(i);
                    stack.add(running);
                    running.newIntent(intent).resume();
                    return;
                }
            }
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Android creates the service once (again after it stopped itself) and hands it each start. */
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            android.content.pm.ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        ServiceController<? extends Service> running = services.get(component.getClassName());
        if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
            if (running != null) {
                running.destroy();
            }
            try {
                running = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                return;
            }
            services.put(component.getClassName(), running);
        }
        running.withIntent(intent).startCommand(0, ++serviceStarts);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Permission prompts the user answered (allow or deny). */
    final java.util.Set<ShadowActivity.PermissionsRequest> answeredPrompts =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** The system's runtime permission prompt shown over the top screen, null when none. */
    public ShadowActivity.PermissionsRequest permissionPrompt() {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        return request == null || answeredPrompts.contains(request) ? null : request;
    }

    /** The latest dialog, if it shows over the top activity. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && windows().contains(dialog.getWindow().getDecorView())) {
                return dialog;
            }
        }
        return null;
    }

    public WebView webView() {
        Activity top = top();
        return top == null ? null : (WebView) shown(top.getWindow().getDecorView(), WebView.class::isInstance);
    }

    /**
     * The windows on screen, the top-most first: the top activity's popups and dialogs (latest
     * shown on top), then the activity's own window. Each is given by its root view.
     */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        Activity top = top();
        if (top == null) {
            return windows;
        }
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            Context context = root.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == top && root != top.getWindow().getDecorView() && root.getVisibility() == View.VISIBLE) {
                windows.add(root);
            }
        }
        windows.add(top.getWindow().getDecorView());
        return windows;
    }

    /**
     * The top-most shown view under view that matches: later children are drawn over earlier ones,
     * so they are searched first; views not shown (and what they hold) are skipped.
     */
    private static View shown(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = shown(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return match.test(view) ? view : null;
    }

    /**
     * The top-most shown view that matches in the windows a finger reaches: from the top window
     * down to the first that keeps every touch (touch-modal: a dialog's, a popup's), as a phone does.
     */
    private View reach(Predicate<View> match) {
        for (View window : windows()) {
            View found = shown(window, match);
            if (found != null || (params(window).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0) {
                return found;
            }
        }
        return null;
    }

    /** The window's attributes (a window not yet added has the defaults). */
    private static WindowManager.LayoutParams params(View window) {
        return window.getLayoutParams() instanceof WindowManager.LayoutParams
                ? (WindowManager.LayoutParams) window.getLayoutParams() : new WindowManager.LayoutParams();
    }

    /** Taps the view with the given id name: the one a finger reaches (top-most window, page on top). */
    public void tap(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        View view = id == 0 ? null : reach(v -> v.getId() == id);
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + idName + " on screen");
        }
        view.performClick();
        settle();
    }

    /**
     * A finger on the shown text: a link span with that text, a list or grid item, a popup's row
     * or a button (the clickable view or the item under the finger), in the top-most window.
     */
    public void tapText(String text) {
        View view = reach(v -> v instanceof TextView
                && (text.equals(((TextView) v).getText().toString().trim()) || span((TextView) v, text) != null));
        if (view == null) {
            throw new IllegalArgumentException("no text \"" + text + "\" on screen");
        }
        ClickableSpan span = span((TextView) view, text);
        if (span != null) {
            span.onClick(view);
        } else {
            press(view);
        }
        settle();
    }

    /** A finger on the n-th item (from 1) of the shown list or grid that a finger reaches. */
    public void tapItem(int n) {
        View list = reach(AppHost::isList);
        if (list == null) {
            throw new IllegalArgumentException("no list or grid on screen");
        }
        int first = list instanceof AdapterView ? ((AdapterView<?>) list).getFirstVisiblePosition() : 0;
        View item = ((ViewGroup) list).getChildAt(n - 1 - first);
        if (item == null) {
            throw new IllegalArgumentException("item " + n + " is not shown");
        }
        press(item);
        settle();
    }

    private static boolean isList(View view) {
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            if (c == AdapterView.class || c.getName().equals("androidx.recyclerview.widget.RecyclerView")) {
                return true;
            }
        }
        return false;
    }

    private static ClickableSpan span(TextView view, String text) {
        if (!(view.getText() instanceof Spanned)) {
            return null;
        }
        Spanned spanned = (Spanned) view.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (text.equals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().trim())) {
                return span;
            }
        }
        return null;
    }

    /** The touch lands on view: the first clickable view from it up takes it, or the list it is an item of. */
    private static void press(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new IllegalArgumentException("nothing there takes a tap");
    }

    /**
     * Presses Back: the key goes down and up to the top-most window that takes keys (a popup, a
     * dialog, else the activity); that window's own key handling does the rest (an activity's
     * calls onBackPressed when it took the key down and nothing else did).
     */
    public void back() {
        for (View window : windows()) {
            if ((params(window).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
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

    /**
     * What is on screen: the top activity, the shown dialog's text, the web view's URL and the
     * notifications the app posted that are still shown (numbered in posting order).
     */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        sb.append("activity: ").append(top == null ? "(none)" : top.getClass().getName()).append('\n');
        for (View window : windows()) {
            if (params(window).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) {
                sb.append("popup: ").append(texts(window)).append('\n');
            }
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        WebView webView = webView();
        if (webView != null) {
            sb.append("webview: ").append(shadowOf(webView).getLastLoadedUrl()).append('\n');
            ShadowRecordingWebView page = Shadow.extract(webView);
            if (loadPages && page.title != null) {
                sb.append("page: ").append(page.title).append('\n');
            }
        }
        ShadowActivity.PermissionsRequest prompt = permissionPrompt();
        if (prompt != null) {
            sb.append("permission prompt: ").append(String.join(" ", prompt.requestedPermissions)).append('\n');
        }
        ClipData clip = ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        String clipboard = clip == null || clip.getItemCount() == 0 ? null
                : clip.getDescription().getLabel() + " | " + clip.getItemAt(0).coerceToText(app());
        if (clipboard != null && !clipboard.equals(shownClipboard)) {
            sb.append("clipboard: ").append(clipboard).append('\n');
            shownClipboard = clipboard;
        }
        for (String event : pageEvents) {
            sb.append("page gets: ").append(event).append('\n');
        }
        pageEvents.clear();
        if (top != null && dialog == null) {
            String text = texts(top.getWindow().getDecorView());
            if (!text.isEmpty()) {
                sb.append("text: ").append(text).append('\n');
            }
        }
        for (Intent intent : external) {
            Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            sb.append("handed to another app: ").append(intent)
                    .append(chosen == null ? "" : " choosing an app for " + chosen.toUri(0)).append('\n');
        }
        external.clear();
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        for (Notification notification : shown) {
            if (!posted.contains(notification)) {
                posted.add(notification);
            }
        }
        for (int i = 0; i < posted.size(); i++) {
            Notification n = posted.get(i);
            if (shown.contains(n)) {
                sb.append("notification: ").append(i + 1).append(' ').append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
        return sb.toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The user taps notification n (as numbered on screen): the system fires its content intent
     * and, for an auto-cancel notification, removes it.
     */
    public void tapNotification(int n) throws Exception {
        Notification notification = n >= 1 && n <= posted.size() ? posted.get(n - 1) : null;
        for (android.service.notification.StatusBarNotification shown : shadowOf(notifications()).getActiveNotifications()) {
            if (shown.getNotification() == notification) {
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notifications().cancel(shown.getTag(), shown.getId());
                }
                notification.contentIntent.send();
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no notification " + n + " shown");
    }

    /** The clipboard's content when the screen last showed it. */
    private String shownClipboard;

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

    // ---- the page's side (the WebView engine's part) ----

    private WebView page() {
        WebView webView = webView();
        if (webView == null) {
            throw new IllegalStateException("no web view on screen");
        }
        return webView;
    }

    private String pageUrl(WebView webView) {
        String url = webView.getUrl();
        return url == null ? shadowOf(webView).getLastLoadedUrl() : url;
    }

    /** The user follows a link in the page: a page-initiated load of that URL. */
    public void navigate(String url) {
        WebEngine.follow(page(), url);
        settle();
    }

    /** The page calls alert(message); the answer comes when the user closes the app's dialog. */
    public boolean alert(final String message) {
        WebView webView = page();
        JsResult result = new JsResult(r -> pageEvents.add("alert(" + quote(message) + ") returned"));
        boolean handled = chrome(webView).onJsAlert(webView, pageUrl(webView), message, result);
        settle();
        return handled;
    }

    /** The page calls confirm(message); it gets true or false when the user answers the app's dialog. */
    public boolean confirm(final String message) {
        WebView webView = page();
        final JsResult[] holder = new JsResult[1];
        holder[0] = new JsResult(r -> pageEvents.add("confirm(" + quote(message) + ") returned " + holder[0].getResult()));
        boolean handled = chrome(webView).onJsConfirm(webView, pageUrl(webView), message, holder[0]);
        settle();
        return handled;
    }

    /** The page writes an error message to its console (as an uncaught script error does). */
    public boolean console(String message) {
        WebView webView = page();
        boolean handled = chrome(webView).onConsoleMessage(
                new ConsoleMessage(message, pageUrl(webView), 1, ConsoleMessage.MessageLevel.ERROR));
        settle();
        return handled;
    }

    /** The page asks for the device's position (navigator.geolocation). */
    public void geolocation() {
        WebView webView = page();
        Uri uri = Uri.parse(pageUrl(webView));
        String origin = uri.getScheme() + "://" + uri.getAuthority() + "/";
        chrome(webView).onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) ->
                pageEvents.add("geolocation for " + o + ": allow=" + allow + " retain=" + retain));
        settle();
    }

    /** The user taps the page's &lt;input type=file accept=...&gt;. */
    public boolean fileChooser(final String accept) {
        WebView webView = page();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{accept == null ? "" : accept};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(accept == null || accept.isEmpty() ? "*/*" : accept);
                return intent;
            }
        };
        boolean handled = chrome(webView).onShowFileChooser(webView,
                uris -> pageEvents.add("file chooser returned " + java.util.Arrays.toString(uris)), params);
        settle();
        return handled;
    }

    /**
     * The other app the top activity started for a result answers: with that content URI, or
     * cancelled when uri is null (the system file chooser, camera ...).
     */
    public void answerOtherApp(String uri) {
        Activity top = top();
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        if (asked == null) {
            throw new IllegalStateException("the app is not waiting for another app's answer");
        }
        Intent data = uri == null ? null : new Intent().setData(Uri.parse(uri));
        shadow.receiveResult(asked.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        settle();
    }

    private static WebChromeClient chrome(WebView webView) {
        WebChromeClient client = ((ShadowRecordingWebView) Shadow.extract(webView)).getWebChromeClient();
        return client != null ? client : new WebChromeClient();
    }

    private static String quote(String text) {
        return ShadowRecordingWebView.quote(text);
    }

    // ---- device events ----

    /** The device's network changes: wifi, 4g, 3g, 2g or none; the system broadcasts it. */
    public void network(String type) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        switch (type.toLowerCase(java.util.Locale.ROOT)) {
            case "wifi":
                info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                break;
            case "4g":
                info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
                break;
            case "3g":
                info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED);
                break;
            case "2g":
                info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED);
                break;
            case "none":
                info = null;
                break;
            default:
                throw new IllegalArgumentException("network wifi|4g|3g|2g|none");
        }
        shadowOf(manager).setActiveNetworkInfo(info);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** Thrown instead of ending the JVM when the app ends its process. */
    public static final class ProcessEnded extends SecurityException {
        public final int status;

        ProcessEnded(int status) {
            super("the app ended its process (exit " + status + ")");
            this.status = status;
        }
    }

    /**
     * An uncaught exception on the main thread: the runtime hands it to the process's default
     * handler (the app's), which may end the process; the process's activities are then gone.
     */
    public String crash(String message) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        RuntimeException crash = new RuntimeException(message);
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ProcessEnded(status);
            }
        });
        String outcome = "the process went on";
        try {
            if (handler != null) {
                handler.uncaughtException(Looper.getMainLooper().getThread(), crash);
            }
        } catch (ProcessEnded ended) {
            outcome = ended.getMessage();
            endProcess();
        } finally {
            System.setSecurityManager(before);
        }
        return outcome;
    }

    /**
     * The process is gone: its activities, services, lifecycle callbacks and the receivers it
     * registered with it (the manifest's receivers stay declared).
     */
    public void endProcess() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isDestroyed()) {
                activity.finish();
                stack.get(i).pause().stop().destroy();
            }
        }
        stack.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        List<?> callbacks = ReflectionHelpers.getField(app(), "mActivityLifecycleCallbacks");
        synchronized (callbacks) {
            callbacks.clear();
        }
        List<String> declared = new ArrayList<>();
        try {
            for (android.content.pm.ActivityInfo receiver : app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), android.content.pm.PackageManager.GET_RECEIVERS).receivers) {
                declared.add(receiver.name);
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (org.robolectric.shadows.ShadowApplication.Wrapper registered : shadowOf(app()).getRegisteredReceivers()) {
            if (!declared.contains(registered.broadcastReceiver.getClass().getName())) {
                app().unregisterReceiver(registered.broadcastReceiver);
            }
        }
        ShadowDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new start of the app's process after it ended: Application.onCreate, then the launcher. */
    public <T extends Activity> T restart(Class<T> launcher, Intent intent) {
        if (!stack.isEmpty()) {
            endProcess();
        }
        app().onCreate();
        return launch(launcher, intent);
    }

    /**
     * The device's DownloadManager does the downloads the app queued: fetches each URL into its
     * destination file, marks it successful (or failed) and broadcasts its completion.
     * Returns how many finished.
     */
    public int completeDownloads() throws Exception {
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadow.extract(manager);
        int done = 0;
        for (long id = 0, seen = 0; seen < shadow.getRequestCount() && id < 1000; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) {
                continue;
            }
            seen++;
            ShadowDownloadManager.ShadowRequest state = Shadow.extract(request);
            if (state.getStatus() == DownloadManager.STATUS_SUCCESSFUL || state.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            long size = -1;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(state.getUri().toString()).openConnection();
                if (connection.getResponseCode() == 200) {
                    File file = new File(state.getDestination().getPath());
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                        size = in.transferTo(out);
                    }
                }
                connection.disconnect();
            } catch (IOException e) {
                size = -1;
            }
            File saved = new File(state.getDestination().getPath());
            File publicDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            if (size >= 0 && !saved.getParentFile().equals(publicDir)) {
                // a device's DownloadManager saves into the public Downloads folder of its shared
                // storage (Robolectric puts that folder outside its shared storage directory)
                publicDir.mkdirs();
                File moved = new File(publicDir, saved.getName());
                saved.renameTo(moved);
                ReflectionHelpers.callInstanceMethod(state, "setDestinationFromBase",
                        ReflectionHelpers.ClassParameter.from(File.class, publicDir),
                        ReflectionHelpers.ClassParameter.from(String.class, moved.getName()));
            }
            state.setStatus(size >= 0 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            state.setTotalSize(Math.max(size, 0));
            state.setBytesSoFar(Math.max(size, 0));
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            done++;
        }
        settle();
        return done;
    }
}
