package bind

object ResultCodec {
    /**
     * Small enough for one binder transaction each.
     */
    const val CHUNK_SIZE = 64 * 1024

    /**
     * The response's UTF-8 bytes in chunks of at most CHUNK_SIZE; an empty response has none.
     */
    fun decodeChunks(response: String): List<ByteArray> {
        val bytes = response.toByteArray(Charsets.UTF_8)
        return (bytes.indices step CHUNK_SIZE).map { bytes.copyOfRange(it, minOf(it + CHUNK_SIZE, bytes.size)) }
    }
}
