/*
 * Holds PostgreSQL command tag keywords and the ReadyForQuery transaction status letters.
 */
package com.pririvo.flowixsql.internal

internal object PGConstants {
    val STATUS_LIST = listOf("SELECT", "INSERT", "UPDATE", "DELETE", "MERGE", "MOVE", "FETCH", "COPY")
    val TRANSACTION_STATE_LIST = listOf("I", "T", "E")
}
