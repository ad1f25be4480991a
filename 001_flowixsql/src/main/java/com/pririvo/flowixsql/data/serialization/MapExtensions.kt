/*
 * Typed lookups on a YAML-loaded map: strings via toString, integers from numbers or numeric
 * strings, and booleans by cast, each with a default.
 */
package com.pririvo.flowixsql.data.serialization

fun Map<String, Any>.getStringValue(key: String): String? = this[key]?.toString()

fun Map<String, Any>.getStringValueStrict(key: String): String =
	this[key]?.toString() ?: throw IllegalArgumentException("Required field $key not found")

fun Map<String, Any>.getIntValue(key: String, defaultValue: Int): Int {
	// A value of "80" gives 80, while "abc" or a missing key gives defaultValue.
	return when (val value = this[key]) {
		is Number -> value.toInt()
		null -> defaultValue
		else -> value.toString().toIntOrNull() ?: defaultValue
	}
}

fun Map<String, Any>.getBooleanValue(key: String, defaultValue: Boolean): Boolean =
	this[key] as Boolean? ?: defaultValue
