/*
 * Wraps YamlReader.readYaml so that any exception while reading becomes a null result, after the
 * message is logged and the current project is notified if one is set.
 */
package com.pririvo.flowixsql.data.serialization

import com.pririvo.flowixsql.IJLogger
import com.pririvo.flowixsql.LoggerFacade
import com.pririvo.flowixsql.ProjectContext
import com.pririvo.flowixsql.SoutLogger
import com.pririvo.flowixsql.notifyError
import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Path

fun YamlReader.safeReadMap(path: Path): Map<String, Any>? = safeRead(path)

fun YamlReader.safeReadMultiMap(path: Path): List<Map<String, Any>>? = safeRead<List<Map<String, Any>>>(path)

private fun <T> YamlReader.safeRead(path: Path): T? {
	return try {
		readYaml<T>(path)
	} catch (e: Throwable) {
		val errMsg = "Failed to read YAML file: $path"

		val logger: LoggerFacade =
			if (ApplicationManager.getApplication() != null) IJLogger(YamlReader::class.java) else SoutLogger(YamlReader::class.java)
		logger.error(e.message)

		// When no project is set, the error is only logged.
		ProjectContext.project?.notifyError(errMsg)
		null
	}
}
