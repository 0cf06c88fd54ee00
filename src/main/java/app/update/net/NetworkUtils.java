/*
 * Static helpers that inspect the device's connectivity and the app's manifest. getNetworkType and
 * isNetworkAvailable both query the active network from ConnectivityManager. hasNetworkPermissions
 * checks which permissions the manifest requests, not whether they were granted at runtime, and
 * logs each missing one. No state is kept between calls.
 */
package app.update.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class NetworkUtils {
    public enum NetworkType {
        UNKNOW, WIFI, MOBILE
    }

    //获取网络类型
    public static NetworkType getNetworkType(Context context) {
        // Stays UNKNOW when there is no active network or when its type is neither Wi-Fi nor
        // mobile, such as Ethernet.
        NetworkType networkType = NetworkType.UNKNOW;
        NetworkInfo networkInfo = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = NetworkType.WIFI;
        } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            networkType = NetworkType.MOBILE;
        }
        return networkType;
    }

    /**
     * 检查应用是否具备网络权限
     *
     * @param context
     * @return true为具备网络权限
     */
    public static boolean hasNetworkPermissions(Context context) {
        // All three permissions must be requested for the check to pass.
        Set<String> requiredPermissions = new HashSet<>();
        requiredPermissions.add(Manifest.permission.INTERNET);
        requiredPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        requiredPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_PERMISSIONS;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NetworkUtils", e.getMessage());
        }
        String[] permissions = packageInfo.requestedPermissions;
        // requestedPermissions is null when the manifest requests no permissions; that case falls
        // through to the final log and returns false.
        if (permissions != null) {
            for (String p : permissions) {
                // Whatever is left afterwards is missing; a manifest requesting only INTERNET
                // leaves two entries, logs both and returns false.
                requiredPermissions.remove(p);
            }

            if (requiredPermissions.size() == 0) {
                return true;
            } else {
                Iterator<String> iter = requiredPermissions.iterator();
                while (iter.hasNext()) {
                    Log.e("NetworkUtils", "required permission missing: " + iter.next());
                }
            }
        }
        // Reached both when no permissions are requested and when some are missing.
        Log.e("NetworkUtils", "INTERNET/WIFI access required, but no permissions are found in AndroidManifest.xml");
        return false;
    }

    // 检查系统是否具备网络访问能力
    public static boolean isNetworkAvailable(Context context) {
        // Any exception, including a NullPointerException when there is no active network, makes
        // this method return false.
        try {
            return ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception ex) {
        }

        return false;
    }


}
