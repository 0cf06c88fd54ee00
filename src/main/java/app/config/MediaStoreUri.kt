/*
 * Holds one base URI chosen at construction. On Android 10 and later it is the external images
 * collection; on earlier versions it is a file URI for the app's external files directory, or null
 * when that directory is unavailable.
 */
package app.config

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

internal class MediaStoreUri(private val context: Context) {

    private val contentUri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    } else {
        context.getExternalFilesDir(null)?.run {
            Uri.fromFile(this)
        }
    }
}
