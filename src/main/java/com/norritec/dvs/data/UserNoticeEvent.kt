/*
 * Represents a user notice as a join or leave carrying a callsign, or as unclassified raw text.
 */
package com.norritec.dvs.data

sealed class UserNoticeEvent {
    data class Join(val callsign: String) : UserNoticeEvent()
    data class Leave(val callsign: String) : UserNoticeEvent()

    // Notice text that is neither a join nor a leave
    data class Raw(val message: String) : UserNoticeEvent()
}
