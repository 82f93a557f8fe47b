package com.selvetix.group.host;

import com.selvetix.group.ui.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start command (build/start.sh): runs the app in its Robolectric host, opens LaunchActivity,
 * prints the screen after each step and reads one input line per thing a user or the page does:
 * <pre>
 *   tap ID_NAME                          tap the view with that id (on the window and page on top)
 *   tap "TEXT"                           tap the shown list or grid item, popup row, button or link
 *                                        span with that text
 *   tap item N                           tap the N-th item (from 1) of the shown list or grid
 *   back                                 press Back
 *   LeomaCore.Invoke(JSON)               the page's bridge call (also Height(), Width(), UserAgent())
 *   H5CommonPlugin.METHOD(ARG)           the page's plugin call; () for none
 *   navigate URL                         the user follows a link in the page to URL
 *   alert TEXT | confirm TEXT            the page calls alert(TEXT) / confirm(TEXT)
 *   console TEXT                         the page's console gets the error message TEXT
 *   geolocation                          the page asks for the device's position
 *   filechooser [MIME]                   the user taps the page's file input (accept MIME)
 *   chosen URI | chosen none             the other app the app started for a result answers
 *   storage KEY VALUE                    the page's localStorage holds KEY=VALUE
 *   grant PERMISSION...                  the user allowed these permissions earlier
 *   allow | deny                         the user answers the shown runtime permission prompt
 *   contact NAME NUMBER [EMAIL]          the user adds a contact to the phone ("NAME" with spaces)
 *   install PACKAGE...                   the user installs these apps (com.tencent.mm, com.sina.weibo,
 *                                        com.tencent.mobileqq, com.tencent.wework, com.eg.android.AlipayGphone)
 *   photo PATH                           a photo in the phone's gallery (DCIM/Camera)
 *   network wifi|4g|3g|2g|none           the device's network changes
 *   wait SECONDS                         time passes (the app's timers run)
 *   downloads                            the device's DownloadManager finishes the queued downloads
 *   crash [TEXT]                         an uncaught exception on the main thread
 *   files DIR                            list the app's private files/DIR (e.g. files CrashLog)
 *   restart                              the app's process starts again (after a crash)
 *   link URI                             another app opens URI (deep link into SplashActivity)
 *   pick PATH | pick                     the camera, gallery or file picker the app opened answers with
 *                                        the file at PATH (a camera writes it to its output Uri), or is
 *                                        cancelled
 *   location LAT LNG | gps on|off        the device's position / its GPS switch
 *   push TITLE|BODY|URI                  the push server's stand-in sends that message over the app's connection
 *   tap notification N                   the user taps notification N of the screen's list
 *   brand NAME                           the phone becomes huawei|honor|xiaomi|oppo|vivo's (at the next restart)
 *   vendor-push TITLE|BODY|URI           that maker's push service hands the message to the app
 *   quit
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.loadPages = true;
        new DeviceAnswers(host).device(true);
        PushDevice.pointAtServer();
        PhoneApps.everyPhone();
        TestContactsProvider.install();
        PhoneMedia.install();
        host.launch(LaunchActivity.class, null);
        show(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            System.out.println("> " + line);
            // a user takes a moment between two inputs
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
            try {
                step(host, line);
            } catch (Exception e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + cause);
            }
            show(host);
        }
    }

    static void step(AppHost host, String line) throws Exception {
        if (line.startsWith("tap notification ")) {
            host.tapNotification(Integer.parseInt(line.substring(17).trim()));
        } else if (line.startsWith("tap \"") && line.endsWith("\"") && line.length() > 6) {
            host.tapText(line.substring(5, line.length() - 1));
        } else if (line.startsWith("tap item ")) {
            host.tapItem(Integer.parseInt(line.substring(9).trim()));
        } else if (line.startsWith("tap ")) {
            host.tap(line.substring(4).trim());
        } else if (line.equals("back")) {
            host.back();
        } else if (line.startsWith("navigate ")) {
            host.navigate(rest(line));
        } else if (line.startsWith("alert ")) {
            System.out.println("returned: " + host.alert(rest(line)));
        } else if (line.startsWith("confirm ")) {
            System.out.println("returned: " + host.confirm(rest(line)));
        } else if (line.startsWith("console ")) {
            System.out.println("returned: " + host.console(rest(line)));
        } else if (line.equals("geolocation")) {
            host.geolocation();
        } else if (line.equals("filechooser") || line.startsWith("filechooser ")) {
            System.out.println("returned: " + host.fileChooser(line.equals("filechooser") ? null : rest(line)));
        } else if (line.startsWith("chosen ")) {
            host.answerOtherApp(rest(line).equals("none") ? null : rest(line));
        } else if (line.startsWith("storage ")) {
            String[] kv = rest(line).split("\\s+", 2);
            android.webkit.WebView page = host.webView();
            if (page == null) {
                throw new IllegalStateException("no web view on screen");
            }
            ((ShadowRecordingWebView) org.robolectric.shadow.api.Shadow.extract(page)).localStorage
                    .put(kv[0], kv.length > 1 ? kv[1] : "");
        } else if (line.startsWith("grant ")) {
            org.robolectric.Shadows.shadowOf(host.app()).grantPermissions(rest(line).split("\\s+"));
        } else if (line.equals("allow") || line.equals("deny")) {
            new DeviceAnswers(host).answerPermissions(line.equals("allow"));
        } else if (line.startsWith("contact ")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\"[^\"]*\"|\\S+)\\s+(\\S+)(?:\\s+(\\S+))?").matcher(rest(line));
            if (!m.matches()) {
                throw new IllegalArgumentException("contact NAME NUMBER [EMAIL]");
            }
            System.out.println("added: " + TestContactsProvider.add(m.group(1).replace("\"", ""), m.group(2), m.group(3)));
        } else if (line.startsWith("install ")) {
            for (String packageName : rest(line).split("\\s+")) {
                PhoneApps.install(packageName);
            }
        } else if (line.startsWith("photo ")) {
            System.out.println("added: " + PhoneMedia.addPhoto(new java.io.File(rest(line))));
        } else if (line.startsWith("network ")) {
            host.network(rest(line));
        } else if (line.startsWith("wait ")) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
                    .idleFor(java.time.Duration.ofMillis((long) (Double.parseDouble(rest(line)) * 1000)));
            host.settle();
        } else if (line.equals("crash") || line.startsWith("crash ")) {
            System.out.println(host.crash(line.equals("crash") ? "crash caused by the host" : rest(line)));
        } else if (line.equals("downloads")) {
            System.out.println("finished: " + host.completeDownloads());
        } else if (line.startsWith("files ")) {
            java.io.File dir = new java.io.File(host.app().getFilesDir(), rest(line));
            String[] names = dir.list();
            System.out.println("files/" + rest(line) + ": " + (names == null ? "(none)" : java.util.Arrays.toString(names)));
        } else if (line.equals("restart")) {
            PushDevice.newProcess(host);
            host.restart(LaunchActivity.class, null);
        } else if (line.startsWith("push ")) {
            PushDevice.push(host, rest(line));
        } else if (line.startsWith("vendor-push ")) {
            PushDevice.vendorPush(host, rest(line));
        } else if (line.startsWith("brand ")) {
            PushDevice.brand(rest(line));
        } else if (line.equals("pick") || line.startsWith("pick ")) {
            new DeviceAnswers(host).pick(line.equals("pick") ? null : new java.io.File(rest(line)));
        } else if (line.startsWith("location ")) {
            String[] latLng = rest(line).split("\\s+");
            android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(latLng[0]));
            location.setLongitude(Double.parseDouble(latLng[1]));
            location.setTime(System.currentTimeMillis());
            org.robolectric.Shadows.shadowOf((android.location.LocationManager) host.app().getSystemService(android.content.Context.LOCATION_SERVICE))
                    .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, location);
        } else if (line.startsWith("gps ")) {
            org.robolectric.Shadows.shadowOf((android.location.LocationManager) host.app().getSystemService(android.content.Context.LOCATION_SERVICE))
                    .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, rest(line).equals("on"));
        } else if (line.startsWith("link ")) {
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(rest(line)));
            intent.setPackage(host.app().getPackageName());
            android.content.pm.ResolveInfo target = host.app().getPackageManager().resolveActivity(intent, 0);
            if (target == null) {
                throw new IllegalStateException("no activity of the app takes " + rest(line));
            }
            intent.setClassName(host.app(), target.activityInfo.name);
            host.launch(Class.forName(target.activityInfo.name).asSubclass(android.app.Activity.class), intent);
        } else {
            int dot = line.indexOf('.');
            int open = line.indexOf('(');
            if (dot < 0 || open < dot || !line.endsWith(")")) {
                throw new IllegalArgumentException("unknown input: " + line);
            }
            String argument = line.substring(open + 1, line.length() - 1).trim();
            if (argument.length() > 1 && argument.startsWith("'") && argument.endsWith("'")) {
                argument = argument.substring(1, argument.length() - 1);
            }
            Object result = host.callPage(line.substring(0, dot), line.substring(dot + 1, open),
                    argument.isEmpty() ? null : argument);
            System.out.println("returned: " + result);
        }
    }

    private static String rest(String line) {
        return line.substring(line.indexOf(' ') + 1).trim();
    }

    static void show(AppHost host) {
        for (String js : host.evaluated()) {
            if (js.length() > 300) {
                js = js.substring(0, 200) + " ... (" + js.length() + " characters)";
            }
            System.out.println("page evaluates: " + js);
        }
        System.out.print(host.screen());
        System.out.flush();
    }
}
