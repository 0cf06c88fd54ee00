/*
 * Handles app exit, with or without the ConfirmDialog first. When the IWAWAHOME_PACKAGENAME
 * package is installed, the app exits at once; otherwise the dialog is shown, and the app exits
 * only when confirm is tapped. The instance path (getInstance, setListener, showExitDialog) runs
 * the optional OnConfirmListener first, then either finishes the activity or kills the process
 * depending on isGame. The static showGameExitDialog always kills the process and never calls that
 * listener.
 */
package com.ralnoro.iwawa.exitdialog;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class ExitDialogUtils {
	private static ExitDialogUtils instance;
	private static final String IWAWAHOME_PACKAGENAME = "com.ralnoro.iwawa.iwawahome";
	private OnConfirmListener mListener;

	public void setListener(OnConfirmListener mListener) {
		this.mListener = mListener;
	}

	public interface OnConfirmListener {
		void onConfirm();
	}

	/**
	 * Created on first use and reused afterwards, so a listener passed to setListener stays in
	 * effect for later calls.
	 */
	public static ExitDialogUtils getInstance() {
		if (instance == null) {
			instance = new ExitDialogUtils();
		}
		return instance;
	}

	public void showExitDialog(final Activity mActivity,
			final boolean isGame) {
		if (InstallUtils.isInstallation(mActivity, IWAWAHOME_PACKAGENAME)) {
			confirm(mActivity, isGame);
		} else {
			ConfirmDialog confirmDialog = new ConfirmDialog(mActivity);
			confirmDialog.show();
			// The listener is set right after show; the dialog only reads it when a button is
			// tapped.
			confirmDialog.setClicklistener(new OnExitDialogListener() {

				@Override
				public void onConfirm() {
					confirm(mActivity, isGame);
				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onInstall() {

				}
			});
		}

	}

	public static void showGameExitDialog(final Activity mActivity) {
		if (InstallUtils.isInstallation(mActivity, IWAWAHOME_PACKAGENAME)) {
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			ConfirmDialog confirmDialog = new ConfirmDialog(mActivity);
			confirmDialog.show();
			confirmDialog.setClicklistener(new OnExitDialogListener() {

				@Override
				public void onConfirm() {
					android.os.Process.killProcess(android.os.Process.myPid());
				}

				@Override
				public void onCancel() {

				}

				@Override
				public void onInstall() {

				}
			});
		}

	}

	/**
	 * Same case-insensitive scan as InstallUtils.isInstallation, with the package name fixed to
	 * IWAWAHOME_PACKAGENAME.
	 */
	public static boolean isInstallation(Activity mActivity) {
		final PackageManager packageManager = mActivity.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		for (int i = 0; i < pinfo.size(); i++) {
			String pn = pinfo.get(i).packageName;
			if (pn.equalsIgnoreCase(IWAWAHOME_PACKAGENAME)) {
				return true;
			}
		}
		return false;
	}

	private void confirm(Activity mActivity, boolean isGame){
		if (mListener!=null) {
			// The listener runs before the activity finishes or the process ends.
			mListener.onConfirm();
		}
		if (isGame) {
			// Killing the process ends the whole app at once, without finishing its activities.
			android.os.Process.killProcess(android.os.Process.myPid());
		}else {
			mActivity.finish();
		}
	}
}
