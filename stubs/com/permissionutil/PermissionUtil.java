/*
 * Stand-in for the PermissionUtil of the permissionutil library (not served here): asks for the
 * permissions through the framework and tells the listener what became of them.
 */
package com.permissionutil;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionUtil {
    private final ComponentActivity activity;

    public PermissionUtil(ComponentActivity activity) {
        this.activity = activity;
    }

    public void requestPermissions(String[] permissions, PermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> request = activity.getActivityResultRegistry().register(
                "permissionutil", new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    launcher[0].unregister();
                    answer(missing, result, listener);
                });
        launcher[0] = request;
        request.launch(missing.toArray(new String[0]));
    }

    private void answer(List<String> asked, Map<String, Boolean> result, PermissionListener listener) {
        List<String> denied = new ArrayList<>();
        boolean rationale = false;
        for (String permission : asked) {
            if (!Boolean.TRUE.equals(result.get(permission))) {
                denied.add(permission);
                rationale |= activity.shouldShowRequestPermissionRationale(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onGranted();
        } else if (rationale) {
            listener.onShouldShowRationale(denied);
        } else {
            listener.onDenied(denied);
        }
    }
}
