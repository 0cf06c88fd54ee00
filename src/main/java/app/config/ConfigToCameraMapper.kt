package app.config

import com.ralnoro.iwawadraw.bean.CameraEntity
import com.ralnoro.iwawadraw.bean.ConfigurationMode

class ConfigToCameraMapper  {

    /**
     * Copies the version and each camera key one-for-one, with no defaults or checks. CameraEntity
     * holds exactly what the configuration supplied for front and back rotation, aspect ratio and
     * mirroring.
     */
    fun toCameraEntity(input: ConfigurationMode): CameraEntity{
        return CameraEntity(
            version =   input.version,
            enabled = input.configs.key_camera_enabled,
            pictureRotationBack = input.configs.key_camera_picture_rotation_back,
            pictureRotationFront = input.configs.key_camera_picture_rotation_front,
            previewRotationBack = input.configs.key_camera_preview_rotation_back,
            previewRotationFront = input.configs.key_camera_preview_rotation_front,
            previewAspectRatioFront = input.configs.key_camera_preview_aspect_ratio_front,
            previewAspectRatioBack = input.configs.key_camera_preview_aspect_ratio_back,
            pictureAspectRatioFront = input.configs.key_camera_picture_aspect_ratio_front,
            pictureAspectRatioBack = input.configs.key_camera_picture_aspect_ratio_back,
            pictureMirrorHorizontalFront = input.configs.key_camera_picture_mirror_horizontal_front,
            pictureMirrorHorizontalBack = input.configs.key_camera_picture_mirror_horizontal_back,
            pictureMirrorVerticalFront = input.configs.key_camera_picture_mirror_vertical_front,
            pictureMirrorVerticalBack = input.configs.key_camera_picture_mirror_vertical_back
        )
    }


}
