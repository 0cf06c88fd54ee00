package com.ralnoro.iwawa.iwawainstant.lib.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process
import y7.IwiGameInterface

/**
 * Service bound by other processes; its binder reports this process's pid and a session token.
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

    }
}
