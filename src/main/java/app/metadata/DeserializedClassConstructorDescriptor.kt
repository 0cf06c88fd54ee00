package app.metadata

import I4.d_2
import K4.c_2
import K4.g_2
import K4.h_2
import app.metadata.b_2
import app.metadata.f_2
import o4.b0_2
import o4.e_2
import o4.l
import o4.m_2
import o4.y_2
import p4.g_2 as AnnotationsG

class DeserializedClassConstructorDescriptor(
    containingDeclaration: e_2,
    original: l?,
    annotations: AnnotationsG,
    isPrimary: Boolean,
    kind: o4.b_2.a_2,
    proto: d_2,
    nameResolver: c_2,
    typeTable: g_2,
    versionRequirementTable: h_2,
    containerSource: f_2?,
    source: b0_2? = null
) : r4.f_2(
    containingDeclaration,
    original,
    annotations,
    isPrimary,
    kind,
    source ?: b0_2.a
), b_2 {
    private val proto: d_2

    private val typeTable: g_2

    private val versionRequirementTable: h_2
    private val nameResolver: c_2

    init {
        this.proto = proto
        this.nameResolver = nameResolver
        this.typeTable = typeTable
        this.versionRequirementTable = versionRequirementTable
    }

    private val containerSource: f_2? = containerSource

    fun getVersionRequirementTable(): h_2 {
        return versionRequirementTable
    }

    override fun C(): Boolean {
        return false
    }

    override fun B(): Boolean {
        return false
    }

    override fun I(): Boolean {
        return false
    }

    override fun a0(): Boolean {
        return false
    }

    /**
     * Casts newOwner to e_2 and original to l?, so arguments of any other type throw
     * ClassCastException; the name argument is ignored.
     */
    override fun W0(newOwner: m_2, original: y_2?, kind: o4.b_2.a_2, name: N4.f_2?, annotations: AnnotationsG, source: b0_2): DeserializedClassConstructorDescriptor {
        val result = DeserializedClassConstructorDescriptor(
            newOwner as e_2,
            original as l?,
            annotations,
            M,
            kind,
            O(),
            k0(),
            e0(),
            getVersionRequirementTable(),
            m0(),
            source
        )
        // b1() is not a constructor parameter, so it has to be set on the copy afterwards.
        result.j1(b1())
        return result
    }

    override fun O(): d_2 {
        return proto
    }

    override fun k0(): c_2 {
        return nameResolver
    }

    override fun e0(): g_2 {
        return typeTable
    }

    override fun m0(): f_2? {
        return containerSource
    }
}
