package i8

import game.ScreenOrientation
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A game package's manifest.json. */
@Serializable
data class GameManifest(
    val title: String,
    val versionName: String = "",
    val versionCode: Int = 0,
    val index: String = "",
    val versionRange: VersionRange,
    val controlType: ControlType = ControlType.None,
    val subpackages: List<Subpackage> = emptyList(),
    val assets: Assets,
)

/** The engine versions the game runs on, both ends included. */
@Serializable
data class VersionRange(val min: Int, val max: Int)

@Serializable
data class Subpackage(val name: String, val root: String)

@Serializable
data class Entry(val orientation: ScreenOrientation)

@Serializable
data class Assets(
    val icon: String? = null,
    val banner: String? = null,
    val entries: List<Entry>,
) {
    fun iconPath(directory: String, deviceId: String, json: Json): String? =
        icon?.let { File(directory, it).path }

    fun bannerPath(directory: String, density: String): String? =
        banner?.let { File(directory, it).path }
}

@Serializable
enum class ControlType { None, Joystick }
