/*
 * Builds a FlowixConfig from a YAML map read through the YamlReader, and returns null when the
 * file cannot be read.
 */
package com.pririvo.flowixsql.data.serialization

import com.pririvo.flowixsql.configuration.FlowixConfig
import java.nio.file.Path

class FlowixConfigParser(private val reader: YamlReader) : YamlParser<FlowixConfig?> {
    override fun parse(path: Path): FlowixConfig? {
        val configMap = reader.safeReadMap(path) ?: return null

        // targetHost and logLevel are required and throw IllegalArgumentException if absent, while
        // the ports fall back to 5432, 10001 and 7777.
        val targetHost = configMap.getStringValueStrict("targetHost")
        val targetPort = configMap.getIntValue("targetPort", 5432)
        val localPort = configMap.getIntValue("localPort", 10001)
        val managePort = configMap.getIntValue("managePort", 7777)
        // A missing filters key, or one that is not a list, gives an empty list.
        val filters = configMap["filters"] as? List<String> ?: emptyList()
        val logLevel = configMap.getStringValueStrict("logLevel")
        val debug = configMap.getBooleanValue("debug", false)

        return FlowixConfig(targetHost, targetPort, localPort, managePort, filters, logLevel, debug)
    }
}
