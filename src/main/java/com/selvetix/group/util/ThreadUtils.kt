/*
 * Routes Runnables to one of four places through static entry points: the main looper, a CPU-sized
 * worker pool, a two-thread scheduler or an elastic IO pool. Each pool lives in a holder object,
 * so it is built only when its holder is first touched, and it is then shared across the process.
 * The main-thread methods always post. A runnable queued from the main thread therefore runs after
 * the current message, not inline.
 */
package com.selvetix.group.util

import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic

/**
 * 线程工具类
 */
class ThreadUtils {

    companion object {
        @JvmStatic
        val mainHandler =
            Handler(Looper.getMainLooper())

        @JvmStatic
        fun runOnBackgroundThread(runnable: Runnable) {
            WorkHolder.executor.execute(runnable)
        }

        @JvmStatic
        fun runOnBackgroundThreadDelay(runnable: Runnable, delayMillis: Long) {
            WorkHolder.delayExecutor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS)
        }

        @JvmStatic
        fun runOnIoThread(runnable: Runnable) {
            IoHolder.ioExecutor.execute(runnable)
        }

        @JvmStatic
        fun runOnUIThread(runnable: Runnable) {
            mainHandler.post(runnable)
        }

        /**
         * Queues the runnable on the main looper, like runOnUIThread.
         */
        @JvmStatic
        fun post(runnable: Runnable) {
            mainHandler.post(runnable)
        }

        @JvmStatic
        fun runOnUIThreadDelay(runnable: Runnable, delayMillis: Long) {
            mainHandler.postDelayed(runnable, delayMillis)
        }
    }

    /**
     * cpu线程池单例
     */
    object WorkHolder {
        private const val CPU_LOCATION = "/sys/devices/system/cpu/"
        private const val CPU_NAME_REGEX = "cpu[0-9]+"

        // 核心线程数上限
        private const val DEFAULT_CORE_THREAD_COUNT = 4
        // 延迟线程的核心线程数
        private const val DELAY_CORE_THREAD_COUNT = 2

        // 线程存活时间 秒
        private const val KEEP_ALIVE_TIME = 3L
        // 最小可用cpu个数
        private const val MINIMUM_AVAILABLE_PROCESSOR_COUNT = 1

        /**
         * 根据/sys/devices/system/cpu/获取cpu数
         */
        private fun calculateBestThreadCount(): Int {
            val cpuFile = File(CPU_LOCATION)
            val cpuNamePattern = Pattern.compile(CPU_NAME_REGEX)
            // The filter receives each entry name, so only names like cpu0 or cpu12 count, and
            // entries such as cpufreq fail the full-string match.
            val physicalCpuFiles = cpuFile.listFiles { _, file ->
                cpuNamePattern.matcher(file)
                    .matches()
            }
            val physicalCpuNum = physicalCpuFiles?.size ?: 0
            val availableProcessorCount = Runtime.getRuntime()
                .availableProcessors()
            // The result is min(4, max(cpuEntryCount, max(1, availableProcessors))). With 8 cpu
            // entries and 8 processors it gives 4, and with an unreadable directory (null, counted
            // as 0) and 2 processors it gives 2.
            return DEFAULT_CORE_THREAD_COUNT.coerceAtMost(
                physicalCpuNum.coerceAtLeast(MINIMUM_AVAILABLE_PROCESSOR_COUNT
                    .coerceAtLeast(availableProcessorCount))
            )
        }

        /**
         * With an unbounded queue this pool never grows past its core size, so extra tasks wait in
         * the queue instead.
         */
        @JvmStatic
        val executor = ThreadPoolExecutor(
            calculateBestThreadCount(),
            Int.MAX_VALUE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            LinkedBlockingQueue())

        /**
         * 延迟执行线程池 用于延迟执行
         */
        @JvmStatic
        val delayExecutor: ScheduledExecutorService =
            Executors.newScheduledThreadPool(DELAY_CORE_THREAD_COUNT)
    }

    /**
     * io 线程池单例
     */
    object IoHolder {
        private const val IO_MAX_THREAD_COUNT = 255
        private const val IO_CORE_THREAD_COUNT = 0
        private const val IO_KEEP_ALIVE_TIME = 0L

        /**
         * The SynchronousQueue hands each task straight to an idle thread or starts a new one, up
         * to 255 threads. A keep-alive of 0 ends idle threads at once, and a 256th concurrent task
         * is rejected by the default policy.
         */
        @JvmStatic
        val ioExecutor = ThreadPoolExecutor(
            IO_CORE_THREAD_COUNT, IO_MAX_THREAD_COUNT, IO_KEEP_ALIVE_TIME,
            TimeUnit.SECONDS, SynchronousQueue())
    }
}
