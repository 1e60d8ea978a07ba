/*
 * Decides whether audio chunks of a second stream (M2) may play, based on when the first stream
 * (M1) was last active, with the caller supplying every timestamp. The M1 event methods record M1
 * activity and clear M2's audible mark. onM2Frame records each arrival and admits the chunk only
 * when M1 is not busy. The query methods compare `now` against the stored times. scalePcm16 is
 * stateless and independent of the gate.
 */
package com.norritec.dvs.service

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Гейт микширования M2: глушит M2, пока M1 в эфире или пока не истёк
 * [holdMs] после последней активности M1. Все переходы состояния принимают
 * явное `now`.
 */
class M2Gate(
    private val holdMs: Long = HOLD_MS,
    val gain: Float = GAIN,
) {
    /**
     * One monitor guards all four timestamps; the *Locked helpers read them without locking, so
     * they must only be called inside synchronized(lock).
     */
    private val lock = Any()
    private var m1Tx = false
    private var m1LastActivity = NEVER
    private var m2LastAudible = NEVER
    private var m2LastFrame = NEVER

    /**
     * Активность приёма M1: запоминает время и обрезает M2. Возвращает,
     * был ли M2 слышен до обрезки.
     */
    fun onM1Rx(now: Long): Boolean {
        synchronized(lock) {
            m1LastActivity = now
            return cutLocked(now)
        }
    }

    /**
     * Изменился факт передачи M1. Время активности запоминается всегда;
     * при начале передачи M2 обрезается.
     */
    fun onM1Tx(active: Boolean, now: Long): Boolean {
        synchronized(lock) {
            m1Tx = active
            m1LastActivity = now
            // Ending transmission still refreshes m1LastActivity, so the holdMs mute runs from the
            // moment transmission stopped.
            if (active) return cutLocked(now)
            return false
        }
    }

    /**
     * Занят ли M1: передаёт или ещё не истёк [holdMs] после его последней
     * активности.
     */
    fun m1Busy(now: Long): Boolean = synchronized(lock) { busyLocked(now) }

    /**
     * Пришёл кусок M2. Возвращает, пускать ли его в воспроизведение: false,
     * если M1 ещё в эфире или в течение [holdMs] после его последней
     * активности.
     */
    fun onM2Frame(now: Long): Boolean {
        synchronized(lock) {
            m2LastFrame = now
            // m2LastFrame is written before the busy check, so isM2Receiving stays true even while
            // every chunk is being muted.
            if (busyLocked(now)) return false
            m2LastAudible = now
            return true
        }
    }

    /** M2 «слышен», если недавно пришёл кусок, который реально пустили. */
    fun isM2Audible(now: Long): Boolean = synchronized(lock) { audibleLocked(now) }

    /** Есть ли эфир или недавняя активность у M1. */
    fun isM1Active(now: Long): Boolean = synchronized(lock) {
        // The window here is AUDIBLE_MS, not holdMs. With the defaults, 1000 ms after the last
        // activity isM1Active is false while m1Busy is still true.
        m1Tx || now - m1LastActivity < AUDIBLE_MS
    }

    /**
     * Приходит ли M2 вообще. Считается от входного потока, а не от
     * проигрывания, поэтому глушение на это не влияет.
     */
    fun isM2Receiving(now: Long): Boolean = synchronized(lock) {
        now - m2LastFrame < AUDIBLE_MS
    }

    /** Сброс состояния M2. */
    fun resetM2() {
        synchronized(lock) {
            m2LastAudible = NEVER
            m2LastFrame = NEVER
        }
    }

    private fun busyLocked(now: Long): Boolean =
        m1Tx || now - m1LastActivity < holdMs

    private fun audibleLocked(now: Long): Boolean =
        now - m2LastAudible < AUDIBLE_MS

    /**
     * Reports whether M2 was audible, then forgets that, so isM2Audible stays false until
     * onM2Frame admits another chunk.
     */
    private fun cutLocked(now: Long): Boolean {
        val was = audibleLocked(now)
        m2LastAudible = NEVER
        return was
    }

    companion object {
        /** Окно после активности M1, в течение которого аудио M2 глушится. */
        const val HOLD_MS = 2_000L
        /** Громкость M2 по умолчанию. */
        const val GAIN = 0.75f
        /** Окно «недавно» для проверок активности. */
        const val AUDIBLE_MS = 400L
        /**
         * A sentinel far below any real time keeps `now - NEVER` huge, so every window check
         * fails, yet avoids the overflow `Long.MIN_VALUE` itself would cause.
         */
        private const val NEVER = Long.MIN_VALUE / 4

        /**
         * Умножить PCM16 на [gain] с порядком байт [order]. Исходник не трогаем.
         */
        fun scalePcm16(
            frame: ByteArray, gain: Float, order: ByteOrder,
        ): ByteArray {
            val out = ByteArray(frame.size)
            val sIn = ByteBuffer.wrap(frame).order(order)
            val sOut = ByteBuffer.wrap(out).order(order)
            var i = 0
            // Читаем и пишем целыми сэмплами с зажимом в диапазон Short.
            while (i + 1 < frame.size) {
                // toInt truncates toward zero. With gain 0.75, 30000 becomes 22500; with gain 2,
                // 30000 gives 60000, clamped to 32767.
                val v = (sIn.getShort(i) * gain).toInt()
                    .coerceIn(-32768, 32767).toShort()
                sOut.putShort(i, v)
                i += 2
            }
            // Нечётный хвост просто копируем.
            if (frame.size % 2 == 1) out[frame.size - 1] = frame[frame.size - 1]
            return out
        }
    }
}
