/*
 * Gives every Type a rawType() extension that delegates to Types.getRawType, exposed to Java as
 * class A_2.
 */
@file:JvmName("A_2")

package com.squareup.moshi

import java.lang.reflect.Type

public fun Type.rawType(): Class<*> = Types.getRawType(this)
