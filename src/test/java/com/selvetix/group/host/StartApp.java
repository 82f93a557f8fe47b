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
 *   tap ID_NAME                          tap the view with that id
 *   back                                 press Back
 *   LeomaCore.Invoke(JSON)               the page's bridge call (also Height(), Width(), UserAgent())
 *   H5CommonPlugin.METHOD(ARG)           the page's plugin call; () for none
 *   quit
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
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
        if (line.startsWith("tap ")) {
            host.tap(line.substring(4).trim());
        } else if (line.equals("back")) {
            host.back();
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

    static void show(AppHost host) {
        for (String js : host.evaluated()) {
            System.out.println("page evaluates: " + js);
        }
        System.out.print(host.screen());
        System.out.flush();
    }
}
