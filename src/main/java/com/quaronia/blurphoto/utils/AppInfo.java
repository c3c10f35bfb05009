/*
 * Plain holder for one installed app's icon, label and package name; AppUtils.loadInstalledApps
 * fills it through the setters, though the fields are public too.
 */
package com.quaronia.blurphoto.utils;

import android.graphics.drawable.Drawable;

/**
* 应用程序信息类
 */
public class AppInfo {
    // 图标
    public Drawable icon;
    // 名称
    public String label;
    // 包名
    public String packageName;

    public void setLabel(String label) {
    	this.label = label;
    }
    
    public void setIcon(Drawable icon) {
    	this.icon = icon;
    }
    
    public String getPackageName() {
    	return packageName;
    }
    
    public void setPackageName(String packageName) {
    	this.packageName = packageName;
    }
}
