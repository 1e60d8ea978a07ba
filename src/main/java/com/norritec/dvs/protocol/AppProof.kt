/*
 * Builds per-request proofs: an HMAC-SHA256 keyed by the XOR of two 32-byte shares over the nonce,
 * the DMR ID and a normalized tag, plus a plain SHA-256 hex helper. proofHex runs the tag through
 * cleanLabel, so any peer checking the proof must normalize tags the same way.
 */
package com.norritec.dvs.protocol

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object AppProof {
    // Key shares (placeholders): supply the real 32-byte values.
    private val keyPartOne = ByteArray(32)

    private val keyPartTwo = ByteArray(32)

    // The HMAC key is the XOR of both shares.
    private fun key(): ByteArray {
        // A fresh array is built on every call and sized by keyPartOne; proofHex owns it and
        // zeroes it after use.
        val out = ByteArray(keyPartOne.size)
        for (i in out.indices) {
            out[i] = (keyPartOne[i].toInt() xor keyPartTwo[i].toInt()).toByte()
        }
        return out
    }

    fun cleanLabel(raw: String): String {
        val clean = raw
            .substringBefore('\u0000')
            .trim()
            .lowercase()
            .filter { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '/' || it == '-' }
        return if (clean.length > 32) clean.substring(0, 32) else clean
    }

    fun proofHex(nonce: String, norriTec: Int, appTag: String): String {
        val material = key()
        try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(material, "HmacSHA256"))
            val message = "$nonce:$norriTec:${cleanLabel(appTag)}".toByteArray(Charsets.UTF_8)
            // Output is always 64 lowercase hex chars, two per MAC byte.
            return mac.doFinal(message).joinToString("") { "%02x".format(it) }
        } finally {
            material.fill(0)
        }
    }

    fun sha256Hex(s: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
