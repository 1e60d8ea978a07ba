/*
 * Holds one channel's server address, talkgroup and options, and classifies the channel by its
 * name and talkgroup.
 */
package com.norritec.dvs.data

data class ChannelProfile(
    val name: String,
    val host: String,
    val port: Int,
    val talkgroup: Int,
    val dmrSlot: Int = 2,
    val profileIndex: Int = 0,
    val protocol: ServerProtocol = ServerProtocol.USRP,
    val isDefault: Boolean = false,
    /** 强制业余频道 */
    val amateurOnly: Boolean = false,
    /** 是否经关联网关连接。 */
    val viaGateway: Boolean = false,
    /** 网关频道使用的 HS 后缀。 */
    val hsSuffix: Int = 0,
    val checkSlot: Boolean = false,
) {
    val isKrChannel: Boolean get() {
        val n = name.trim().uppercase()
        // Names are trimmed and upper-cased first, so " kr-1" matches, as does any talkgroup from
        // 200 to 299.
        return n.startsWith("KR") || n.startsWith("RAPI") || talkgroup in 200..299
    }

    /** 该频道要求填入呼号才能使用。包含名称 "OR" 系列和强制标记 [amateurOnly]。 */
    val requiresAmateurCallsign: Boolean get() {
        val n = name.trim().uppercase()
        // Only the listed forms match, so "ORANGE" does not, while " or-2" does.
        return amateurOnly || n == "OR" || n.startsWith("OR ") || n.startsWith("OR(")
            || n.startsWith("OR-") || n.startsWith("ORLK")
    }
}
