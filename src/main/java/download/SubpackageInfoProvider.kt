package download

import k8.GameApi
import k8.SubpackageInfo

/** Asks the game server for a game's sub-package: its version and download URL. */
class SubpackageInfoProvider(private val api: GameApi) {
    suspend fun fetchInfo(packageName: String, name: String, version: Int): SubpackageInfo =
        api.fetchSubpackage(packageName, name, version)
}
