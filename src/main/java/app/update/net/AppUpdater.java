/*
 * Keeps one shared updater per process that asks a remote service whether a newer build of the
 * running app exists, downloads the package into app-private storage and offers to install it.
 * checkForUpdates and checkUpdate consult the stored timestamp and the pending-download record in
 * AppUpdatePrefs, then startCheck hands the request to an UpdateCallHandler, which reports back
 * through onSuccess or onFailure. Those results become numbered messages on the UpdateHandler
 * queue, which shows dialogs only while the static context is an Activity and otherwise holds them
 * until setContext supplies one. The int state field (0 idle, 1 checking, 2 downloading) is shared
 * by every path and returns to 0 when a dialog closes or a silent flow ends. The connectivity
 * receiver that drives periodic checks is registered only in setContext.
 */
package app.update.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import r3.StringRes;

/**
 * Acts as the fetcher's callback, so onSuccess and onFailure below receive the answers to the
 * requests that startCheck sends.
 */
public class AppUpdater implements UpdateCallback<UpdateInfo> {
	// shared instance
	private static AppUpdater instance = null;
	/**
	 * Cleared after the first missing-permission toast, so getInstance shows that toast at most
	 * once per process even though it returns null on every such call.
	 */
	private static boolean toast_available = true;

	// configure data
	private boolean    autoUpdate = true;
	/**
	 * When false, automatic checks skip mobile networks, and checkForUpdates asks before starting
	 * a prompted check on mobile data.
	 */
	private boolean    mobileUpdate = false;
	/**
	 * Minimum gap between non-forced checks in milliseconds: 24 * 60 * 60 * 1000. The Later button
	 * raises it to three days, Download resets it, and both persist it.
	 */
	private long       updateInterval = 86400000L; // one day
	/**
	 * Non-forced checks run only when lastUpdateTime + updateInterval < now. With a last check at
	 * 1,000 ms and a one-day interval, the next one proceeds only after 86,401,000 ms.
	 */
	private long       lastUpdateTime = 0;
	/**
	 * While true, the check-failed, no-update and no-network dialogs are suppressed.
	 */
	private boolean    busy = false;
	
	// version information
	private int currentVersionCode = 0;
	
	// preference and context
	private static Context context;
	/**
	 * Holds the settings, the last check time, and the finished download's file name and version
	 * code across restarts.
	 */
	private AppUpdatePrefs prefs;

