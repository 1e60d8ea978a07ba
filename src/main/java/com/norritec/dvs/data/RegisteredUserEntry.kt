/*
 * One station announced as joined on the connected channel, as the service keeps them.
 */
package com.norritec.dvs.data

/** Stasiun yang tercatat masuk (join) di channel yang sedang tersambung. */
data class RegisteredUserEntry(
    val callsign: String,
    val channelName: String,
    val host: String,
    val port: Int,
    val joinedAt: Long
)
