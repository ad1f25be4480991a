/*
 * Writes a Field as a JSON object holding its name and six integer attributes packed into one
 * positional array.
 */
package com.pririvo.flowixsql.data.serialization

import com.pririvo.flowixsql.data.Field
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

class FieldSerializer : JsonSerializer<Field>() {
    override fun serialize(value: Field, gen: JsonGenerator, serializers: SerializerProvider?) {
        gen.writeStartObject()
        gen.writeFieldName("name")
        gen.writeString(value.name)
        gen.writeFieldName("values")
        // This order is the index order MockParser reads back, from values[0] objectId to
        // values[5] format, so both must change together.
        val info = intArrayOf(value.objectId, value.columnNumber, value.dataType, value.dataTypeSize, value.typeModifier, value.format)
        gen.writeArray(info, 0, info.size)
        gen.writeEndObject()
    }
}
