/*
 * Holds camera settings (rotation, aspect ratio and mirroring per front and back camera) in a
 * mutable data class that Moshi reads from and writes to JSON.
 */
package com.ralnoro.iwawadraw.bean

import com.squareup.moshi.JsonClass
import annotation.Bean

/**
 * Moshi's generated adapter uses each property name as its JSON key, and any key missing from the
 * JSON keeps the default shown here.
 */
@JsonClass(generateAdapter = true)
@Bean
data class Configs(
    var key_camera_enabled: Boolean = true,
    var key_camera_picture_rotation_back: Int = 0,
    var key_camera_picture_rotation_front: Int = 0,
    var key_camera_preview_rotation_back: Int = 0,
    var key_camera_preview_rotation_front: Int = 0,
    var key_camera_preview_aspect_ratio_front: Int = 0,
    var key_camera_preview_aspect_ratio_back: Int = 0,
    var key_camera_picture_aspect_ratio_front: Int = 0,
    var key_camera_picture_aspect_ratio_back: Int = 0,
    var key_camera_picture_mirror_horizontal_front: Boolean = true,
    var key_camera_picture_mirror_horizontal_back: Boolean = false,
    var key_camera_picture_mirror_vertical_front: Boolean = false,
    var key_camera_picture_mirror_vertical_back: Boolean = false
)
