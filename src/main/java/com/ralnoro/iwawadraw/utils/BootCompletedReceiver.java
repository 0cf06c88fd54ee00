/*
 * Logs screen-off, screen-on and unlock broadcasts at error level under the tag "TAG", with one
 * fixed message for each.
 */
package com.ralnoro.iwawadraw.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Other actions log nothing. A null action makes this String switch throw a
        // NullPointerException.
        switch (intent.getAction()){
            case Intent.ACTION_SCREEN_OFF:
                Log.e("TAG","息屏");
                break;
            case Intent.ACTION_SCREEN_ON:
                Log.e("TAG","亮屏");
                break;
            case Intent.ACTION_USER_PRESENT:
                Log.e("TAG","手机解锁");
                break;
        }
    }
}
