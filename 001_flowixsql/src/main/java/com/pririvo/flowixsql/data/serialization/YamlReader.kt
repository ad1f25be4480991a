/*
 * Reads a YAML file into a caller-chosen type OUT, possibly null.
 */
package com.pririvo.flowixsql.data.serialization

import java.nio.file.Path

interface YamlReader {
    fun <OUT> readYaml(path: Path): OUT?
}
