package app.vpn

import app.bind.joinChunks
import io.telnerio.app.plugins.EventCallback
import io.telnerio.app.service.IEventInterface

/**
 * Collects the byte chunks the service sends for each event id and hands the
 * joined message to the callback once the last chunk has arrived.
 */
internal class ChunkedEventListener(
    private val buffers: HashMap<String, MutableList<ByteArray>>,
    private val callback: EventCallback
) : IEventInterface.Stub() {

    /**
     * Called by the service for every chunk, from any binder thread; [isLast] marks the final chunk
     * of an event.
     */
    override fun onEvent(id: String, data: ByteArray?, isLast: Boolean) = synchronized(buffers) {
        // Null chunks become empty arrays, so every call still counts as one chunk.
        val chunkList = buffers.getOrPut(id) { mutableListOf() }
        chunkList.add(data ?: byteArrayOf())

        if (isLast) {
            // Join the chunks and hand the message to the callback
            val fullMsg = chunkList.joinChunks()
            callback.invoke(fullMsg)
            // Dropping the buffer lets a later event reuse the same id from scratch.
            buffers.remove(id)
        }
    }
}
