/*
 * Reads a file through the FileAccessor and loads it with SnakeYAML; the caller's T decides the
 * expected shape.
 */
package com.pririvo.flowixsql.data.serialization

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import java.nio.file.Path

class SnakeYamlReader(private val fileAccessor: FileAccessor) : YamlReader {
    override fun <T> readYaml(path: Path): T? {
        val currentText: String = fileAccessor.getContent(path)
        val yaml = Yaml(LoaderOptions())
        return yaml.load(currentText)
    }
}
