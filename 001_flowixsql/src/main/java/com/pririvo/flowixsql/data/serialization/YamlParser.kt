/*
 * Parses the YAML file at a path into OUT, or returns null.
 */
package com.pririvo.flowixsql.data.serialization

import java.nio.file.Path

interface YamlParser<OUT> {
    fun parse(path: Path): OUT?
}
