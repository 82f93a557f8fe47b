/*
 * Hands out numbers from four persistent counters: message, monitor and hybrid sequence numbers,
 * plus the session id. Each counter lives in its own file in the app's files directory.
 * sequenceFileInit must run before any other method, because every method goes through the static
 * file fields. Generating methods are synchronized and take a file lock, so they run one at a time
 * within the process and cooperate with other holders of the same lock. The session id advances
 * only in the main process, when none exists yet or when the time since the last action exceeds
 * the configured expiry.
 */
package com.ctrip.ubt.mobile.common;

import android.content.Context;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.MsgSequenceNumFile;

import java.io.File;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

public class WriteSequence {

    private static final String LOG_TAG = "UBTMobileAgent-WriteSequence";

    /**
     * Null until sequenceFileInit assigns them; sequenceFileClose closes all four.
     */
    public static MsgSequenceNumFile sidSequenceNumFile = null;
    public static MsgSequenceNumFile msgSequenceNumFile = null;
    public static MsgSequenceNumFile hybridSequenceNumFile = null;
    public static MsgSequenceNumFile monitorSequenceNumFile = null;

    public static void sequenceFileInit(Context context) {
        msgSequenceNumFile = new MsgSequenceNumFile(context.getFilesDir().getPath() + File.separator
                + "msg_sequence_num_file");
        monitorSequenceNumFile = new MsgSequenceNumFile(context.getFilesDir().getPath() + File.separator
                + "monitor_sequence_num_file");
        hybridSequenceNumFile = new MsgSequenceNumFile(context.getFilesDir().getPath() + File.separator
                + "hybrid_sequence_num_file");
        sidSequenceNumFile = new MsgSequenceNumFile(context.getFilesDir().getPath() + File.separator
                + "sid_sequence_num_file");
    }

    public static void sequenceFileClose() {
        msgSequenceNumFile.close();
        monitorSequenceNumFile.close();
        hybridSequenceNumFile.close();
        sidSequenceNumFile.close();
    }

