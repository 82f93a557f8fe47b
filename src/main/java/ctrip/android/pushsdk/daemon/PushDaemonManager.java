/*
 * Keeps a helper executable named CPDaemon running alongside the app and relaunches it when
 * needed. StartDaemon fills the shared static fields (context, paths, package and process name,
 * uid, log settings), starts a background LocalServerSocket listener, then runs
 * CheckOrStartDaemon. That check greps ps output for the daemon path; if it finds nothing, it
 * copies the binary from assets into the app's files directory when absent and launches it through
 * sh with the collected values as arguments. Each accepted socket connection is read until it
 * closes, which triggers the same check-and-start path again.
 */
package ctrip.android.pushsdk.daemon;

import android.app.ActivityManager;
import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import ctrip.android.pushsdk.PushConfig;
import ctrip.android.pushsdk.PushLog;
import ctrip.android.pushsdk.PushSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 双进程守护实现
 * <p>
 * <br/>1. 从assets文件夹拷贝到私有目录 <br/>
 * <br/>2. 启动守护进程
 */
public final class PushDaemonManager {
    /**
     * Appended to the package name to form the abstract socket name, so a package p listens on
     * "p.localsocket".
     */
    private static final String SOCKET_SUFFIX = ".localsocket";
    private static final String ServiceName = "ctrip.android.pushsdk.PushService";
    /**
     * All following fields are static and filled by StartDaemon; every other method reads them, so
     * none is usable before StartDaemon has run.
     */
    private static Context context = null;
    private static String PackageName = "";
    private static String ProcessName = "";
    private static String logFilePath = "";
    private static String DaemonFileName = "CPDaemon";
    private static String FullPath = "";
    private static String LocalSocketName = "";
    private static int uid = 0;
    private static LocalServerSocket serverSocket;
    private static boolean isEnableLog = false;
    /**
     * Volatile because it is set in the synchronized starter and cleared on the listener thread
     * after a failure.
     */
    private static volatile boolean isServerRunning = false;

    /**
     * Check the daemon process if alive
     * */
    public static boolean CheckDaemonIsAlive() {
        // Returns true only when the ps output contains DaemonFileName; an empty FullPath
        // (StartDaemon not yet called) skips the shell and returns false.
        Process p = null;
        boolean result = false;
        try {
            String checkCMD = String.format("ps | grep %s", FullPath);
            PushLog.d("Daemon", "Check if Daemon is alive...");

            if (!FullPath.isEmpty()) {
                PushLog.d("Daemon", checkCMD);
                p = new ProcessBuilder()
                        .command("sh", "-c", checkCMD)
                        .redirectErrorStream(true)
                        .start();

                InputStream inputStream = p.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int b;

                // Reads the merged stdout and stderr byte by byte until the shell exits, so the
                // call blocks for the whole ps run.
                while ((b = inputStream.read()) != -1) {
                    outputStream.write(b);
                }

                byte[] b_res = outputStream.toByteArray();
                if (b_res.length > 0) {
                    String psResult = new String(b_res);

                    PushLog.d("Daemon", "ps result:\n" + psResult + "\n");
                    if (psResult.contains(DaemonFileName)) {
                        PushLog.d("Daemon", "Daemon is alive.");
                        result = true;
                    } else {
                        PushLog.d("Daemon", "Daemon is NOT alive.");
                    }
                } else {
                    PushLog.d("Daemon", "Daemon is NOT alive.");
                }
            }
        } catch (IOException e) {
            PushLog.e("Daemon", "Check process error:" + e.toString());
            e.printStackTrace();
        } finally {
            // The shell process is destroyed on every path, including after an IOException.
            if (p != null) {
                p.destroy();
            }
        }

        return result;
    }

    private static void CheckOrStartDaemon() {
        // A copy failure is only logged; DoStartDaemon is still attempted afterwards.
        if (!CheckDaemonIsAlive()) {
            if (!IsDaemonFileExists()) {
                try {
                    CopyDaemonFile();
                } catch (Exception e) {
                    PushLog.e("Daemon", "Copy file error:" + e.toString());
                }
            }

            DoStartDaemon();
        } else {
            PushLog.d("Daemon", "Daemon is already alive.");
        }
    }

    /**
     * Writes asset DaemonFileName to FullPath, overwriting any existing file, then marks it
     * executable so the shell can run it; needs context to be set.
     */
    private static void CopyDaemonFile() throws IOException {
        String destPath = FullPath;
        PushLog.d("Daemon", "Copy Daemon file...");

        OutputStream myOutput = new FileOutputStream(destPath);
        try {
            InputStream myInput = context.getAssets().open(DaemonFileName);
            try {
                byte[] buffer = new byte[1024];
                int length;

                // Copies in chunks of up to 1024 bytes until read reports no more data.
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            } finally {
                myInput.close();
            }
        } finally {
            myOutput.close();
        }
        new File(destPath).setExecutable(true);

        PushLog.d("Daemon", "Copy finished.");
    }

