/*
 * Three states a mock can be in: on fly, corrupted or disabled.
 */
package com.pririvo.flowixsql.data

enum class MockState {
    ON_FLY, CORRUPTED, DISABLED
}
