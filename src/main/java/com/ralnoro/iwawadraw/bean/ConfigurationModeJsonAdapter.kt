/*
 * Converts between JSON objects and ConfigurationMode values. The nested configs object goes to
 * whatever adapter the Moshi instance supplies for Configs, and version goes to an Int adapter.
 * Both keys are required: fromJson accepts them in any order, skips unknown names, and throws if
 * either is null or absent once the object closes. toJson always writes both keys.
 */
package com.ralnoro.iwawadraw.bean

import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ConfigurationModeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ConfigurationMode>() {
    private val options: JsonReader.Options = JsonReader.Options.of("configs", "version")

    private val configsAdapter: JsonAdapter<Configs> =
            moshi.adapter(Configs::class.java, emptySet<Annotation>(), "configs")

    private val intAdapter: JsonAdapter<Int> =
            moshi.adapter(Int::class.java, emptySet<Annotation>(), "version")

    override fun fromJson(reader: JsonReader): ConfigurationMode {
        // The locals start null so that absence can be detected after the loop. No mask or
        // defaults constructor is needed, because the ConfigurationMode constructor has no default
        // values.
        var configs: Configs? = null
        var version: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value is skipped along with the name so the reader lands on the next
                    // name.
                    reader.skipValue()
                }
                0 -> {
                    configs = configsAdapter.fromJson(reader)
                    if (configs == null) {
                        throw Util.unexpectedNull("configs", "configs", reader)
                    }
                }
                1 -> {
                    version = intAdapter.fromJson(reader)
                    if (version == null) {
                        throw Util.unexpectedNull("version", "version", reader)
                    }
                }
            }
        }
        reader.endObject()
        // unexpectedNull inside the loop covers an explicit JSON null, while missingProperty here
        // covers a key that never appeared. Either one ends parsing with an exception.
        if (configs == null) {
            throw Util.missingProperty("configs", "configs", reader)
        }
        if (version == null) {
            throw Util.missingProperty("version", "version", reader)
        }
        return ConfigurationMode(
            configs = configs,
            version = version
        )
    }

    override fun toJson(writer: JsonWriter, value_: ConfigurationMode?) {
        // A null value throws instead of being written as JSON null, so callers that need null
        // output must wrap this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("configs")
        this.configsAdapter.toJson(writer, value_.configs)
        writer.name("version")
        this.intAdapter.toJson(writer, value_.version)
        writer.endObject()
    }

    /**
     * The capacity of 39 matches the length of GeneratedJsonAdapter(ConfigurationMode).
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("ConfigurationMode").append(')')
    }
}
