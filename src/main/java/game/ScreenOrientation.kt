package game

import kotlinx.serialization.Serializable

/** The screen orientation a game asks for, in its manifest and in its launch URI. */
@Serializable
enum class ScreenOrientation { Sensor, Portrait, Landscape }
