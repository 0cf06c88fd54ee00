/*
 * Returns true as soon as a package in the installed list matches packageName, ignoring case, and
 * false when none match or the list is empty.
 */
package com.ralnoro.iwawa.exitdialog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class InstallUtils {
	public static boolean isInstallation(Context mContext,String packageName) {
		boolean install = false;

		final PackageManager packageManager = mContext.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		for (int i = 0; i < pinfo.size(); i++) {
			String pn = pinfo.get(i).packageName;
			if (pn.equalsIgnoreCase(packageName)) {
				System.out.println("packageName:"+packageName);
				install = true;
				break;
			}
		}
		return install;
	}
}