    /**
     * Read-increment-write under both the class monitor and the file lock. Example: a stored 41
     * makes this return 42 and write 42. If the incremented value is 0, a new channel is requested
     * instead of writing. On an exception, the value computed so far is returned, which is 0 if
     * the read failed.
     */
    public static synchronized long createMsgSequenceNum() {
        long curMsgSequenceNum = 0;
        FileLock lock = null;
        try {
            lock = msgSequenceNumFile.lock();
            curMsgSequenceNum = msgSequenceNumFile.read() + 1;
            LogCatUtil.i(LOG_TAG, Thread.currentThread().getName() + " createMsgSequenceNum: " + curMsgSequenceNum + "\n");
            if (curMsgSequenceNum == 0) {
                msgSequenceNumFile.getNewChannel();
            } else {
                msgSequenceNumFile.write(curMsgSequenceNum);
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        } finally {
            msgSequenceNumFile.unLock(lock);
        }
        return curMsgSequenceNum;
    }

    /**
     * Same read-increment-write scheme as createMsgSequenceNum, applied to the monitor counter
     * file.
     */
    public static synchronized long createMonitorSequenceNum() {
        long curMsgSequenceNum = 0;
        FileLock lock = null;
        try {
            lock = monitorSequenceNumFile.lock();
            curMsgSequenceNum = monitorSequenceNumFile.read() + 1;
            LogCatUtil.i(LOG_TAG, Thread.currentThread().getName() + " createMonitorSequenceNum: " + curMsgSequenceNum + "\n");
            if (curMsgSequenceNum == 0) {
                monitorSequenceNumFile.getNewChannel();
            } else {
                monitorSequenceNumFile.write(curMsgSequenceNum);
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        } finally {
            monitorSequenceNumFile.unLock(lock);
        }
        return curMsgSequenceNum;
    }

    /**
     * Same read-increment-write scheme as createMsgSequenceNum, applied to the hybrid counter
     * file.
     */
    public static synchronized long createHybridSequenceNum() {
        long curMsgSequenceNum = 0;
        FileLock lock = null;
        try {
            lock = hybridSequenceNumFile.lock();
            curMsgSequenceNum = hybridSequenceNumFile.read() + 1;
            LogCatUtil.i(LOG_TAG, Thread.currentThread().getName() + " createHybridSequenceNum: " + curMsgSequenceNum + "\n");
            if (curMsgSequenceNum == 0) {
                hybridSequenceNumFile.getNewChannel();
            } else {
                hybridSequenceNumFile.write(curMsgSequenceNum);
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        } finally {
            hybridSequenceNumFile.unLock(lock);
        }
        return curMsgSequenceNum;
    }

    /**
     * Unlike the other counters, this returns the current sid unchanged while the session is alive
     * and advances it only when a new session starts.
     */
    public static synchronized long createSidSequenceNum() {
        long curMsgSequenceNum = 0;
        FileLock lock = null;
        try {
            long readSid = sidSequenceNumFile.read();

            if (readSid == 0) {
                // With no stored sid, the UBT_SID config value is used; the default of 0 means a
                // fresh session.
                readSid = DispatcherContext.getInstance().getConfigInt("UBT_SID", 0);
            }

            // not in main process, don't modify sid & time
            if(!UBTMobileAgent.getInstance().isRunInMainProcess()) {
                // Other processes only read: they report the existing sid, or 1 when none exists,
                // and never write the file or touch lastActionTime.
                curMsgSequenceNum = (readSid == 0 ? 1: readSid);
                return curMsgSequenceNum;
            }

            // sessionExpired must be checked before lastActionTime is overwritten below. Example:
            // sid 7, last action 40 minutes ago, default expiry of 30 minutes, so the session is
            // expired and the sid becomes 8.
            if(readSid == 0 || sessionExpired()){
                // no sid yet or the session expired: start a new session
                UBTMobileAgent.getInstance().lastActionTime = System.currentTimeMillis();

                curMsgSequenceNum = readSid + 1;
                lock = sidSequenceNumFile.lock();
                LogCatUtil.i(LOG_TAG, Thread.currentThread().getName() + " createSidSequenceNum: " + curMsgSequenceNum + "\n");
                if (readSid == -1) {
                    sidSequenceNumFile.getNewChannel();
                } else {
                    sidSequenceNumFile.write(curMsgSequenceNum);
                }

                // Only a new session persists the action time to config; the ongoing-session
                // branch below updates lastActionTime in memory only.
                updateSessionInfo(UBTMobileAgent.getInstance().lastActionTime);
            } else {
                // need to set last action time too
                UBTMobileAgent.getInstance().lastActionTime = System.currentTimeMillis();
                curMsgSequenceNum = readSid;
            }

        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        } finally {
            sidSequenceNumFile.unLock(lock);
        }
        return curMsgSequenceNum;
    }

    /**
     * Reads the stored sid without locking or advancing it; a read of 0 or a failed read yields 1.
     * The UBT_SID config value is not consulted here.
     */
    public static long getSessionId() {
        long sid = 0;

        try {
            sid = sidSequenceNumFile.read();
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }

        if (sid == 0) {
            sid = 1;
        }

        return sid;
    }

    private static void updateSessionInfo(long lastActionTime) {
        Map<String, String> newConfigs = new HashMap<String, String>(4);
        newConfigs.put("UBT_LAST_ACTIONTIME", String.valueOf(lastActionTime));
        DispatcherContext.getInstance().updateConfig(newConfigs);
    }

    /**
     * The expiry is in milliseconds, with a default of 1800000 (30 minutes); an elapsed time
     * exactly equal to the setting does not count as expired.
     */
    private static boolean sessionExpired() {
        long past = System.currentTimeMillis() - UBTMobileAgent.getInstance().lastActionTime;
        long expirySetting = DispatcherContext.getInstance().getConfigInt("SESSION_EXPIRY", 1800000);

        return past > expirySetting;
    }

}
