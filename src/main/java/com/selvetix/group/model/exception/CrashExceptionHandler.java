/*
 * Installs itself as the process-wide handler for uncaught exceptions. It turns each crash into a
 * FATAL exception log entry, writes that entry to a file named by timestamp under the app's
 * CrashLog folder on a background thread, and kills the process after a three-second pause. init
 * must run first, because it sets the static fileDir and remembers the previous default handler.
 * uploadCrashLog later reads each saved file back as a LogInfo and deletes the files it could
 * read.
 */
package com.selvetix.group.model.exception;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.logger.LogInfo;
import com.selvetix.group.corpfoundation.logger.LogUtils;
import com.selvetix.group.corpfoundation.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashExceptionHandler.class.getName();
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    // CrashHandler实例
    private static CrashExceptionHandler mCrashHandler;
    // 上下文
    private Context mContext;

    /**
     * Static and read on worker threads by both saving and uploading; it stays null until init
     * runs.
     */
    private static String fileDir;

    private CrashExceptionHandler() { }

    public static CrashExceptionHandler getInstance(){
        if(mCrashHandler == null){
            mCrashHandler = new CrashExceptionHandler();
        }
        return mCrashHandler;
    }

    private boolean processException(Throwable throwable){
        // Returns false only for a null throwable, which lets uncaughtException pass it to the
        // previous handler; every other throwable counts as handled.
        if (throwable == null) return false;

        CorpLog.e("uncaughtException", throwable.getMessage());
        CorpLog.e("uncaughtException", throwable.getLocalizedMessage());

        StackTraceElement[] stackTraceElements = throwable.getStackTrace();

        StringBuilder methodStackTrace = new StringBuilder();

        if(stackTraceElements!=null && stackTraceElements.length > 0) {
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                String clazzName = stackTraceElement.getClassName();
                String methodName = stackTraceElement.getMethodName();
                // Each frame is written as the class name followed directly by the method name on
                // its own line, with no file names or line numbers.
                methodStackTrace.append(clazzName).append(methodName).append(" ").append("\n");
            }
        }
        StringBuilder msg = new StringBuilder();
        msg.append("\n").append("--------------------------------").append("\n\n");
        // A null or empty message becomes just a line break, so the header is never followed by
        // the text null.
        msg.append("[程序崩溃]:").append(TextUtils.isEmpty(throwable.getMessage())?"\n":throwable.getMessage()+"\n");
        msg.append("调用栈:").append("\n").append(TextUtils.isEmpty(methodStackTrace.toString())?"":methodStackTrace.toString());
        LogInfo crashLogInfo = LogUtils.buildLog(LogInfo.Level.FATAL, LogInfo.Type.EXCEPTION, "", msg.toString());
        saveThrowableMessage(crashLogInfo);
        return true;
    }

    /**
     * 将异常的堆信息，保存到本地文件
     */
    private void saveThrowableMessage(LogInfo errorMessage){
        if(errorMessage==null){
            return;
        }
        if (TextUtils.isEmpty(errorMessage.getValue())){
            return;
        }
        File file = new File(fileDir);
        // If the folder is missing and mkdirs fails, nothing is written and the crash record is
        // lost.
        if(!file.exists()){
            boolean mkdirs = file.mkdirs();
            if(mkdirs){
                writeStringToFile(errorMessage, file);
            }
        }else {
            writeStringToFile(errorMessage, file);
        }
    }

    private void writeStringToFile(final LogInfo errorMessage,  final File file){
        // 在新线程中写入崩溃日志
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayInputStream bais = null;
                FileOutputStream fos = null;
                try {
                    // The bytes come from IOUtils.readBytes on the LogInfo object, and
                    // uploadCrashLog reads the files back with IOUtils.readObjectFromSD, so the
                    // two helpers must agree on the file format.
                    bais = new ByteArrayInputStream(IOUtils.readBytes(errorMessage));
                    fos = new FileOutputStream(new File(file,System.currentTimeMillis()+".txt"));
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while((len=bais.read(buf)) != -1){
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    Log.e("程序出异常了","写入本地文件成功：" + file.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally{
                    if(fos != null){
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 初始化
     * @param context
     */
    public void init(Context context){
        mContext = context;
        fileDir = mContext.getFilesDir().getAbsolutePath() + File.separator + "CrashLog";
        // 获取系统默认的UncaughtException处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        boolean handle = processException(throwable);
        // The else branch also runs when there is no previous handler, so the process is killed in
        // that case as well.
        if(mDefaultHandler !=null && !handle){
            mDefaultHandler.uncaughtException(thread, throwable);
        }else {
            try {
                Thread.sleep(3000);//如果处理了，等待3秒再退出

            } catch (InterruptedException e) {
		        CorpLog.e(TAG, "Error : ", e);
            }
            // 退出程序
            android.os.Process.killProcess(android.os.Process.myPid());
	        System.exit(10);
        }
    }


    /**
     * 读取本地异常文件，读取后删除
     */
    public void uploadCrashLog(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取路径和本地文件
                File files = new File(fileDir);
                // listFiles gives null when the folder is missing or cannot be read, and an empty
                // array when the folder holds no files.
                File[] errorFiles = files.listFiles();
                if(IOUtils.isArrayEmpty(errorFiles)){
                    return;
                }
                for (File file : errorFiles) {
                    LogInfo crashLogInfo = (LogInfo) IOUtils.readObjectFromSD(file.getAbsoluteFile());
                    // Only files that read back as a non-null LogInfo are deleted; the others stay
                    // in the folder and are read again on the next call.
                    if(crashLogInfo!=null){
                        Map<String,String> map = new HashMap<>();
                        map.put("level", LogInfo.Type.EXCEPTION.toString());
                        map.put("TagS" ,crashLogInfo.toString());
                        map.put("value", crashLogInfo.getValue());
                        file.delete();
                    }
                }
            }
        }).start();
    }
}
