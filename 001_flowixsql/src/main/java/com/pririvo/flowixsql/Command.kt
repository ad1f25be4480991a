/*
 * Maps each command to a one-letter code; case matters, so L and l differ.
 */
package com.pririvo.flowixsql

enum class Command(val value: String) {
    QUIT("Q"),
    LOG("L"),
    LOG_STOP("l"),
    INCLUDE_MOCKS("I"),
    EXCLUDE_MOCKS("E"),
}
