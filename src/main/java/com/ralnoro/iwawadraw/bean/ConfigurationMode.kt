/*
 * Data holder pairing a Configs value with an integer version, serialized through Moshi.
 */
package com.ralnoro.iwawadraw.bean

import annotations.ModelMarker
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@ModelMarker
data class ConfigurationMode(
        var configs: Configs,
        var version: Int
)
