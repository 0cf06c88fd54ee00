package com.ralnoro.iwawa.iwawainstant.lib.ui

import android.view.View
import game.ScreenOrientation
import proto.DownloadProto

/** The launcher's message (a string id), and what tapping it does. */
data class ButtonState(val title: Int, val onClickListener: View.OnClickListener? = null)

/** The game's title, icon and version, once known. */
sealed class GameInfo {
    object Empty : GameInfo()

    data class Loaded(val icon: String?, val banner: String?, val name: String?, val version: String? = null) :
        GameInfo()
}

/** A game ready to start: its package, folder and the extras the game activity reads. */
data class LaunchState(
    val id: String,
    val directoryPath: String,
    val gameTitle: String,
    val patchIndexManifest: String,
    val deviceId: String,
    val emulated: Boolean,
    val orientation: ScreenOrientation,
    val versionName: String,
    val versionCode: Int,
    val isNoAds: Boolean = false,
)

/** A game package to download: the earlier saved download, if any, the size, the id and the URL. */
data class DownloadUpdate(
    val download: DownloadProto.Download?,
    val totalBytes: Long,
    val gameId: String,
    val url: String,
)
