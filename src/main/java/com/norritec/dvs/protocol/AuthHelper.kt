/*
 * Produces the login digest by hashing the password with its salt appended, as one stateless
 * function.
 */
package com.norritec.dvs.protocol

import java.security.MessageDigest

object AuthHelper {

    /**
     * Compute authentication digest: lowercase hex of SHA-512(password + salt)
     * over US-ASCII bytes.
     */
    fun computeAuthDigest(password: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-512")
        // Characters outside ASCII are encoded as '?' before hashing.
        val input  = (password + salt).toByteArray(Charsets.US_ASCII)
        val hash   = digest.digest(input)
        // The 64-byte hash gives a 128-char string.
        return hash.joinToString("") { "%02x".format(it) }
    }
}
