package c8

import k8.GameApi
import k8.UpdateResponse

/** Asks the game server for a newer package of a game. */
class UpdateRepository(private val api: GameApi) {
    suspend fun fetchUpdate(packageName: String, language: String, engineVersion: Int): UpdateResponse =
        api.fetchUpdate(packageName, language, engineVersion)
}
