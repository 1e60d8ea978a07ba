/*
 * Holds a callsign with optional name, talkgroup and country, plus a millisecond timestamp.
 */
package com.norritec.dvs.data

data class LastHeardEntry(
    val callsign: String,
    val firstName: String = "",
    val talkgroup: Int = 0,
    val country: String = "",
    val timestampMs: Long,
)
