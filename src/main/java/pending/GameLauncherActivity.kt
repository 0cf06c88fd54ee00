/*
 * Temporary: the game launcher screen is brought into the build by the game launcher's issue
 * (com/ralnoro/iwawa/iwawainstant/lib/ui/GameLauncherActivity.kt, excluded until then). This empty
 * screen of the same name only lets the store compile and send its launch intent; delete this file
 * when the real one comes in.
 */
package com.ralnoro.iwawa.iwawainstant.lib.ui

internal class GameLauncherActivity : android.app.Activity()
