/*
 * Jackson converter that maps a null or empty string to null and passes other strings through.
 */
package com.pririvo.flowixsql.data.serialization

import com.fasterxml.jackson.databind.util.StdConverter

class CsvPathConverter : StdConverter<String, String>() {
    override fun convert(value: String?): String? {
        return if (value.isNullOrEmpty()) null else value
    }
}
