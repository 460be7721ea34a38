/*
 * Forwards Android memory-pressure callbacks to Unity and offers on-demand memory checks.
 * Subscribe keeps the activity and registers one shared callback instance, guarded by isRegister,
 * and UnSubscribe unregisters it. onLowMemory and onTrimMemory send a string to the Unity object
 * "MemoryCallback" via UnitySendMessage. isLowMemory and CheckMemory query the system through the
 * stored activity, so Subscribe must run before either one. All sizes are whole megabytes.
 */
package com.Lanbevio.MemoryCallback;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Debug;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MemoryLowCallback implements ComponentCallbacks2
{
	private static String LOGTAG = "MemoryLowCallback";
	
	/**
	 * Stops a second registration; a repeat Subscribe only replaces unityActivity.
	 */
	public static boolean   isRegister 			= false;
    public static MemoryLowCallback     mlc;
    public static Activity 				unityActivity;
	public static ActivityManager.MemoryInfo memInfo;
    
    
    /**
     * 订阅
     * @param activity
     */
    public static void Subscribe(Activity activity)
    {
		
        // Stored before the guard, so a later call changes the activity that the memory queries
        // use even while already registered.
        unityActivity = activity;
        Log.i(LOGTAG, "Subscribe: " );
        if(isRegister == false)
        {
            mlc = new MemoryLowCallback();
            Log.i(LOGTAG, "registerComponentCallbacks: " + mlc);
            activity.registerComponentCallbacks(mlc);
            isRegister = true;
        }
    }

    
    /**
     * 取消订阅
     * @param activity
     */
    public static void UnSubscribe(Activity activity)
    {
        Log.i(LOGTAG, "UnSubscribe: " );
        if(isRegister == true && mlc != null)
        {
            Log.i(LOGTAG, "unregisterComponentCallbacks: " + mlc);
            activity.unregisterComponentCallbacks(mlc);
            // Clearing the flag lets the next Subscribe create and register a new instance; mlc
            // still holds the old one.
            isRegister = false;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory()
    {
		Log.i(LOGTAG,"onLowMemory");
        UnityPlayer.UnitySendMessage("MemoryCallback",
                "OnReceiveMemoryWarning", "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level)
    {
		Log.w(LOGTAG, "onTrimMemory: " + level);
        // The level is appended as digits, e.g. level 15 arrives in Unity as "onTrimMemory15".
        UnityPlayer.UnitySendMessage("MemoryCallback",
                "OnReceiveMemoryWarning", "onTrimMemory" + level );
    }
	
	//检测内存是否充足，返回true表示内存不足，建议释放内存
	public static boolean isLowMemory()
	{
		ActivityManager am = (ActivityManager)unityActivity.getSystemService( Context.ACTIVITY_SERVICE );		
        // The cached MemoryInfo is reused across calls; getMemoryInfo overwrites its fields each
        // time.
        if( memInfo==null ) memInfo = new ActivityManager.MemoryInfo();		
        am.getMemoryInfo( memInfo );
		
		
		// Integer division truncates each byte count to whole megabytes before any comparison.
		long availSize = memInfo.availMem / (1024 * 1024 );
		boolean isLowMem = memInfo.lowMemory;
		long threshold = memInfo.threshold / (1024 * 1024 );
		long totalMem = memInfo.totalMem / (1024 * 1024 );
		Log.i(LOGTAG, "avail:" + availSize + ",isLowMem:" + isLowMem + 
		      ",threshold:" + threshold + ",totalMem:" + totalMem);	
			  
			  
		//nativeHeapSize
		long nativeHeapSize = Debug.getNativeHeapSize() / (1024*1024);
		long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize() / (1024*1024) ;
		long nativeHeapFreeSize = Debug.getNativeHeapFreeSize() / (1024*1024);
		Log.i(LOGTAG, "NativeHeap:" + nativeHeapSize + ",NativeHeapAllocated:" + nativeHeapAllocatedSize+
		",NativeHeapFree:" + nativeHeapFreeSize);             
		
		// The system's own low-memory flag wins before the margin check.
		if( isLowMem )
		{
		return true;
		}
		
		//可用内存高出阈值不足30M时也认为低内存
		long spaceSize = availSize-threshold;		
		// Example: avail 530 and threshold 500 give a margin of 30, which counts as low; avail 531
		// gives 31 and returns false.
		if( spaceSize<=30)
		{
		return true;
		}
		return false;
	}
	
	public static void CheckMemory(){
		long totalMemory = Runtime.getRuntime().totalMemory() / (1024*1024);
		long freeMemory = Runtime.getRuntime().freeMemory() / (1024*1024);
		long maxMemory = Runtime.getRuntime().maxMemory() / (1024*1024);
		// Java heap figures: with max 256, total 64 and free 16, used is 48 and available heap is
		// 208.
		long usedSize = totalMemory - freeMemory;
		long availHeapSizeInMB = maxMemory - usedSize;
		Log.i(LOGTAG, "totalMemory:" + totalMemory + ",freeMemory:" + freeMemory + 
		",maxMemory:" + maxMemory + ",usedSize:" + usedSize + ",availHeapSizeInMB:" + availHeapSizeInMB);
		
		ActivityManager am = (ActivityManager)unityActivity.getSystemService( Context.ACTIVITY_SERVICE );		
		// Unlike isLowMemory, this uses a fresh local MemoryInfo and only logs, returning nothing.
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();		
        am.getMemoryInfo( memInfo );
		
		
		long availSize = memInfo.availMem / (1024 * 1024 );
		boolean isLowMem = memInfo.lowMemory;
		long threshold = memInfo.threshold / (1024 * 1024 );
		long totalMem = memInfo.totalMem / (1024 * 1024 );
		Log.i(LOGTAG, "avail:" + availSize + ",isLowMem:" + isLowMem + 
		      ",threshold:" + threshold + ",totalMem:" + totalMem);	
			  
			  
		//nativeHeapSize
		long nativeHeapSize = Debug.getNativeHeapSize() / (1024*1024);
		long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize() / (1024*1024) ;
		long nativeHeapFreeSize = Debug.getNativeHeapFreeSize() / (1024*1024);
		Log.i(LOGTAG, "NativeHeap:" + nativeHeapSize + ",NativeHeapAllocated:" + nativeHeapAllocatedSize+
		",NativeHeapFree:" + nativeHeapFreeSize); 
	}

}
