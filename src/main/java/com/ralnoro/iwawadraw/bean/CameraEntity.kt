/*
 * Bundles camera options into one Serializable data class, with separate front and back values for
 * rotation, aspect ratio and mirroring.
 */
package com.ralnoro.iwawadraw.bean

import java.io.Serializable

/**
 * Callers must pass version and the four rotation values; other fields have defaults, and of the
 * four picture mirror flags only front horizontal starts true.
 */
data class CameraEntity(
    val version: Int,
    var key_camera_enabled: Boolean = true,
    var key_camera_mirror: Boolean = true,
    var key_camera_picture_rotation_back: Int,
    var key_camera_picture_rotation_front: Int,

    var key_camera_preview_rotation_back: Int,
    var key_camera_preview_rotation_front: Int,

    var key_camera_preview_aspect_ratio_front: Int = 0,
    var key_camera_preview_aspect_ratio_back: Int = 0,
    var key_camera_picture_aspect_ratio_front: Int = 0,
    var key_camera_picture_aspect_ratio_back: Int = 0,

    var key_camera_picture_mirror_horizontal_front: Boolean = true,
    var key_camera_picture_mirror_horizontal_back: Boolean = false,
    var key_camera_picture_mirror_vertical_front: Boolean = false,
    var key_camera_picture_mirror_vertical_back: Boolean = false
) : Serializable
