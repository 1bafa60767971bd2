package com.cydevik.app.util

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/** A BSON document whose fields are all strings, in the given order. */
fun bsonStringDoc(fields: List<Pair<String, String>>): ByteArray {
    val body = ByteArrayOutputStream()
    for ((name, value) in fields) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        body.write(0x02)
        body.write(name.toByteArray(Charsets.UTF_8))
        body.write(0)
        body.write(int32(bytes.size + 1))
        body.write(bytes)
        body.write(0)
    }
    body.write(0)
    return int32(body.size() + 4) + body.toByteArray()
}

private fun int32(n: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array()

/** A byte count for people: "512 B", "1.5 KB", "2.0 MB". */
fun humanSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    var value = bytes.toDouble()
    var unit = -1
    while (value >= 1024 && unit < UNITS.length - 1) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %sB", value, UNITS[unit])
}

private const val UNITS = "KMGTPE"
