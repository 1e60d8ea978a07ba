package com.norritec.dvs.service

import com.norritec.dvs.data.ChannelProfile

/**
 * Хост для [MonitorM2Normal].
 */
interface M2Host {
    /** Профиль переднего слота. */
    fun m2FrontProfile(): ChannelProfile?

    /** Меняет местами слоты. */
    fun m2Swap(): String?

    /** Движок M2. */
    val m2: MonitorM2Normal
}
