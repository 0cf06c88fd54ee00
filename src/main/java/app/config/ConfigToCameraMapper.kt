/*
 * Copies the camera settings of a loaded ConfigurationMode into a CameraEntity. The version comes
 * from the top-level object and every other field from its nested configs, each under the same
 * name, with no conversion, defaulting or validation.
 */
package app.config

import com.ralnoro.iwawadraw.bean.CameraEntity
import com.ralnoro.iwawadraw.bean.ConfigurationMode

class ConfigToCameraMapper  {

    /**
     * Reads input.configs once per field, so the configured values pass through unchanged. A new
     * entity is built on each call and nothing is cached.
     */
    fun toCameraEntity(input: ConfigurationMode): CameraEntity{
        return CameraEntity(
            version =   input.version,
            key_camera_enabled = input.configs.key_camera_enabled,
            key_camera_picture_rotation_back = input.configs.key_camera_picture_rotation_back,
            key_camera_picture_rotation_front = input.configs.key_camera_picture_rotation_front,
            key_camera_preview_rotation_back = input.configs.key_camera_preview_rotation_back,
            key_camera_preview_rotation_front = input.configs.key_camera_preview_rotation_front,
            key_camera_preview_aspect_ratio_front = input.configs.key_camera_preview_aspect_ratio_front,
            key_camera_preview_aspect_ratio_back = input.configs.key_camera_preview_aspect_ratio_back,
            key_camera_picture_aspect_ratio_front = input.configs.key_camera_picture_aspect_ratio_front,
            key_camera_picture_aspect_ratio_back = input.configs.key_camera_picture_aspect_ratio_back,
            key_camera_picture_mirror_horizontal_front = input.configs.key_camera_picture_mirror_horizontal_front,
            key_camera_picture_mirror_horizontal_back = input.configs.key_camera_picture_mirror_horizontal_back,
            key_camera_picture_mirror_vertical_front = input.configs.key_camera_picture_mirror_vertical_front,
            key_camera_picture_mirror_vertical_back = input.configs.key_camera_picture_mirror_vertical_back
        )
    }


}
