package com.ralnoro.iwawa.iwawainstant.lib.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process
import com.ralnoro.iwawa.iwawainstant.lib.ui.IwiGameActivity
import y7.IwiGameInterface

/**
 * Service bound by other processes; its binder reports this process's pid, a session token and
 * the package of the game running in this process.
 */
class IwiGameService : Service() {

    /**
     * One binder instance is shared by every client that binds.
     */
    override fun onBind(intent: Intent): IBinder? = binder

    private val binder = ServiceBinder()

    class ServiceBinder : IwiGameInterface.Stub() {

        // Reports the pid of the process hosting this service.
        override fun getPid(): Int {
            return Process.myPid()
        }

        override fun getSessionToken(): String {
            // TODO 待实现
            return ""
        }

        // The running game's package, or null when no game runs in this process.
        override fun getPackageName(): String? = IwiGameActivity.gamePackageName.ifEmpty { null }

    }
}
