/*
 * Value holder grouping the target host and port, the local and manage ports, the filters and the
 * logging settings.
 */
package com.pririvo.flowixsql.configuration

data class FlowixConfig(
    val targetHost: String,
    val targetPort: Int,
    val localPort: Int,
    val managePort: Int,
    val filters: List<String>,
    val logLevel: String,
    val debug: Boolean
)
