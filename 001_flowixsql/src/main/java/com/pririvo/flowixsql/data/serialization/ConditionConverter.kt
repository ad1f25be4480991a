/*
 * Jackson converter that returns its string unchanged; null stays null.
 */
package com.pririvo.flowixsql.data.serialization

import com.fasterxml.jackson.databind.util.StdConverter

class ConditionConverter : StdConverter<String, String>() {
    override fun convert(value: String?): String? {
        return value
    }
}