    /**
     * 启动守护进程
     */
    private static void DoStartDaemon() {
        try {
            // Builds the same path as FullPath from the files directory.
            String daemonPath = context.getFilesDir() + "/" + DaemonFileName;

            PushLog.d("Daemon", "Start Daemon:" + daemonPath);

            // Arguments in order: path, package, process name, service name, "1" or "0" for
            // logging, log folder, uid. They are joined into one sh -c string, so a value
            // containing spaces would split into extra arguments; the started process is not
            // waited on.
            new ProcessBuilder()
                    .command("sh", "-c", String.format("%s %s %s %s %s %s %d", daemonPath, PackageName, ProcessName, ServiceName, isEnableLog ? "1" : "0", logFilePath, uid))
                    .redirectErrorStream(true)
                    .start();

            PushLog.d("Daemon", "Daemon:" + daemonPath + " started.");
        } catch (IOException e) {
            PushLog.e("Daemon", e.toString());
        }
    }

    /**
     * Scans running processes for this pid; if several match the last one wins, and "" is returned
     * when none matches.
     */
    private static String GetProcessName() {
        int id = android.os.Process.myPid();
        String processName = "";
        ActivityManager actMan = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo info : actMan.getRunningAppProcesses()) {
            if (info.pid == id) {
                processName = info.processName;
            }
        }


        return processName;
    }

    /**
     * Same scan as GetProcessName but returns the uid, or 0 when this pid is not listed.
     */
    private static int GetUID() {
        int id = android.os.Process.myPid();
        int uid = 0;
        ActivityManager actMan = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo info : actMan.getRunningAppProcesses()) {
            if (info.pid == id) {
                uid = info.uid;
            }
        }


        return uid;
    }

    private static boolean IsDaemonFileExists() {
        String daemonPath = FullPath;

        PushLog.d("Daemon", "check daemon file path: " + FullPath);
        File file = new File(daemonPath);
        PushLog.d("Daemon", "daemon file existence:" + file.exists());

        return file.exists();
    }

    /**
     * Order matters: context is assigned first because GetProcessName, GetUID and FullPath all use
     * it, and the listener starts before the check so a later disconnect can re-trigger it. Any
     * exception is logged and swallowed.
     */
    public static void StartDaemon(Context context) {
        try {
            PushDaemonManager.context = context;
            FullPath = PushDaemonManager.context.getFilesDir() + "/" + DaemonFileName;
            PackageName = PushDaemonManager.context.getPackageName();
            ProcessName = GetProcessName();
            isEnableLog = PushSDK.getInstance(context).getEnableLog();
            logFilePath = PushConfig.getPushFolder();
            uid = GetUID();
            // Must be set before startSocketServer, whose thread binds to this name.
            LocalSocketName = PackageName + SOCKET_SUFFIX;
            PushLog.d("Daemon", "\n\n----------------------");
            PushLog.d("Daemon", String.format("FullPath: %s,PackageName: %s, ProccessName: %s, isEnableLog: %s, logFilePath: %s, uid: %d", FullPath, PackageName, ProcessName, isEnableLog, logFilePath, uid));

            // 启动监听守护
            startSocketServer();

            CheckOrStartDaemon();
        } catch (Exception e) {
            e.printStackTrace();
            PushLog.e("Daemon", "StartDaemon error:" + e.toString());
        }
    }

    // LocalSocket 监听
    private static void doReadSocket(LocalSocket socket) {
        // Runs on its own thread per connection; the content of the stream is ignored, only the
        // end of the connection matters.
        InputStream inputStream = null;

        try {
            //读取客户端的输入流
            inputStream = socket.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            char[] buffer = new char[4096];

            //一直读到连接断开为止
            while (inputStreamReader.read(buffer) > 0) {
                //丢弃读到的数据
            }

            PushLog.d("Daemon", "结束监听客户端");
            // Reached only on a normal close; an IOException goes to the catch and skips the
            // daemon check.
            CheckOrStartDaemon();

        } catch (IOException e) {
            PushLog.e("Daemon", "守护监听doReadSocket异常：" + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void doStartSocketServer() {
        try {
            //构建LocalServerSocket
            isServerRunning = true;
            // An existing server socket is reused; it is only recreated after the catch below has
            // nulled it.
            if (serverSocket == null) {
                PushLog.d("Daemon", "守护监听启动:" + LocalSocketName);
                serverSocket = new LocalServerSocket(LocalSocketName);
            }

            //开始监听，
            while (true) {
                //等待客户端连接
                final LocalSocket socket = serverSocket.accept();
                PushLog.d("Daemon", "守护监听连入客户端");

                //读取客户端消息
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PushLog.d("Daemon", "开始监听客户端");
                        doReadSocket(socket);
                    }
                }, "doReadSocket").start();

            }
        } catch (Exception e) {
            PushLog.e("Daemon", "守护监听doStartSocketServer异常：" + e.toString());
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ignored) {
                }
            }
            // Clearing both the socket and the flag lets a later startSocketServer call bind
            // again.
            serverSocket = null;
            isServerRunning = false;
        }
    }

    /**
     * Synchronized together with the flag check so concurrent StartDaemon calls start at most one
     * listener thread; the flag is set before the thread starts to close that window.
     */
    private static synchronized void startSocketServer() {
        if (isServerRunning) {
            PushLog.d("Daemon", "守护监听Server正在运行中");
            return;
        }
        isServerRunning = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                PushLog.d("Daemon", "开始构造守护监听");
                doStartSocketServer();
            }
        }, "doStartSocketServer").start();
    }
}
