/*
 * The two protocols a channel can speak. The names are stored in preferences, so they stay fixed.
 */
package com.norritec.dvs.data

/** Protokol server sebuah channel: USRP, atau protokol bridge NORRITEC. */
enum class ServerProtocol { USRP, NORRITEC_BRIDGE }
