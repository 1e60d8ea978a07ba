/*
 * Groups a user's callsign, password and integer norriTec into one value.
 */
package com.norritec.dvs.data

data class UserProfile(
    val callsign: String,
    val password: String,
    val norriTec: Int
)
