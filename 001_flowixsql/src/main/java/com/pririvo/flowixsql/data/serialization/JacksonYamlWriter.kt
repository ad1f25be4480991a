/*
 * Serializes any value to YAML text in memory with Jackson, logs that text at trace level, then
 * hands it to the FileAccessor to write at the given path.
 */
package com.pririvo.flowixsql.data.serialization

import com.pririvo.flowixsql.IJLogger
import com.pririvo.flowixsql.LoggerFacade
import com.pririvo.flowixsql.SoutLogger
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.intellij.openapi.application.ApplicationManager
import java.io.StringWriter
import java.nio.file.Path

class JacksonYamlWriter(
    private val fileAccessor: FileAccessor,
) : YamlWriter {
    override fun <IN> writeYaml(content: IN, path: Path) {
        val ym = YAMLMapper()
        ym.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
        // Without this, long scalars such as SQL conditions would be folded across several lines.
        ym.disable(YAMLGenerator.Feature.SPLIT_LINES) // Don't wrap long lines
        val writer = StringWriter()

        ym.writeValue(writer, content)

        // Uses the IDE logger when an IntelliJ application is running and a stdout logger
        // otherwise.
        val logger: LoggerFacade =
            if (ApplicationManager.getApplication() != null) IJLogger(JacksonYamlWriter::class.java) else SoutLogger(JacksonYamlWriter::class.java)
        logger.trace("writer: " + writer.toString())

        // The file is written only after serialization succeeds, so an exception from writeValue
        // leaves the target untouched.
        fileAccessor.writeContentToFile(path, writer.toString())
    }
}
