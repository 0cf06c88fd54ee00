/*
 * Converts between JSON objects and Configs values holding five Boolean and eight Int camera
 * settings. fromJson walks the object once. It matches each name against options by index, decodes
 * the value with the shared Boolean or Int adapter, and clears that index's bit in a mask. After
 * the object closes, the mask decides between the primary constructor and a reflective defaults
 * constructor that fills in absent keys. toJson writes every key back in the same fixed order, and
 * the only state kept between calls is the cached reflective constructor.
 */
package com.ralnoro.iwawadraw.bean

import com.squareup.moshi.internal.Util
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor

class ConfigsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Configs>() {
    /**
     * The order of names here fixes the index selectName returns: index i selects case i in
     * fromJson and mask bit 1 shl i. Reordering or inserting a key therefore means renumbering
     * both the cases and the bits, and any name not in the list comes back as -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "key_camera_enabled", "key_camera_picture_rotation_back",
        "key_camera_picture_rotation_front", "key_camera_preview_rotation_back",
        "key_camera_preview_rotation_front", "key_camera_preview_aspect_ratio_front",
        "key_camera_preview_aspect_ratio_back", "key_camera_picture_aspect_ratio_front",
        "key_camera_picture_aspect_ratio_back", "key_camera_picture_mirror_horizontal_front",
        "key_camera_picture_mirror_horizontal_back",
        "key_camera_picture_mirror_vertical_front", "key_camera_picture_mirror_vertical_back"
    )

    /**
     * One adapter serves all five Boolean keys, and the name passed is only the first key that
     * uses it.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet<Annotation>(), "key_camera_enabled")

    /**
     * One adapter serves all eight Int keys, and the name passed is only the first key that uses
     * it.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet<Annotation>(),
        "key_camera_picture_rotation_back")

    @Volatile
    private var constructorRef: Constructor<Configs>? = null

    override fun fromJson(reader: JsonReader): Configs {
        // These starting values are placeholders, not the defaults. The defaults constructor takes
        // primitive parameters, so an absent key still needs a non-null value here, and that value
        // is discarded wherever its mask bit is still set.
        var key_camera_enabled: Boolean? = false
        var key_camera_picture_rotation_back: Int? = 0
        var key_camera_picture_rotation_front: Int? = 0
        var key_camera_preview_rotation_back: Int? = 0
        var key_camera_preview_rotation_front: Int? = 0
        var key_camera_preview_aspect_ratio_front: Int? = 0
        var key_camera_preview_aspect_ratio_back: Int? = 0
        var key_camera_picture_aspect_ratio_front: Int? = 0
        var key_camera_picture_aspect_ratio_back: Int? = 0
        var key_camera_picture_mirror_horizontal_front: Boolean? = false
        var key_camera_picture_mirror_horizontal_back: Boolean? = false
        var key_camera_picture_mirror_vertical_front: Boolean? = false
        var key_camera_picture_mirror_vertical_back: Boolean? = false
        // All 32 bits start set, and bit i is cleared once key i is read, so after the loop any
        // set bit among 0..12 marks a key that never appeared. A key repeated in the object
        // overwrites the earlier value and clears the same bit again.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be skipped as well as the name, so that the next hasNext and
                    // selectName start at the following name.
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null is rejected here instead of being stored. A null in these locals
                    // would otherwise fail later, at !! or when passed for a primitive parameter
                    // in the reflective call.
                    key_camera_enabled = this.booleanAdapter.fromJson(reader)
                    if (key_camera_enabled == null) {
                        throw Util.unexpectedNull("key_camera_enabled", "key_camera_enabled",
                                reader)
                    }

                    // Clearing bit 0 records that key_camera_enabled was present, and each later
                    // case clears its own bit, up to 0x1000 for index 12.
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    key_camera_picture_rotation_back = this.intAdapter.fromJson(reader)
                    if (key_camera_picture_rotation_back == null) {
                        throw Util.unexpectedNull("key_camera_picture_rotation_back",
                                "key_camera_picture_rotation_back", reader)
                    }

                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    key_camera_picture_rotation_front = this.intAdapter.fromJson(reader)
                    if (key_camera_picture_rotation_front == null) {
                        throw Util.unexpectedNull("key_camera_picture_rotation_front",
                                "key_camera_picture_rotation_front", reader)
                    }

                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    key_camera_preview_rotation_back = this.intAdapter.fromJson(reader)
                    if (key_camera_preview_rotation_back == null) {
                        throw Util.unexpectedNull("key_camera_preview_rotation_back",
                                "key_camera_preview_rotation_back", reader)
                    }

                    mask0 = mask0 and 0x00000008.inv()
                }
                4 -> {
                    key_camera_preview_rotation_front = this.intAdapter.fromJson(reader)
                    if (key_camera_preview_rotation_front == null) {
                        throw Util.unexpectedNull("key_camera_preview_rotation_front",
                                "key_camera_preview_rotation_front", reader)
                    }

                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    key_camera_preview_aspect_ratio_front = this.intAdapter.fromJson(reader)
                    if (key_camera_preview_aspect_ratio_front == null) {
                        throw Util.unexpectedNull("key_camera_preview_aspect_ratio_front",
                                "key_camera_preview_aspect_ratio_front", reader)
                    }

                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    key_camera_preview_aspect_ratio_back = this.intAdapter.fromJson(reader)
                    if (key_camera_preview_aspect_ratio_back == null) {
                        throw Util.unexpectedNull("key_camera_preview_aspect_ratio_back",
                                "key_camera_preview_aspect_ratio_back", reader)
                    }

                    mask0 = mask0 and 0x00000040.inv()
                }
                7 -> {
                    key_camera_picture_aspect_ratio_front = this.intAdapter.fromJson(reader)
                    if (key_camera_picture_aspect_ratio_front == null) {
                        throw Util.unexpectedNull("key_camera_picture_aspect_ratio_front",
                                "key_camera_picture_aspect_ratio_front", reader)
                    }

                    mask0 = mask0 and 0x00000080.inv()
                }
                8 -> {
                    key_camera_picture_aspect_ratio_back = this.intAdapter.fromJson(reader)
                    if (key_camera_picture_aspect_ratio_back == null) {
                        throw Util.unexpectedNull("key_camera_picture_aspect_ratio_back",
                                "key_camera_picture_aspect_ratio_back", reader)
                    }

                    mask0 = mask0 and 0x00000100.inv()
                }
                9 -> {
                    key_camera_picture_mirror_horizontal_front = this.booleanAdapter.fromJson(reader)
                    if (key_camera_picture_mirror_horizontal_front == null) {
                        throw Util.unexpectedNull("key_camera_picture_mirror_horizontal_front",
                                "key_camera_picture_mirror_horizontal_front", reader)
                    }

                    mask0 = mask0 and 0x00000200.inv()
                }
                10 -> {
                    key_camera_picture_mirror_horizontal_back = this.booleanAdapter.fromJson(reader)
                    if (key_camera_picture_mirror_horizontal_back == null) {
                        throw Util.unexpectedNull("key_camera_picture_mirror_horizontal_back",
                                "key_camera_picture_mirror_horizontal_back", reader)
                    }

                    mask0 = mask0 and 0x00000400.inv()
                }
                11 -> {
                    key_camera_picture_mirror_vertical_front = this.booleanAdapter.fromJson(reader)
                    if (key_camera_picture_mirror_vertical_front == null) {
                        throw Util.unexpectedNull("key_camera_picture_mirror_vertical_front",
                                "key_camera_picture_mirror_vertical_front", reader)
                    }

                    mask0 = mask0 and 0x00000800.inv()
                }
                12 -> {
                    key_camera_picture_mirror_vertical_back = this.booleanAdapter.fromJson(reader)
                    if (key_camera_picture_mirror_vertical_back == null) {
                        throw Util.unexpectedNull("key_camera_picture_mirror_vertical_back",
                                "key_camera_picture_mirror_vertical_back", reader)
                    }

                    mask0 = mask0 and 0x00001000.inv()
                }
            }
        }
        reader.endObject()
        // 0xffffe000 is -1 with the low 13 bits cleared, which is reached only when every index
        // 0..12 was seen. For example, an object with just key_camera_enabled and
        // key_camera_picture_rotation_back leaves the mask at 0xfffffffc, so the else branch runs.
        if (mask0 == 0xffffe000.toInt()) {
            // Every parameter with a default was read, so the primary constructor is called directly.
            return Configs(
                key_camera_enabled = key_camera_enabled!!,
                key_camera_picture_rotation_back = key_camera_picture_rotation_back!!,
                key_camera_picture_rotation_front = key_camera_picture_rotation_front!!,
                key_camera_preview_rotation_back = key_camera_preview_rotation_back!!,
                key_camera_preview_rotation_front = key_camera_preview_rotation_front!!,
                key_camera_preview_aspect_ratio_front = key_camera_preview_aspect_ratio_front!!,
                key_camera_preview_aspect_ratio_back = key_camera_preview_aspect_ratio_back!!,
                key_camera_picture_aspect_ratio_front = key_camera_picture_aspect_ratio_front!!,
                key_camera_picture_aspect_ratio_back = key_camera_picture_aspect_ratio_back!!,
                key_camera_picture_mirror_horizontal_front =
                        key_camera_picture_mirror_horizontal_front!!,
                key_camera_picture_mirror_horizontal_back =
                        key_camera_picture_mirror_horizontal_back!!,
                key_camera_picture_mirror_vertical_front =
                        key_camera_picture_mirror_vertical_front!!,
                key_camera_picture_mirror_vertical_back = key_camera_picture_mirror_vertical_back!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<Configs> =
                this.constructorRef ?: Configs::class.java.getDeclaredConstructor(Boolean::class.java,
                        Int::class.java, Int::class.java, Int::class.java, Int::class.java,
                        Int::class.java, Int::class.java, Int::class.java, Int::class.java,
                        Boolean::class.java, Boolean::class.java, Boolean::class.java,
                        Boolean::class.java, Int::class.java,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The constructor is taken from constructorRef, or else looked up by its thirteen
            // value types plus the Int mask and the marker type, then cached. For each bit still
            // set in the mask, that parameter takes its default from Configs and the placeholder
            // is ignored, so in the example above only the first two values are used. The trailing
            // null fills the marker parameter.
            return localConstructor.newInstance(
                key_camera_enabled,
                key_camera_picture_rotation_back,
                key_camera_picture_rotation_front,
                key_camera_preview_rotation_back,
                key_camera_preview_rotation_front,
                key_camera_preview_aspect_ratio_front,
                key_camera_preview_aspect_ratio_back,
                key_camera_picture_aspect_ratio_front,
                key_camera_picture_aspect_ratio_back,
                key_camera_picture_mirror_horizontal_front,
                key_camera_picture_mirror_horizontal_back,
                key_camera_picture_mirror_vertical_front,
                key_camera_picture_mirror_vertical_back,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Configs?) {
        // A null value throws instead of being written as JSON null, so callers that need null
        // output must wrap this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is always written, in options order, so JSON produced here reads back through
        // the primary-constructor branch of fromJson.
        writer.beginObject()
        writer.name("key_camera_enabled")
        this.booleanAdapter.toJson(writer, value_.key_camera_enabled)
        writer.name("key_camera_picture_rotation_back")
        this.intAdapter.toJson(writer, value_.key_camera_picture_rotation_back)
        writer.name("key_camera_picture_rotation_front")
        this.intAdapter.toJson(writer, value_.key_camera_picture_rotation_front)
        writer.name("key_camera_preview_rotation_back")
        this.intAdapter.toJson(writer, value_.key_camera_preview_rotation_back)
        writer.name("key_camera_preview_rotation_front")
        this.intAdapter.toJson(writer, value_.key_camera_preview_rotation_front)
        writer.name("key_camera_preview_aspect_ratio_front")
        this.intAdapter.toJson(writer, value_.key_camera_preview_aspect_ratio_front)
        writer.name("key_camera_preview_aspect_ratio_back")
        this.intAdapter.toJson(writer, value_.key_camera_preview_aspect_ratio_back)
        writer.name("key_camera_picture_aspect_ratio_front")
        this.intAdapter.toJson(writer, value_.key_camera_picture_aspect_ratio_front)
        writer.name("key_camera_picture_aspect_ratio_back")
        this.intAdapter.toJson(writer, value_.key_camera_picture_aspect_ratio_back)
        writer.name("key_camera_picture_mirror_horizontal_front")
        this.booleanAdapter.toJson(writer, value_.key_camera_picture_mirror_horizontal_front)
        writer.name("key_camera_picture_mirror_horizontal_back")
        this.booleanAdapter.toJson(writer, value_.key_camera_picture_mirror_horizontal_back)
        writer.name("key_camera_picture_mirror_vertical_front")
        this.booleanAdapter.toJson(writer, value_.key_camera_picture_mirror_vertical_front)
        writer.name("key_camera_picture_mirror_vertical_back")
        this.booleanAdapter.toJson(writer, value_.key_camera_picture_mirror_vertical_back)
        writer.endObject()
    }

    /**
     * The capacity of 29 is the exact length of the returned text, GeneratedJsonAdapter(Configs).
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Configs").append(')')
    }
}
