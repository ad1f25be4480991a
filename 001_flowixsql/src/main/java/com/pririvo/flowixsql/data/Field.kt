/*
 * Describes one result column in PostgreSQL row-description terms and is serialized through
 * FieldSerializer. At construction the raw type modifier is decoded into scale and precision,
 * according to the type found by its OID. When either value is non-zero, typeModifier re-encodes
 * them, and otherwise it returns the stored raw value. Equality and hashing include these derived
 * values.
 */
package com.pririvo.flowixsql.data

import com.pririvo.flowixsql.data.serialization.FieldSerializer
import com.pririvo.flowixsql.internal.PGType
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonSerialize(using = FieldSerializer::class)
@JsonPropertyOrder("name", "objectId", "columnNumber", "dataType", "dataTypeSize", "typeModifier", "format")
class Field(
    var name: String = "",
    var objectId: Int = 0,
    var columnNumber: Int = 0,
    var dataType: Int = 0,
    var dataTypeSize: Int = 0,
    typeModifier: Int = -1,
    var format: Int = 0
) {

    /**
     * This must stay above _scale and _precision because their initializers read it. Decoding uses
     * dataType once, at construction; later changes to dataType do not redecode it.
     */
    private var _typeModifier = typeModifier
    private var _scale = scaleToClient()
    private var _precision = precisionToClient()

    val typeModifier: Int
        get() {
            // Zero scale and zero precision mean nothing was decoded or set, so the raw modifier
            // is returned unchanged, for example -1.
            return if (_scale == 0 && _precision == 0) {
                _typeModifier
            } else {
                calculateTypeModifier()
            }
        }

    // NUMERIC packs precision into the high 16 bits and scale into the low 16 bits, offset by 4
    private fun calculateTypeModifier(): Int {
        return when (pgType()) {
            // Precision 10 with scale 2 gives (655360 or 2) + 4 = 655366.
            PGType.NUMERIC -> ((_precision shl 16) or (_scale and 0xffff)) + 4
            // Character types store the length plus 4, so precision 20 gives 24.
            PGType.VARCHAR, PGType.BPCHAR, PGType.CHAR -> _precision + 4
            PGType.BIT, PGType.VARBIT -> _precision
            else -> -1
        }
    }

    var scale: Int
        get() = _scale
        set(scale) {
            _scale = scale
        }

    var precision: Int
        get() = _precision
        set(precision) {
            _precision = precision
        }

    private fun scaleToClient(): Int =
        when (pgType()) {
            // This reverses the encoding: 655366 - 4 = 655362, and its low 16 bits give scale 2.
            PGType.NUMERIC -> if (_typeModifier == -1) 0 else 0xffff and (_typeModifier - 4)
            else -> 0
        }

    private fun precisionToClient(): Int {
        val notDefined = 0
        return when (pgType()) {
            // The infix calls group from left to right, so (655362 and 0xffff0000) shr 16 gives
            // precision 10.
            PGType.NUMERIC -> if (_typeModifier == -1) 0 else (_typeModifier - 4) and 0xffff0000.toInt() shr 16
            PGType.VARCHAR, PGType.BPCHAR, PGType.CHAR -> if (_typeModifier == -1) notDefined else _typeModifier - 4
            PGType.BIT -> _typeModifier
            PGType.VARBIT -> if (_typeModifier == -1) notDefined else _typeModifier
            else -> notDefined
        }
    }

    /**
     * Returns null when the OID is not in PGType.supportedTypes, which leaves scale and precision
     * at zero.
     */
    fun pgType(): PGType? = toPgType(dataType)

    private fun toPgType(dataType: Int): PGType? =
        PGType.supportedTypes().firstOrNull { it.oid == dataType }

    /**
     * Passes the derived typeModifier, so the copy decodes the current scale and precision rather
     * than the original raw value.
     */
    fun copy() = Field(name, objectId, columnNumber, dataType, dataTypeSize, typeModifier, format)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Field

        if (objectId != other.objectId) return false
        if (columnNumber != other.columnNumber) return false
        if (dataType != other.dataType) return false
        if (dataTypeSize != other.dataTypeSize) return false
        if (format != other.format) return false
        if (scale != other.scale) return false
        if (precision != other.precision) return false
        if (typeModifier != other.typeModifier) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = objectId
        result = 31 * result + columnNumber
        result = 31 * result + dataType
        result = 31 * result + dataTypeSize
        result = 31 * result + format
        result = 31 * result + scale
        result = 31 * result + precision
        result = 31 * result + typeModifier
        result = 31 * result + name.hashCode()
        return result
    }
}
