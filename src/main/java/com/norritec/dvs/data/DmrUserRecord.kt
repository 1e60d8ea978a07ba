/*
 * Holds one radio ID's callsign and profile details; every text field except callsign defaults to
 * empty.
 */
package com.norritec.dvs.data

data class DmrUserRecord(
    val radioId: Int,
    val callsign: String,
    val firstName: String = "",
    val lastName: String = "",
    val city: String = "",
    val state: String = "",
    val country: String = "",
    val group: String = "",
)
