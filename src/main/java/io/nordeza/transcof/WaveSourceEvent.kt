/*
 * One source message kept in a TransferCommand's sourceEvents, with its arrival time.
 */
package io.nordeza.transcof

data class WaveSourceEvent(
    val fingerprint: String,
    val text: String,
    val packageName: String,
    val eventId: String,
    val receivedAt: Long
)
