/*
 * Loads the app's JSON configuration and keeps it in memory. getConfig asks readConfigStream for a
 * stream, which tries sources in a fixed order: an asset in the overlay package, a file on
 * external storage, a file at a fixed system path, then the bundled raw resource. The first stream
 * found goes to parseConfig, which decodes it with the shared Moshi instance and closes it. A
 * non-null result is cached, so later calls skip the sources entirely.
 */
package app.config

import android.content.Context
import android.os.Environment
import com.ralnoro.iwawadraw.bean.ConfigurationMode
import com.ralnoro.iwawadraw.utils.DateAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okio.buffer
import okio.source
import resources.R
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

internal class ConfigurationLoader(private val context: Context) {

    /**
     * DateAdapter is added before the reflective Kotlin factory, so it takes precedence for the
     * types it handles.
     */
    private val moshi: Moshi = Moshi.Builder().add(DateAdapter()).add(KotlinJsonAdapterFactory()).build()

    /**** Cached version of configuration mode after the first call ****/
    private var cachedConfig: ConfigurationMode? = null

    private fun readConfigStream(configurationAdapter: JsonAdapter<ConfigurationMode?>): ConfigurationMode? {
        var stream: InputStream? = null
        try {
            // If the overlay package or its asset cannot be reached, the error is only logged;
            // stream stays null and the file fallbacks run.
            val otherContext = context.createOverlayContext()
            if (otherContext != null) {
                stream = otherContext.resources?.assets?.open(ASSET_CONFIGURATION)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // The system file is read only when the external-storage file is missing. If the
            // external file exists but fails to parse, parseConfig returns null and the other
            // sources are not tried.
            if (stream == null) {
                val file = File(CONFIG_PATH)
                if (!file.exists()) {
                    val systemFile: File = File(SYSTEM_CONFIG_PATH)
                    if (systemFile.exists()) {
                        stream = FileInputStream(systemFile)
                    }
                } else {
                    stream = FileInputStream(file)
                }
            }

            if (stream == null) {
                try {
                    stream = context.resources.openRawResource(R.raw.configuration)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return if (stream != null) {
                parseConfig(stream, configurationAdapter)
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    private fun parseConfig(
        contentStream: InputStream,
        configurationAdapter: JsonAdapter<ConfigurationMode?>,
    ): ConfigurationMode? {
        return try {
            // Closing the Okio source also closes contentStream, so the chosen stream is released
            // whether or not decoding succeeds.
            contentStream.source().use { source ->
                source.buffer().use { bufferedSource ->
                    configurationAdapter.fromJson(bufferedSource)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }


    /**
     * A null result is not kept, because cachedConfig is set back to null, so every call after a
     * failed load reads the sources again.
     */
    fun getConfig(): ConfigurationMode? {
        val configurationAdapter =
            moshi.adapter(ConfigurationMode::class.java).nullSafe()

        return (cachedConfig ?: readConfigStream(configurationAdapter)).also { config ->
            cachedConfig = config
        }
    }

    companion object {
        private val CONFIG_PATH: String =
            Environment.getExternalStorageDirectory().absolutePath + "/res_senca/iwawadraw/configuration.json"
        private const val SYSTEM_CONFIG_PATH = "/system/res_senca/iwawadraw/configuration.json"
        private const val ASSET_CONFIGURATION = "res_senca/iwawadraw/configuration.json"
    }
}