	// process handler
	// state: 0 idle, 1 checking, 2 downloading
	private int state = 0;
	/**
	 * Bound to the looper of the thread that creates the instance. It is used only to schedule
	 * periodicTask.
	 */
	private Handler handler = new Handler();
	/**
	 * Receives the result codes listed above handleResult and turns them into dialogs or an
	 * install.
	 */
	private UpdateHandler queue = new UpdateHandler();
	private UpdateCallHandler fetcher;
	/**
	 * Set by onSuccess. Message cases 2 and 4 and DownloadTask all read it, so it must be set
	 * before any of them runs.
	 */
	private UpdateInfo updateInfo;
	private DownloadTask downloadTask = null;
	/**
	 * Dialog currently on screen. Every listener resets it to null, and isDialogDismissed checks
	 * it so the update-found dialog is not stacked on another one.
	 */
	private Dialog dialog = null; 
	private ProgressDialog progressDialog = null;
	/**
	 * Runs a silent, non-forced check, then posts itself again 15 minutes later (900000 ms).
	 * removeCallbacks runs first, so any extra copies posted by the receiver collapse to one
	 * pending run.
	 */
	private Runnable periodicTask = new Runnable () {
		@Override
		public void run() {
			checkForUpdates(false, false);
			handler.removeCallbacks(periodicTask);
			handler.postDelayed(this, 900000L);
		}
	};
	/**
	 * On each connectivity change with auto-update on, either starts a silent check and schedules
	 * periodicTask, or removes periodicTask when the link is down or is mobile and mobile updates
	 * are off.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (autoUpdate) {
				NetworkInfo network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// Compares the network type name without regard to case. Any type other than
				// "MOBILE" counts as a free network.
				boolean nonMobile =	(network.getTypeName().equalsIgnoreCase("MOBILE")==false);
				if (network.isConnected() && (mobileUpdate || nonMobile)) {
					checkForUpdates(false, false);
					handler.postDelayed(periodicTask, 900000L);
				}
				else {
					handler.removeCallbacks(periodicTask);
				}
			}
		}
	};
	
	// messages: 0 check failed, 1 no update, 2 update found, 3 download failed, 4 download finished
	private class UpdateHandler extends Handler {
		/**
		 * Holds messages that arrived while no Activity context was set. They are replayed in
		 * arrival order by flushQueue.
		 */
		final Vector<Message> pending = new Vector<Message>();
		/**
		 * Resends each held message through this handler. If the context is still not an Activity
		 * by then, handleMessage queues it again.
		 */
		public void flushQueue() {
			while (pending.size() > 0) {
				Message nextMsg = pending.elementAt(0);
				pending.removeElementAt(0);
				sendMessage(nextMsg);
			}
		}
		/**
		 * Case 0 is a failed check, 1 means no update, 2 means an update was found, 3 is a failed
		 * download and 4 is a finished one. Every dialog's OK or cancel returns state to 0, except
		 * that Download moves it to 2.
		 */
		private void handleResult(Message msg) {
			switch (msg.what) {
				case 0:
					if (!busy) {
						dialog = buildPositiveDialog(context, StringRes.infoTitle, StringRes.checkFailedMessage,
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int whichButton) {
									state = 0;
									dialog = null;
								}
							},
							true,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									state = 0;
									dialog = null;
								}
							});
					}
					break;
				case 1:
					if (!busy) {
						dialog = buildPositiveDialog(context, StringRes.updateTitle, StringRes.noUpdateMessage,
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int whichButton)
								{
									state = 0;
									dialog = null;
								}
							},
							true,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									state = 0;
									dialog = null;
								}
							});
					}
					break;
				case 2:
				{
					// With versionName "1.2" and fileSize 524288, the text is "V1.2   512.00KB". A
					// fileSize of 3145728 gives "3.00MB". String.format uses the default locale,
					// so the decimal separator can differ.
					String message = "V" + updateInfo.versionName + "   ";
					if (updateInfo.fileSize < 1024 * 1024) {
						message += String.format("%.2fKB", (float)(updateInfo.fileSize) / 1024);
					}
					else {
						message += String.format("%.2fMB", (float)(updateInfo.fileSize) / 1024 / 1024);
					}
					if (NetworkUtils.getNetworkType(context) == NetworkUtils.NetworkType.MOBILE) {
						message += " (" + context.getString(StringRes.mobileDataWarning) + ")";
					}
					// If another dialog is still showing, no update dialog is built for this
					// result.
					if (isDialogDismissed(dialog)) {
						dialog = buildMessageDialog(context, StringRes.updateAvailableTitle, message, StringRes.downloadButton,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int whichButton) {
									// Download restores the one-day interval, and the DownloadTask
									// constructor sets state to 2 right away.
									updateInterval = 86400000L;
									prefs.putLongCommit("pref_update_interval_key", updateInterval, true);
									downloadTask = new DownloadTask(true);
									downloadTask.execute();
									dialog = null;
								}
							},
							StringRes.laterButton,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int whichButton) {
									// 3 * 86400000 ms. Declining stretches the wait before the
									// next silent check.
									updateInterval = 259200000L; // three days
									prefs.putLongCommit("pref_update_interval_key", updateInterval, true);
									state = 0;
									dialog = null;
								}
							},
							true,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									state = 0;
									dialog = null;
								}
							});
					}
				}
				break;
				case 4:
				{
					// The file name is the last path segment of the URL: ".../files/app-2.apk"
					// becomes "app-2.apk". This is the same name DownloadTask wrote into
					// getFilesDir.
					String apkName = updateInfo.downloadUrl.substring(updateInfo.downloadUrl.lastIndexOf('/') + 1);
					installApk(apkName);
				}
				break;
				case 3:
					// Unlike cases 0 and 1, this dialog ignores busy. state stays at 2 until the
					// dialog is closed.
					dialog = buildPositiveDialog(context, StringRes.updateTitle, StringRes.downloadFailedMessage,
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int whichButton) {
								state = 0;
								dialog = null;
							}
						},
						true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								state = 0;
								dialog = null;
							}
						});
					break;
			}
		}
		@Override
		public void handleMessage(Message msg) {
			// context is static and is swapped by setContext, so whether a message is shown or
			// held depends on the context at delivery time.
			if (context != null && context instanceof Activity) {
				handleResult(msg);
			}
			else {
				// The original Message is recycled by the looper once handleMessage returns, so a
				// copy is what gets stored.
				Message newMsg = new Message();
				newMsg.copyFrom(msg);
				pending.add(newMsg);
			}
		}
	}
		
	/**
	 * Streams updateInfo.downloadUrl into the app's files directory and reports result 0 or -1 to
	 * the queue as message 4 or 3.
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, Integer> {
		private HttpURLConnection conn;
		private boolean showProgress = false;
		/**
		 * Sets state to 2 on the caller's thread, before execute is even called.
		 */
		public DownloadTask(boolean progress) {
			super();
			showProgress = progress;
			state = 2;
		}
		
		@Override
		protected void onPreExecute() {
			if (showProgress) {
				// The bar is built here but shown only when the first progress value of 0 arrives
				// in onProgressUpdate.
				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(context.getString(StringRes.downloadingMessage));
				progressDialog.setMax(100);
				progressDialog.setCancelable(false);
			}
			// Both records are cleared before any bytes arrive. Until onPostExecute writes them
			// again, the stored version code reads as 0, so a partial file is never offered for
			// install.
			prefs.remove("pref_version_code_key");
			prefs.removeCommit("pref_update_file_key", true);
		}
		
		// returns 0 when finished, -2 when canceled, -1 on failure
		@Override
		protected Integer doInBackground(Void... voids) {
			if (showProgress) {
				// Publishing 0 is what makes onProgressUpdate show the dialog.
				publishProgress(0);
			}
			try {
				URL url = new URL(updateInfo.downloadUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				// Percentages use the size reported by the update service, not the HTTP response
				// length.
				long totalSize = updateInfo.fileSize;
				long count = 0;
				InputStream input = conn.getInputStream();
				String apkName = updateInfo.downloadUrl.substring(updateInfo.downloadUrl.lastIndexOf('/') + 1);
				// Saved under the URL's last path segment in getFilesDir, which is where
				// installApk and the cleanup code look for it.
				FileOutputStream output = context.openFileOutput(apkName, Context.MODE_WORLD_READABLE);
				byte buffer[] = new byte[4096];
				while (true) {
					int nlen = input.read(buffer);
					// A read of -1 means end of stream, so the file is complete.
					if (nlen == -1) {
						input.close();
						output.flush();
						output.close();
						return 0;
					}
					// Cancellation is checked only after each blocking read returns. The partial
					// file is kept and -2 is returned.
					if (isCancelled()) {
						input.close();
						output.flush();
						output.close();
						return -2;
					}
					count += nlen;
					if (showProgress) {
						// The product is computed as a long before dividing. For example, 40960 of
						// 102400 bytes gives 4096000 / 102400 = 40.
						publishProgress((int) (count * 100 / totalSize));
					}
					output.write(buffer, 0, nlen);
				}
			}
			catch (Exception e) {
				Log.e("AppUpdater", "Download installation file fail.");
				e.printStackTrace();
			}
			finally {
				// Runs on every exit, including the returns of 0 and -2, so the connection is
				// always released.
				if (conn != null) {
					conn.disconnect();
				}
				conn = null;
			}
			// Reached only after an exception, since both loop exits return earlier.
			return -1;
		}
		
		@Override
		protected void onProgressUpdate (Integer... progress) {
			// Silent downloads have no dialog, and the field may already be cleared by a forced
			// restart.
			if (!showProgress || progressDialog == null) {
				return;
			}
			if (progress[0] == 0) {
				progressDialog.show();
			}
			progressDialog.setProgress(progress[0]);
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			if (showProgress && progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
			// On success the file name and target version code are stored in one commit, and
			// message 4 starts the install. A canceled task never gets here, because AsyncTask
			// calls onCancelled instead.
			if (result == 0) {
				state = 0;
				String apkName = updateInfo.downloadUrl.substring(updateInfo.downloadUrl.lastIndexOf('/') + 1);
				prefs.putString("pref_update_file_key", apkName);
				prefs.putInt("pref_version_code_key", updateInfo.versionCode);
				prefs.commit();
				queue.sendEmptyMessage(4);
			}
			else if (result == -1){
				// Only -1 reports a failure. Nothing is queued for any other non-zero result.
				queue.sendEmptyMessage(3);
			}
			downloadTask = null;
		}
		
		@Override
		public void onCancelled() {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	// private singleton constructor
	private AppUpdater(Context context) {
		// Set first, because getVersionCode and later calls read the static field rather than the
		// parameter.
		AppUpdater.context = context;
		fetcher = new UpdateCallHandler(new UpdateApi(), this);
		prefs = new AppUpdatePrefs(context);
		currentVersionCode = getVersionCode();
		
		// get the application name in English
		Configuration configuration = context.getResources().getConfiguration();
        // The shared Configuration object is changed in place, so its locale is saved here and
        // written back below.
        Locale locale = configuration.locale; // save locale
        configuration.locale = Locale.ENGLISH;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Resources resources = new Resources(context.getAssets(), dm, configuration);
		// retrieve applications' name
		String appName = resources.getString(context.getApplicationInfo().labelRes);
		// Spaces are stripped, so a label of "My App" becomes "MyApp".
		appName = appName.replace(" ", "");
		// restore locale
        configuration.locale = locale;
        // Writing the saved locale back to the shared Configuration undoes the temporary English
        // setting.
        resources.updateConfiguration(configuration, dm);
		
		// read update check status after restart
		lastUpdateTime = prefs.getLong("pref_last_update_time_key", 0L);
		// For each setting, a stored value wins. Otherwise the default is written, so the setting
		// exists from now on.
		if (prefs.hasKey("pref_update_interval_key")) {
			updateInterval = prefs.getLong("pref_update_interval_key", updateInterval); 
		}
		else {
			prefs.putLongCommit("pref_update_interval_key", updateInterval, true);
		}
		if (prefs.hasKey("pref_mobile_update_key")) {
			mobileUpdate = prefs.getBoolean("pref_mobile_update_key", mobileUpdate); 
		}
		else {
			prefs.putBoolean("pref_mobile_update_key", mobileUpdate, true);
		}
		if (prefs.hasKey("pref_auto_update_key")) {
			autoUpdate = prefs.getBoolean("pref_auto_update_key", autoUpdate);
		}
		else {
			prefs.putBoolean("pref_auto_update_key", autoUpdate, true);
		}
		
		// remove version code and download file
		if (prefs.hasKey("pref_version_code_key")) {
			// Cleans up after an update is installed. With installed code 12 and stored 12, the
			// record and file are removed. With stored 13, they are kept for the install prompt.
			if (currentVersionCode >= prefs.getInt("pref_version_code_key", 0)) {
				// installed version is up to date: remove version code and downloaded file
				prefs.removeCommit("pref_version_code_key", true);
				String apkName = prefs.getString("pref_update_file_key", "");
				// The file record is removed only if the delete works, so a failed delete is tried
				// again on the next start.
				if (apkName.length() > 0) {
					File apkFile = new File(context.getFilesDir().getAbsolutePath() + "/" + apkName);
					if (apkFile.delete()) {
						prefs.removeCommit("pref_update_file_key", true);
					}
				}
			}
		}
		else if (prefs.hasKey("pref_update_file_key")) {
			// A file record with no version code is left from a download that never finished, so
			// the file is discarded.
			String apkName = prefs.getString("pref_update_file_key", "");
			if (apkName.length() > 0) {
				File apkFile = new File(context.getFilesDir().getAbsolutePath() + "/" + apkName);
				if (apkFile.delete()) {
					prefs.removeCommit("pref_update_file_key", true);
				}
			}
		}
	}

	/**
	 * Shows the spinner only for forced checks, marks state 1, and sends the version code as text
	 * plus the language, such as "12" and "en". The force flag comes back as the flag argument of
	 * onSuccess or onFailure.
	 */
	private synchronized void startCheck(boolean force) {
        // show progress dialog
        showProgressDialog(force);
        state = 1;
        // start fetching task thru sync access
        fetcher.requestUpdate("" + currentVersionCode, context.getResources().getConfiguration().locale.getLanguage(), force);
	}

	// singleton accessor must be thread safe
	public synchronized static AppUpdater getInstance(Context context) {
		// lazy instantiate instance
		if (instance == null) {
			// Returns without creating anything, so a later call with a real context can still
			// build the instance.
			if (context == null) {
				return null;
			}
			// check network permission
			if (!NetworkUtils.hasNetworkPermissions(context)) {
				if (toast_available) {
					toast_available = false;
					Toast.makeText(context, StringRes.updateNotSupported, Toast.LENGTH_SHORT).show();
				}
				return null;
			}
			instance = new AppUpdater(context);
		}
		return instance;
	}

	// get application version code
	private int getVersionCode() {
		String message = "Context is null.";
		// Returns -1 when the package or context is missing. Then any server version code of 0 or
		// more counts as newer.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			message = "Version Code not available.";
		}
		catch (NullPointerException e) {
		}
		// The message says which of the two failures happened.
		Log.e("AppUpdater", message);
		return -1;
	}
	
	/**
	 * True when no dialog exists or it has been hidden. A dialog closed by a button with no
	 * listener still counts as dismissed.
	 */
	private boolean isDialogDismissed(Dialog d) {
		return (d == null || d.isShowing()==false);
	}
	
	/**
	 * The builder helpers show the dialog at once and return it for the caller to store. Callers
	 * show them only after the Activity check, since dialogs need an Activity window.
	 */
	private static Dialog buildOptionsDialog(Context context, int title, int message,
		int positiveStringID, DialogInterface.OnClickListener okClick,
		int negativeStringID, DialogInterface.OnClickListener noClick,
		boolean bCancelable, DialogInterface.OnCancelListener onCancelListener) {
		
		AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setPositiveButton(positiveStringID, okClick);
        dialogBuilder.setNegativeButton(negativeStringID, noClick);
        dialogBuilder.setCancelable(bCancelable);
        dialogBuilder.setOnCancelListener(onCancelListener);
        return dialogBuilder.show();
	}
	
	/**
	 * Has a single button. The click listener and the cancel listener are the only places that
	 * clear dialog and state.
	 */
	private static Dialog buildPositiveDialog(Context context, int title, int message,
		int positiveStringID, DialogInterface.OnClickListener okClick,
		boolean bCancelable, DialogInterface.OnCancelListener onCancelListener) {
		
		AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setPositiveButton(positiveStringID, okClick);
        dialogBuilder.setCancelable(bCancelable);
        dialogBuilder.setOnCancelListener(onCancelListener);
        return dialogBuilder.show();
	}
	
	/**
	 * Its OK button has no listener, so the field is not cleared on OK. isShowing false still lets
	 * isDialogDismissed treat it as closed.
	 */
	private static Dialog buildInfoDialog(Context context, int title, int message,
		int positiveStringID, boolean bCancelable, DialogInterface.OnCancelListener onCancelListener) {
		
		AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setPositiveButton(positiveStringID, null);
        dialogBuilder.setCancelable(bCancelable);
        dialogBuilder.setOnCancelListener(onCancelListener);
        return dialogBuilder.show();
	}

	/**
	 * Takes the message as a String, because the update text is put together at run time.
	 */
	private static Dialog buildMessageDialog(Context context, int title, String message,
		int positiveStringID, DialogInterface.OnClickListener okClick, 
		int negativeStringID, DialogInterface.OnClickListener noClick,
		boolean bCancelable, DialogInterface.OnCancelListener onCancelListener) {
		
		AlertDialog.Builder dialogBuilder;
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setPositiveButton(positiveStringID, okClick);
        dialogBuilder.setNegativeButton(negativeStringID, noClick);
        dialogBuilder.setCancelable(bCancelable);
        dialogBuilder.setOnCancelListener(onCancelListener);
        return dialogBuilder.show();
	}

	/**
	 * Silent checks never create this spinner. dismissProgress(true) closes it when the answer
	 * arrives.
	 */
	private void showProgressDialog(boolean forceUpdate) {
		if (forceUpdate) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(context.getString(StringRes.loadingMessage));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Points the system installer at the file in getFilesDir. NEW_TASK lets this start from any
	 * context.
	 */
	private void installApk(String name) {
		Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
		intent.putExtra("android.intent.extra.ALLOW_REPLACE", true);
		intent.setDataAndType(Uri.parse("file://" + context.getFilesDir().getAbsolutePath() + "/" + name),
			"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Same flow as checkForUpdates, with three differences: forceUpdate does not skip the
	 * interval, the network type is not checked, and no no-network dialog is shown.
	 */
	public synchronized void checkUpdate(boolean forceUpdate) {
		long current = System.currentTimeMillis();
		// With a one-day interval and a last check at 1,000 ms, nothing happens until after
		// 86,401,000 ms, even when forceUpdate is true.
		if (lastUpdateTime + updateInterval < current) {
			// check context
			if (context == null || (context instanceof Activity)==false) {
				return;
			}
			// check installation or download
			if (currentVersionCode < prefs.getInt("pref_version_code_key", 0)) {
				String apkName = prefs.getString("pref_update_file_key", "");
				// ask for installation
				if (apkName.length() > 0 && new File(context.getFilesDir().getAbsolutePath() + "/" + apkName).exists()) {
					dialog = buildOptionsDialog(
						context, StringRes.updateTitle, StringRes.installMessage,
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int whichButton) {
								// install apk
								String apkName = prefs.getString("pref_update_file_key", "");
								installApk(apkName);
								dialog = null;
							}
						},
						StringRes.deleteButton,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int whichButton) {
								// remove version code
								prefs.removeCommit("pref_version_code_key", true);
								String apkName = prefs.getString("pref_update_file_key", "");
								File apkFile = new File(context.getFilesDir().getAbsolutePath() + "/" + apkName);
								if (apkFile.delete()) {
									prefs.removeCommit("pref_update_file_key", true);
								}
								dialog = null;
							}
						},
						true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								dialog = null;
							}
						});
				}
				// version code is newer, but no installation file
				else {
					// The target version is newer but its file is gone, so the record is cleared
					// and, when forced, a fresh check starts.
					prefs.removeCommit("pref_version_code_key", true);
					// remove previous downloaded file
					if (apkName.length() > 0) {
						File oldfile = new File(context.getFilesDir().getAbsolutePath() + "/" + apkName);
						if (oldfile.delete()) {
							prefs.removeCommit("pref_update_file_key", true);
						}
					}
					// if force update is specified
					if (forceUpdate) {
						// Any download still running is stopped before state resets, so two flows
						// never share the fields.
						if (downloadTask != null) {
							downloadTask.cancel(true);
							downloadTask = null;
						}
						state = 0;
						startCheck(forceUpdate);
					}
				}
			}
			// update check or download in progress
			else if (state != 0) {
				// if force update is specified, restore to idle state first
				if (forceUpdate) {
					// A forced call replaces the flow in progress: the spinner and any running
					// download are stopped, then the check restarts.
					dismissProgress(true);
					// cancel running download
					if (downloadTask != null) {
						if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
							downloadTask.cancel(true);
							if (progressDialog != null) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								progressDialog = null;
							}
						}
						downloadTask = null;
					}
					state = 0;
					// start new update
					startCheck(forceUpdate);
				}
			}
			else if (NetworkUtils.isNetworkAvailable(context)) {
				// An idle state with a network starts a check directly.
				startCheck(forceUpdate);
			}
			// Updated whenever the interval passed and the context was an Activity, even if no
			// check started in the branch above.
			lastUpdateTime = System.currentTimeMillis();
			prefs.putLongCommit("pref_last_update_time_key", lastUpdateTime, true);
		}
	}

	// thread safe version of update flow
	public synchronized void checkForUpdates(boolean forceUpdate, boolean showDialogs) {
		long current = System.currentTimeMillis();
		// forceUpdate skips the interval, while showDialogs alone does not.
		if (forceUpdate || lastUpdateTime + updateInterval < current) {
			// check context
			if (context == null || (context instanceof Activity)==false) {
				return;
			}
			// check installation or download
			if (currentVersionCode < prefs.getInt("pref_version_code_key", 0)) {
				String apkName = prefs.getString("pref_update_file_key", "");
				// ask for installation
				if (apkName.length() > 0 && new File(context.getFilesDir().getAbsolutePath() + "/" + apkName).exists()) {
					dialog = buildOptionsDialog(
						context, StringRes.updateTitle, StringRes.installMessage,
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int whichButton) {
								// install apk
								String apkName = prefs.getString("pref_update_file_key", "");
								installApk(apkName);
								dialog = null;
							}
						},
						StringRes.deleteButton,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int whichButton) {
								// remove version code
								prefs.removeCommit("pref_version_code_key", true);
								String apkName = prefs.getString("pref_update_file_key", "");
								File apkFile = new File(context.getFilesDir().getAbsolutePath() + "/" + apkName);
								if (apkFile.delete()) {
									prefs.removeCommit("pref_update_file_key", true);
								}
								dialog = null;
							}
						},
						true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								dialog = null;
							}
						});
				}
				// version code is newer, but no installation file
				else {
					prefs.removeCommit("pref_version_code_key", true);
					// remove previous downloaded file
					if (apkName.length() > 0) {
						File oldfile = new File(context.getFilesDir().getAbsolutePath() + "/" + apkName);
						if (oldfile.delete()) {
							prefs.removeCommit("pref_update_file_key", true);
						}
					}
					// if dialogs are requested
					if (showDialogs) {
						// Here only showDialogs restarts the check. forceUpdate without dialogs
						// leaves the cleared record and returns.
						if (downloadTask != null) {
							downloadTask.cancel(true);
							downloadTask = null;
						}
						state = 0;
						startCheck(showDialogs);
					}
				}
			}
			// update check or download in progress
			else if (state != 0) {
				// if dialogs are requested, restore to idle state first
				if (showDialogs) {
					// When dialogs are requested, the running flow is replaced. A silent call
					// leaves it alone.
					dismissProgress(true);
					// cancel running download
					if (downloadTask != null) {
						if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
							downloadTask.cancel(true);
							if (progressDialog != null) {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								progressDialog = null;
							}
						}
						downloadTask = null;
					}
					state = 0;
					// start new update
					startCheck(showDialogs);
				}
			}
			// network is available
			else if (NetworkUtils.isNetworkAvailable(context)) {
				NetworkUtils.NetworkType type = NetworkUtils.getNetworkType(context);
				// Checks right away on non-mobile networks or when mobile updates are allowed.
				// Otherwise it asks only when dialogs are shown.
				if (type != NetworkUtils.NetworkType.MOBILE || mobileUpdate) {
					startCheck(showDialogs);
				}
				else if (showDialogs){
					dialog = buildOptionsDialog(context, StringRes.infoTitle, StringRes.mobileUpdateMessage,
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int whichButton) {
								// Confirming on mobile data runs the check anyway, without
								// changing mobileUpdate.
								startCheck(showDialogs);
								dialog = null;
							}
						},
						android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int whichButton) {
								dialog = null;
							}
						},
						true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								dialog = null;
							}
						});
					
				}
			}
			// network is not available to check update
			else {
				// No network: the message is shown only for a dialog request, when not busy and
				// with no other dialog open.
				if (showDialogs && !busy) {
					if (isDialogDismissed(dialog)) {
						dialog = buildInfoDialog(context, StringRes.infoTitle, StringRes.noNetworkMessage,
							android.R.string.ok,
							true,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									dialog = null;
								}
							});
					}
				}
			}
			// Updated even after the mobile prompt or the no-network message, so silent checks
			// wait a full interval.
			lastUpdateTime = System.currentTimeMillis();
			prefs.putLongCommit("pref_last_update_time_key", lastUpdateTime, true);
		}
	}

	// dismiss progress
	public void dismissProgress(boolean forceUpdate) {
        // Only forced checks created a spinner, so silent callers pass false and nothing is
        // touched.
        if (forceUpdate) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }
	}
	
	@Override
	public void onSuccess(UpdateInfo info, boolean showDialogs) {
		// The flag is the one startCheck sent, so only a forced check's spinner is closed here.
		dismissProgress(showDialogs);
		if (info != null) {
			updateInfo = info;
			// found newer version
			if (currentVersionCode < updateInfo.versionCode) {
				queue.sendEmptyMessage(2);
			}
			// otherwise
			else {
				// force update
				if (showDialogs) {
					// The user asked, so the no-update dialog resets state when closed. A silent
					// check resets state at once.
					queue.sendEmptyMessage(1);
				}
				// auto update
				else {
					state = 0;
				}
			}
		}
		// don't show any message in auto update mode
		else if (showDialogs) {
			// A null answer counts as a failed check, but is reported only when dialogs were
			// requested.
			queue.sendEmptyMessage(0);
		}
		else {
			state = 0;
		}
	}

	@Override
	public void onFailure(String message, boolean forceCheck) {
		// Handled like a null answer in onSuccess.
		dismissProgress(forceCheck);
		// as for a failed answer: the check-failed message when asked for, else back to idle
		if (forceCheck) {
			queue.sendEmptyMessage(0);
		}
		else {
			state = 0;
		}
	}

	/**
	 * Only networkReceiver reads this flag, and a periodicTask already posted is not removed here.
	 */
	public synchronized void setAutoUpdate(boolean value) {
		autoUpdate = value;
		prefs.putBoolean("pref_auto_update_key", autoUpdate, true);
	}

	public synchronized void setContext(Context currentContext) {
		// Passing null detaches the current context: dialogs close and the receiver is
		// unregistered. Unregistering a receiver that was never registered throws, which is caught
		// and logged.
		if (currentContext == null && context != null) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
				context.unregisterReceiver(networkReceiver);
			}
			catch (Exception e) {
				Log.e("AppUpdater", e.getMessage());
			}
		}
		// From here on, messages are held in pending until a later call supplies an Activity.
		context = currentContext;
		if (context != null) {
			if (context instanceof Activity) {
				// Held results are shown only once an Activity is available.
				queue.flushQueue();
			}
			// CONNECTIVITY_ACTION is a sticky broadcast, so the receiver typically fires right
			// after registering, which can start a check at once.
			context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
	
}
