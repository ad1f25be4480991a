/*
 * Turns a YAML list of mock entries into Mock objects, each tagged with the directory and file
 * name it came from and the ON_FLY state. An unreadable file gives an empty list.
 */
package com.pririvo.flowixsql.data.serialization

import com.pririvo.flowixsql.data.Field
import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.data.MockState
import java.nio.file.Path
import java.util.UUID

class MockParser(private val reader: YamlReader) : YamlParser<List<Mock>> {
	@Suppress("UNCHECKED_CAST")
	override fun parse(path: Path): List<Mock> {
		val result = mutableListOf<Mock>()
		val list: List<Map<String, Any>> = reader.safeReadMultiMap(path) ?: emptyList()

		for (item in list) {
			// A missing or malformed id, condition or transactionState throws and aborts the whole
			// file, not just that one entry.
			val id = UUID.fromString(item.getStringValueStrict("id"))
			val condition = item.getStringValueStrict("condition")
			val csvFile = item.getStringValue("csvFile")
			val transactionState = item.getStringValueStrict("transactionState")
			val status = item.getStringValue("status")
			val columns = item["fields"] as List<Map<String, Any>>?

			val fields = mutableListOf<Field>()
			if (columns != null) {
				for (column: Map<String, Any> in columns) {
					// values is positional, in the order FieldSerializer writes it: objectId,
					// columnNumber, dataType, dataTypeSize, typeModifier, format. A list with
					// fewer than six entries throws.
					val values = column["values"] as List<Number>
					val name = column["name"] as String

					fields.add(
						Field(
							name = name,
							objectId = values[0].toInt(),
							columnNumber = values[1].toInt(),
							dataType = values[2].toInt(),
							dataTypeSize = values[3].toInt(),
							typeModifier = values[4].toInt(),
							format = values[5].toInt()
						)
					)
				}
			}

			// For a file at /m/a.yaml, mockPath is /m and mockFileName is a.yaml.
			result.add(
				Mock(
					id = id,
					condition = condition,
					transactionState = transactionState,
					status = status,
					fields = fields,
					csvFile = csvFile,
					mockPath = path.parent.toString(),
					mockFileName = path.fileName.toString(),
					state = MockState.ON_FLY
				)
			)
		}
		return result
	}
}
