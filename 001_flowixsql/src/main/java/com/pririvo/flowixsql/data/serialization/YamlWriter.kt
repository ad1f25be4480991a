/*
 * Serialises a value of any type IN as YAML to the given path.
 */
package com.pririvo.flowixsql.data.serialization

import java.nio.file.Path

interface YamlWriter {
    fun <IN> writeYaml(content: IN, path:Path)
}
