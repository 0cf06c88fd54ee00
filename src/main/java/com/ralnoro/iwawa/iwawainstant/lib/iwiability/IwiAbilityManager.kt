/*
 * A single shared instance holds three abilities in a fixed order. activate and deactivate reach
 * every ability, while start and the lifecycle calls reach only the abilities that also implement
 * AbilityLifecycle, in list order.
 */
package com.ralnoro.iwawa.iwawainstant.lib.iwiability

import android.app.Activity
import kotlinx.serialization.json.Json
import lifecycle.AbilityLifecycle

/** Holds the game's abilities and hands them the game activity and its lifecycle. */
class IwiAbilityManager private constructor() {
    private val abilities: List<IwiAbilityInterface> =
        listOf(IwiAdsAbility, IwiPaymentAbility, IwiSubpackageAbility)

    /**
     * Filtered again on every call; the list never changes, so the result is the same each time.
     */
    private fun lifecycles() = abilities.filterIsInstance<AbilityLifecycle>()

    fun activate(activity: Activity, json: Json) = abilities.forEach { it.activate(activity, json) }

    fun start() = lifecycles().forEach { it.onSetup() }

    fun onStart() = lifecycles().forEach { it.onStart() }

    fun onResume() = lifecycles().forEach { it.onResume() }

    fun onPause() = lifecycles().forEach { it.onPause() }

    fun onStop() = lifecycles().forEach { it.onStop() }

    fun onDestroy() = lifecycles().forEach { it.onDestroy() }

    fun deactivate() = abilities.forEach { it.deactivate() }

    companion object {
        /**
         * The constructor is private, so this is the only instance.
         */
        val instance = IwiAbilityManager()
    }
}
