/*
 * Bass voice effect for TX: a low shelf at 200 Hz with the chosen gain. At 0 dB the frame passes
 * unchanged. The filter is rebuilt on the capture thread when the setting changes.
 */
package com.norritec.dvs.audio

/** Efek bass TX: low-shelf 200 Hz, -12..+12 dB, 0 = mati. */
internal class TxBassKin {
    @Volatile private var bassDb = 0
    private var filter: BiquadFilter? = null
    private var filterDb = 0

    fun setBassDb(db: Int) { bassDb = db.coerceIn(-12, 12) }

    fun reset() { filter = null }

    fun process(samples: ShortArray) {
        val db = bassDb
        if (db == 0) { filter = null; return }
        var f = filter
        if (f == null || db != filterDb) {
            val fs = AudioConstants.SAMPLE_RATE.toDouble()
            f = BiquadFilter(designBiquad("lowshelf", 200.0, fs, gainDb = db.toDouble()))
            filter = f; filterDb = db
        }
        f.process(samples)
    }
}
