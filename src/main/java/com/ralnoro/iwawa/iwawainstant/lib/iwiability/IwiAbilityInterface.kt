package com.ralnoro.iwawa.iwawainstant.lib.iwiability

import android.app.Activity
import kotlinx.serialization.json.Json

/** An ability the game script can use: it answers the script's events while activated. */
interface IwiAbilityInterface {
    val name: String
    val version: String

    fun activate(activity: Activity, json: Json)

    fun deactivate()
}
