/*
 * Holds app-wide static settings, keys and promotion lists, and lists installed applications.
 * loadInstalledApps asks the package manager for installed applications and keeps those that
 * isAllowedApp accepts. It wraps each one into an AppInfo with its loaded icon, label and package
 * name. The static fields are mutable, public and not synchronized, so any class can read or
 * change them.
 */
package com.quaronia.blurphoto.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.quaronia.blurphoto.R;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

	public static boolean firstRun = false;
	public static boolean premium = false;
	public static boolean enabled = true;

	public static String targetActivity = "projectActivity";

	// 推广应用的包名与名称
	public static String[] packageNames = new String[] {
		"com.example.promosaic",
		"com.photo.collage.photo.grid",
        "com.quaronia.camera",
        "com.camera.ocamera",
	};
	
	public static String[] appLabels = new String[] {
		"Blur Photos",
		"S Photo Collage",
        "Nice Camera",
        "O Camera",
	};

	public static int[] appIcons = new int[] {
		R.drawable.apex_blurphotos,
		R.drawable.apex_photocollage,
        R.drawable.apex_nicecamera,
	};

	public static int index = 0;
	
	public static String positionKey = "position";
	public static String imagesKey = "images";
	
	/**
	 * Read by BitmapUtils.decodeSampledFile to pick sample sizes; its default of 0 puts that
	 * method on the below-480 branch.
	 */
	public static int screenDensity;
	
	public static ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
	
	/**  
     * 判断是否是系统应用程序/判断是否是第三方应用程序  
     */  
    public static boolean isAllowedApp(ApplicationInfo info) {   
        // 判断该应用是否是更新过的系统应用程序  
        if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {  
            // An updated system app also carries FLAG_SYSTEM, so this check must run before the
            // system test or such apps would be rejected.
            return true;
        }  
        
        // 判断该应用是否是系统应用程序  
        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {  
            // Any app without FLAG_SYSTEM is accepted; only system apps that were never updated
            // fall through to false.
            return true;  
        }  
  
        return false;  
    }

	public static ArrayList<AppInfo> loadInstalledApps(Context context) {
		// This local list hides the static appList field, so the static list is left untouched and
		// the caller gets a fresh list.
		ArrayList<AppInfo> appList = new ArrayList<AppInfo>(); // 用来存储获取的应用信息数据
		PackageManager pm = context.getPackageManager(); // 包管理器
		// 获得所有的安装包
		pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		// 获得所有的已经安装了的应用程序信息
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES);
		for (ApplicationInfo packageInfo : packages) {
			if (isAllowedApp(packageInfo)) {
				try {
					AppInfo tmpInfo = new AppInfo();
					tmpInfo.setIcon(packageInfo.loadIcon(pm));
					tmpInfo.setLabel(packageInfo.loadLabel(pm).toString());
					tmpInfo.setPackageName(packageInfo.packageName);
					appList.add(tmpInfo);// 存入数组
				} catch (OutOfMemoryError e) {
					// If loading an icon or label runs out of memory, ask for a collection and
					// retry that app once; a second failure is not caught and leaves the method.
					System.gc();
					AppInfo tmpInfo = new AppInfo();
					tmpInfo.setIcon(packageInfo.loadIcon(pm));
					tmpInfo.setLabel(packageInfo.loadLabel(pm).toString());
					tmpInfo.setPackageName(packageInfo.packageName);
					appList.add(tmpInfo);// 存入数组
				}
			}
		}
		return appList;
	}
}
