/*
 * Immutable attributes describing how a Java type is used, extending TypeAttributes with
 * flexibility, raw and annotation-parameter flags. Each with... method returns a modified copy
 * through the explicit copy function rather than changing this instance. Equality and hashing use
 * the same five fields and leave visitedTypeParameters out, so two instances that differ only in
 * visited parameters compare equal and hash alike.
 */
package types.javaattributes

import types.KotlinType
import types.TypeAttributes
import types.TypeUsage
import descriptors.TypeParameter

class JavaTypeAttributes(
    override val howThisTypeIsUsed: TypeUsage,
    val flexibility: Flexibility = Flexibility.INFLEXIBLE,
    val isRaw: Boolean = false,
    val isForAnnotationParameter: Boolean = false,
    override val visitedTypeParameters: Set<TypeParameter>? = null,
    override val defaultType: KotlinType? = null
) : TypeAttributes(
    howThisTypeIsUsed, visitedTypeParameters, defaultType
) {

    fun withRaw(raw: Boolean): JavaTypeAttributes = copy(isRaw = raw)

    /**
     * Starts a one-element set when none has been recorded yet. Otherwise plus builds a new set
     * that includes the parameter, leaving this instance's set unchanged.
     */
    override fun withTypeParameter(typeParameter: TypeParameter) = copy(
        visitedTypeParameters = visitedTypeParameters?.plus(typeParameter) ?: setOf(typeParameter)
    )

    override fun withDefaultType(defaultType: KotlinType?): JavaTypeAttributes = copy(defaultType = defaultType)

    fun withFlexibility(flexibility: Flexibility): JavaTypeAttributes = copy(flexibility = flexibility)

    fun copy(
        howThisTypeIsUsed: TypeUsage = this.howThisTypeIsUsed,
        flexibility: Flexibility = this.flexibility,
        isRaw: Boolean = this.isRaw,
        isForAnnotationParameter: Boolean = this.isForAnnotationParameter,
        visitedTypeParameters: Set<TypeParameter>? = this.visitedTypeParameters,
        defaultType: KotlinType? = this.defaultType
    ) = JavaTypeAttributes(howThisTypeIsUsed, flexibility, isRaw, isForAnnotationParameter, visitedTypeParameters, defaultType)

    override fun equals(other: Any?): Boolean {
        if (other !is JavaTypeAttributes) return false
        return other.defaultType == defaultType &&
                other.howThisTypeIsUsed == howThisTypeIsUsed &&
                other.flexibility == flexibility &&
                other.isRaw == isRaw &&
                other.isForAnnotationParameter == isForAnnotationParameter
    }

    /**
     * Each step computes 32 * result + field hash, because += adds 31 * result onto result itself.
     * With a null defaultType the seed is 0, so after the first step result equals the usage hash.
     */
    override fun hashCode(): Int {
        var result = defaultType?.hashCode() ?: 0
        result += 31 * result + howThisTypeIsUsed.hashCode()
        result += 31 * result + flexibility.hashCode()
        result += 31 * result + if (isRaw) 1 else 0
        result += 31 * result + if (isForAnnotationParameter) 1 else 0
        return result
    }

    override fun toString() =
        "JavaTypeAttributes(howThisTypeIsUsed=$howThisTypeIsUsed, flexibility=$flexibility, isRaw=$isRaw, isForAnnotationParameter=$isForAnnotationParameter, " +
                "visitedTypeParameters=$visitedTypeParameters, " +
                "defaultType=$defaultType" + ")"
}
