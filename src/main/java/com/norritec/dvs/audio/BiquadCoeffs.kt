package com.norritec.dvs.audio

/**
 * Koefisien filter IIR biquad — domain murni, **tanpa dependency Android/JNI**,
 * cukup primitif Double.
 *
 * Konvensi: **`a0` sudah di-normalisasi ke 1.0** (denominator membagi semua
 * koefisien). Difference equation per-sampel:
 *
 *     y[n] = b0*x[n] + z1
 *     z1   = b1*x[n] - a1*y[n] + z2
 *     z2   = b2*x[n] - a2*y[n]
 *
 * Dipakai bareng [BiquadFilter] untuk chain EQ voice preset DMR.
 */
data class BiquadCoeffs(
    val b0: Double, val b1: Double, val b2: Double,
    val a1: Double, val a2: Double,
)
