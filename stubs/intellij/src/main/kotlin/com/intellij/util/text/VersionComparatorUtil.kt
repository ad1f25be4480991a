// Stand-in for the IntelliJ Platform.
package com.intellij.util.text

object VersionComparatorUtil {
    /** Compares dotted versions part by part, numbers as numbers. */
    @JvmStatic
    fun compare(v1: String?, v2: String?): Int {
        val a = v1.orEmpty().split('.', '-')
        val b = v2.orEmpty().split('.', '-')
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { "0" }
            val y = b.getOrElse(i) { "0" }
            // Parts that are not numbers compare as plain text here, so 1.0-beta ranks above 1.0,
            // while the platform ranks a beta below the release.
            val result = if (x.toIntOrNull() != null && y.toIntOrNull() != null) x.toInt().compareTo(y.toInt()) else x.compareTo(y)
            if (result != 0) return result
        }
        return 0
    }
}
