/*
 * Reports whether a task whose base activity belongs to package com.GalbeBex is among at most 20
 * running tasks.
 */
package com.GalbeBex;

import android.app.ActivityManager;

import java.util.List;

/**
 * android-前台程序判断
 * 前景标志
 */
public class CheckAppOnForeground {
    /**
     * @param am 用于获取当前运行task的ActivityManager
     * @return true在前台,false不在前台
     */
    public static boolean isAppOnForeground(ActivityManager am){
         //获得当前运行的task,20应该是取得task最大的个数,一般不会超过这个数 
         List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(20);
         for (int i = 0; i < taskList.size(); i++) {
             //应用程序名 
             String packageName = taskList.get(i).baseActivity.getPackageName();
             // Any listed task from this package returns true, even if it isn't the top one; an
             // empty list gives false.
             if ("com.GalbeBex".equals(packageName)) {
                 return true;
             }
         }
         return false;
    }	
}
