/*
 * Sets the shared audio format: 8 kHz, 16-bit little-endian PCM, handled in 20 ms frames of 160
 * samples (320 bytes).
 */
package com.norritec.dvs.audio

import java.nio.ByteOrder

/**
 * Konstanta audio bersama.
 */
object AudioConstants {
    const val SAMPLE_RATE = 8000            // 8 kHz
    const val FRAME_MS = 20L                // 1 frame = 20 ms
    const val FRAME_SAMPLES = 160           // 8000 × 0.020
    /**
     * 160 samples × 2 bytes per 16-bit sample.
     */
    const val FRAME_BYTES = 320             // 16-bit PCM little-endian
    val BYTE_ORDER: ByteOrder = ByteOrder.LITTLE_ENDIAN
}
