package app.bind

import java.io.ByteArrayOutputStream

/**
 * Joins the chunks the service sent and decodes them as one UTF-8 message.
 */
fun List<ByteArray>.joinChunks(): String {
    val out = ByteArrayOutputStream(sumOf { it.size })
    forEach { out.write(it) }
    return out.toString(Charsets.UTF_8.name())
}
