package g8

import android.os.Build

/** The device the app runs on. */
fun defaultDevice(): String = Build.MODEL ?: ""

/** The id the game server and the games know a device by. */
fun getDeviceId(device: String): String = device.lowercase().replace(' ', '_')
