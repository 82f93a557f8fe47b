/*
 * Records uncaught exceptions as files in the app's crash_report directory and later reports them
 * as trace events. init installs this singleton as the default handler and keeps the previous one.
 * uncaughtException writes a report through saveCrashInfo2File, then hands off to the kept handler
 * or kills the process. In the main process, init also schedules a one-time task that, after 10
 * seconds, reads up to five saved files, sends each through UBTMobileAgent.trace and deletes it.
 * doSendCrashReport parses the line layout that saveCrashInfo2File writes, so the two must change
 * together.
 */
package com.ctrip.ubt.mobile.service;

import android.content.Context;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.ClockUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录发送错误报告.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String LOG_TAG = "UBTMobileAgent-" + CrashHandler.class.getSimpleName();

    /**
     * Caps how many directory entries one sending pass examines.
     */
    private final int MAX_FILES_ONCE = 5;

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static CrashHandler INSTANCE = new CrashHandler();
    private Context mContext;


    /**保证只有一个CrashHandler实例*/
    private CrashHandler(){
    }

    /**获取CrashHandler实例*/
    public static CrashHandler getInstance(){
        return INSTANCE;
    }

    /**初始化*/
    public void init(Context context) {
        mContext = context;
        // Captured before the replacement so the earlier handler still runs after the report is
        // saved.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        if(UBTMobileAgent.getInstance().isRunInMainProcess()) {
            sendCrashReport();
        }
    }

    /**捕获异常，捕获异常后由程序自行处理*/
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while saving is swallowed so that the hand-off below always happens.
        try {
            handleException(thread, ex);
        } catch (Exception e) {
            //不需要处理错误
        }
        if(mDefaultHandler != null) {
            //让程序自己处理后续的异常
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // With no earlier handler, the process is ended directly with exit status 1.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /** 扫描crash目录下的崩溃日志，发送至服务器*/
    private void doSendCrashReport() {
        try {
            Context context = DispatcherContext.getInstance().getContext();
            File logDirCheck = new File(context.getFilesDir().getPath() + File.separator + "crash_report");//检测目录存在
            // A missing or non-directory path is created as a directory and the pass ends, since
            // it can hold no saved reports yet.
            if (!logDirCheck.exists()) {
                logDirCheck.mkdir();//设置创建缓存日志路径
                return;
            } else {
                if (!logDirCheck.isDirectory()) {
                    logDirCheck.delete();
                    logDirCheck.mkdir();//设置创建缓存日志路径
                    return;
                }
            }

            File[] files = logDirCheck.listFiles();
            // i counts every entry, so subdirectories among the first five use up the limit
            // without being sent.
            for(int i = 0; i < files.length && i < MAX_FILES_ONCE; i++) {
                if(files[i].isFile() == false) {
                    continue;
                }
                LogCatUtil.d(LOG_TAG, files[i].getAbsolutePath() + File.separator + files[i].getName());

                Map<String, String> map = new HashMap<String, String>();
                BufferedReader accessFile = new BufferedReader(new InputStreamReader(new FileInputStream(files[i])));
                // Lines are read in the order saveCrashInfo2File wrote them: uuid, clock value,
                // epoch millis, thread name, then the first stack trace line, which holds the
                // exception's text, as the reason.
                String uuid = accessFile.readLine();
                if (uuid != null) {
                    map.put("uuid", uuid);
                }
                String date = accessFile.readLine();
                if (date != null) {
                    map.put("date", date);
                }
                String time = accessFile.readLine();
                if (time != null) {
                    map.put("time", time);
                }
                String threadName = accessFile.readLine();
                if (threadName != null) {
                    map.put("threadName", threadName);
                }
                String reason = accessFile.readLine();
                if (reason != null) {
                    map.put("reason", reason);
                }
                map.put("crashType", "4");

                StringBuffer buffer = new StringBuffer();
                String line;
                buffer.setLength(0);
                // All remaining lines form the backtrace, which is then cut to its first 5000
                // characters.
                while ((line = accessFile.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                String crash = buffer.toString();
                if (crash.length() > 5000) {//最多5000字符
                    crash = crash.substring(0, 5000);
                }
                map.put("backtrace", crash);

                accessFile.close();
                UBTMobileAgent.getInstance().trace("fx.ubt.mobile.appcrash", map);

                // The file is deleted only after trace returns. An exception on any file ends the
                // whole pass, so that file and the later ones stay for a future run.
                files[i].delete();
            }

        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, "doSendCrashReport exception. Exception:" + e.getMessage());
        }
    }

    /**自定义错误处理,收集错误信息并保存到文件*/
    public boolean handleException(Thread thread, Throwable ex) {
        if(ex == null)
            return false;
        saveCrashInfo2File(thread, ex);
        return true;
    }

    /**保存错误信息到文件中*/
    private String saveCrashInfo2File(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The uuid falls back to "unknown" when no UBT_UUID config value is set.
        pw.println(DispatcherContext.getInstance().getConfigString("UBT_UUID", "unknown"));
        pw.println(ClockUtil.getCurrentClock());
        pw.println(System.currentTimeMillis());
        pw.println(thread.getName());
        // printStackTrace writes the exception line and its frames, then the loop below prints
        // each cause again in full.
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();
        while(cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();

        StringBuffer sb = new StringBuffer();
        sb.append(sw.toString());

        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        // Appending epoch millis after the second-resolution timestamp tells apart crashes that
        // occur within the same second.
        String fileName = "crash-" + time + "-" + System.currentTimeMillis() + ".log";//定义文件名的格式

        // A write failure is ignored and yields null, and handleException still returns true.
        try {
            File logDirCheck = new File(mContext.getFilesDir().getPath() + File.separator + "crash_report");//检测目录存在
            if (!logDirCheck.exists()) {
                logDirCheck.mkdir();//设置创建缓存日志路径
            }

            FileOutputStream fos = new FileOutputStream(logDirCheck.getPath() + File.separator + fileName);
            fos.write(sb.toString().getBytes());
            fos.close();
            LogCatUtil.e(LOG_TAG, "App crashed, crash report saved to "+logDirCheck.getAbsolutePath() + File.separator + fileName);
            return fileName;
        } catch (Exception e) {
            //不处理错误
        }
        return null;
    }

    /** 开始定时任务 启动发送崩溃日志的定时器*/
    private void sendCrashReport() {
        // timer.cancel in finally ends the timer's thread after the single run, whether or not
        // sending fails.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask(){
            public void run() {
                try {
                    CrashHandler.sendPendingCrashReports(CrashHandler.this);
                } finally {
                    timer.cancel();
                }
            }
        }, 10*1000);
    }

    /**
     * Runs one sending pass for the given handler on the calling thread.
     */
    public static void sendPendingCrashReports(CrashHandler crashHandler) {
        crashHandler.doSendCrashReport();
    }
}
