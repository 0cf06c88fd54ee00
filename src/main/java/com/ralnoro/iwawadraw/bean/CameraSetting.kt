/*
 * Pairs picture and preview titles with nullable rotations defaulting to 0.
 */
package com.ralnoro.iwawadraw.bean

import java.io.Serializable

data class CameraSetting(
    var picture_title: String,
    var picture_rotation: Int? = 0,
    var preview_title: String,
    var preview_rotation: Int? = 0,
) : Serializable
