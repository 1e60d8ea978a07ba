package com.norritec.dvs.service

/**
 * Общий контракт аудиодвижков.
 */
interface AudioEngineCommon {
    /**
     * Подогреть путь захвата.
     */
    fun warmUpCapture()
}
