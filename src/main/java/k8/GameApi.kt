package k8

import retrofit2.http.GET
import retrofit2.http.Query

/** The game server: a game's info and package, and its updates. */
interface GameApi {
    @GET("instant/game")
    suspend fun fetchGame(
        @Query("package") packageName: String,
        @Query("device") deviceId: String,
        @Query("engine") engineVersion: Int,
    ): GameResponse

    @GET("instant/update")
    suspend fun fetchUpdate(
        @Query("package") packageName: String,
        @Query("lang") language: String,
        @Query("engine") engineVersion: Int,
    ): UpdateResponse

    @GET("instant/subpackage")
    suspend fun fetchSubpackage(
        @Query("package") packageName: String,
        @Query("name") name: String,
        @Query("version") version: Int,
    ): SubpackageInfo
}

data class GameResponse(
    val packageName: String,
    val title: String?,
    val version: Int,
    val iconUrl: String?,
    val bannerUrl: String?,
    val downloadUrl: String?,
    /** The size of the package file, in bytes. */
    val size: Long,
)

data class UpdateResponse(private val versionCode: Int, private val notes: String?) {
    fun versionCode(): Int = versionCode

    fun notes(): String? = notes
}

/** A game's sub-package: its name, the game version it belongs to, its own version and URL. */
data class SubpackageInfo(val name: String, val version: Int, val versionCode: Int, val url: String?)
