package com.pririvo.flowixsql.internal

// reads a big-endian 32-bit integer starting at idx
internal fun int4(bytes: ByteArray, idx: Int): Int {
    // Masking with 255 stops sign extension; bytes 00 00 01 00 read as 256.
    return  ((bytes[idx].toInt() and 255) shl 24) + ((bytes[idx + 1].toInt() and 255) shl 16) + ((bytes[idx + 2].toInt() and 255) shl 8) + (bytes[idx + 3]
        .toInt() and 255)
}

// writes value as a big-endian 32-bit integer starting at idx
internal fun int4(target: ByteArray, idx: Int, value: Int) {
    // idx through idx + 3 must be in bounds; toByte keeps each low 8 bits.
    target[idx + 0] = (value ushr 24).toByte()
    target[idx + 1] = (value ushr 16).toByte()
    target[idx + 2] = (value ushr 8).toByte()
    target[idx + 3] = value.toByte()
}
