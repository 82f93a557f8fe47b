/*
 * Gathers device and process facts: OS name and version, a coarse last-known location, CPU jiffies
 * read from /proc, heap usage ratio, a throwable's stack trace as text, and whether the app is in
 * the foreground. Every method is static and independent. The /proc readers and the memory and
 * trace helpers log failures and return 0 or an empty string instead of throwing. The jiffy totals
 * are cumulative counters since boot or process start, so a usage share comes from the differences
 * between two samples.
 */
package com.ctrip.ubt.mobile.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.List;

public class SystemUtil {
	private static final String LOG_TAG = "UBTMobileAgent-"
			+ SystemUtil.class.getSimpleName();

	private SystemUtil() {
	}

	// 获取操作系统名称
	public static String getSystemName() {
		// Build.VERSION.SDK is the API level as a string, so API 19 gives "android19".
		return "android" + Build.VERSION.SDK;
	}

	// 获取操作系统版本
	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Picks the best enabled provider that is free and coarse, and returns its cached last fix
	 * without requesting updates. It returns null when no provider qualifies or no fix is cached.
	 */
	public static Location getGPSLocation(Context context) {
		Location location = null;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setCostAllowed(false);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			location = locationManager.getLastKnownLocation(provider);
		}

		return location;
	}

	/**
	 * get total CPU time
	 */
	public static long getCUPJiffies() {
		long totalCpuTime = 0;
		RandomAccessFile cpuInfos = null;
		
		try {
			// The first line of /proc/stat is the aggregate "cpu" line of tick counts.
			cpuInfos = new RandomAccessFile("/proc/stat", "r"); 
			
			String readLine = cpuInfos.readLine();
			
			String[] cpuInfoArray = readLine.split(" ");

			if(null != cpuInfoArray && cpuInfoArray.length > 0) {
				// Index 0 is the "cpu" label. The double space after it yields an empty token,
				// which fails to parse, is logged and adds 0. Every remaining field is summed.
				for(int i = 1; i < cpuInfoArray.length; i++) {
					long cpuTime = 0;
					
				    try {
				    	cpuTime = Long.parseLong(cpuInfoArray[i]);
						} catch (NumberFormatException e) { 
							LogCatUtil.e(LOG_TAG,"getCUPJiffies: " + e.getMessage()); 
						}
				    
					totalCpuTime += cpuTime;
				}
			}
			
		} catch (Throwable e) {
			LogCatUtil.e(LOG_TAG, "getCUPJiffies Exception: " + e.getMessage());
		} finally {
			if(null != cpuInfos) {
				try {
					cpuInfos.close();
				} catch (IOException e) {
					
				}
			}
		}
		
		return totalCpuTime;
	}
	
	/**
	 * Sums fields 14 to 17 of /proc/<pid>/stat (utime, stime, cutime, cstime), in clock ticks.
	 */
	public static long getProcessJiffies(int pid) {
		long totalCpuTime = 0;
		RandomAccessFile cpuInfos = null;
		
		try {
				cpuInfos = new RandomAccessFile("/proc/" + pid + "/stat", "r"); 
				
				String readLine = cpuInfos.readLine();
				
				String[] cpuInfoArray = readLine.split(" ");

				// At least 17 tokens are needed so that indices 13 through 16 exist; otherwise 0
				// is returned.
				if(null != cpuInfoArray && cpuInfoArray.length > 16) {
					for(int i = 13; i < 17; i++) {
						long cpuTime = 0;
						
					    try {
					    	cpuTime = Long.parseLong(cpuInfoArray[i]);
							} catch (NumberFormatException e) { 
								LogCatUtil.e(LOG_TAG,"getProcessJiffies: " + e.getMessage()); 
							}
					    
						totalCpuTime += cpuTime;
					}
				}
				
			} catch (Throwable e) {
				LogCatUtil.e(LOG_TAG, "getProcessJiffies Exception: " + e.getMessage());
			} finally {
				if(null != cpuInfos) {
					try {
						cpuInfos.close();
					} catch (IOException e) {
						
					}
				}
			}
			
			return totalCpuTime;
	}
	
    public static float getAPPMemoryUsage() {
		float memoryUsage = 0.0f;
		
		try {
			Runtime info = Runtime.getRuntime(); 
			// Used heap over the heap currently reserved, not maxMemory, e.g. 12 MB used of 16 MB
			// gives 0.75.
			memoryUsage = (info.totalMemory() - info.freeMemory())/(float)info.totalMemory();
		} catch (Throwable e) {
			LogCatUtil.e(LOG_TAG, "getAPPUsedMemory Exception: " + e.getMessage());
		}
		
		return memoryUsage;
	}

    public static String getStackTrace(Throwable e) {
		String stackTrace = "";
		
		// Captures the full printStackTrace output as a string; on any failure, including a null
		// argument, the empty string is returned.
		try {
			StringWriter sw = new StringWriter(); 		
			PrintWriter pw = new PrintWriter(sw, true); 		
			e.printStackTrace(pw); 		
			pw.flush(); 		
			sw.flush();
			
			stackTrace = sw.toString();
		} catch (Throwable ex) {
			LogCatUtil.e(LOG_TAG, "getCUPJiffies Exception: " + ex.getMessage());
		}
		
		return stackTrace;
	}
    
    //前后台判断
    public static boolean isApplicationBroughtToBackground(final Context context) {  
        // Compares the top activity of the most recent task with this app's package. True means
        // another package is on top, and an empty task list counts as not in the background.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);  
        if (!tasks.isEmpty()) {  
            ComponentName topActivity = tasks.get(0).topActivity;  
            if (!topActivity.getPackageName().equals(context.getPackageName())) {  
            	return true;
            }             
        }
        
        return false;
    }
    
    public static boolean isTopActivity(Context context) {  
		boolean isApp = false;
    	// Looks for a running process whose name equals the package name and whose importance is
    	// IMPORTANCE_FOREGROUND. Secondary processes named package:suffix never match, and a null
    	// process list gives false.
    	String packageName = context.getApplicationContext().getPackageName();
    	LogCatUtil.d(LOG_TAG, "app package name is: " + packageName);
        ActivityManager activityManager = (ActivityManager)context.getApplicationContext()  
		.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();  
        if (appProcesses == null) {  
			return isApp;  
        }  
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
			// The name of the process that this object is associated with. 
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
            		&& appProcess.processName.equals(packageName)) {  
            	isApp = true;  
            	break;  
            }  
        }  
        return isApp; 
    } 

}
