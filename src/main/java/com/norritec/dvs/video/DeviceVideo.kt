/*
 * Decides once per process whether the device can use video. hitung reads camera facings through
 * CameraManager and falls back to PackageManager features if that query throws. It then converts
 * the screen's short and long sides from pixels to dp and packs both checks, with a reason string,
 * into Info. info() is the entry point and keeps the first result in cache so later calls reuse
 * it.
 */
package com.norritec.dvs.video

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import kotlin.math.max
import kotlin.math.min

/**
 * Info kemampuan perangkat untuk fitur video.
 *
 * Video butuh kamera + layar minimal (sisi pendek >= 200 dp dan >= 240 px).
 * Alasan bila tidak didukung dikembalikan secara eksplisit.
 */
object DeviceVideo {

    /**
     * Result of hitung. lebarDp holds the short screen side and tinggiDp the long side. alasan is
     * empty only when didukung is true.
     */
    class Info(
        val adaKamera: Boolean,
        val kameraDepan: Boolean,
        val kameraBelakang: Boolean,
        val lebarDp: Int,
        val tinggiDp: Int,
        val densityDpi: Int,
        val didukung: Boolean,
        val alasan: String
    ) {
        /**
         * Both facings are checked first, so a device with both gets the combined label. adaKamera
         * is consulted only when neither facing flag is set.
         */
        fun ringkas(): String {
            val kam = when {
                kameraDepan && kameraBelakang -> "kamera depan + belakang"
                kameraDepan -> "kamera depan"
                kameraBelakang -> "kamera belakang"
                adaKamera -> "1 kamera"
                else -> "tanpa kamera"
            }
            return "$kam, layar ${lebarDp}x$tinggiDp dp (${densityDpi} dpi)"
        }
    }

    // Batas minimum sisi pendek layar
    private const val MIN_DP = 200
    private const val MIN_PX = 240

    /**
     * Filled by the first info() call and never reset here, so later calls return the same object.
     */
    @Volatile private var cache: Info? = null

    fun info(ctx: Context): Info = cache ?: hitung(ctx.applicationContext).also { cache = it }

    private fun hitung(ctx: Context): Info {
        // Deteksi kamera via Camera2/CameraCharacteristics;
        // dibungkus try/catch agar bila gagal, fallback ke system feature
        var depan = false
        var belakang = false
        try {
            val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            // A null manager gives an empty list, which leaves both flags false without using the
            // fallback. Any facing other than front, such as external, counts as back.
            for (id in mgr?.cameraIdList ?: emptyArray<String>()) {
                val facing = mgr!!.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.LENS_FACING)
                when (facing) {
                    CameraCharacteristics.LENS_FACING_FRONT -> depan = true
                    CameraCharacteristics.LENS_FACING_BACK -> belakang = true
                    else -> belakang = true
                }
            }
        } catch (_: Exception) {
            // Fallback system feature kalau Camera2 gagal
            val pm = ctx.packageManager
            // Reached only when the Camera2 query throws; flags set before the throw are
            // overwritten here.
            depan = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
            belakang = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        }
        val ada = depan || belakang

        val dm = ctx.resources.displayMetrics
        val pxSisiPendek = min(dm.widthPixels, dm.heightPixels)
        val pxSisiPanjang = max(dm.widthPixels, dm.heightPixels)
        // Keeps the divisions below from dividing by a zero density.
        val density = if (dm.density > 0f) dm.density else 1f
        // Example: 720x1280 px at density 2.0 gives a 360 dp short side and a 640 dp long side;
        // toInt truncates toward zero.
        val dpSisiPendek = (pxSisiPendek / density).toInt()
        val dpSisiPanjang = (pxSisiPanjang / density).toInt()

        // Both limits must hold: a 480 px short side at density 3.0 is only 160 dp, so it fails
        // even though it passes the pixel limit.
        val layarCukup = dpSisiPendek >= MIN_DP && pxSisiPendek >= MIN_PX
        val didukung = ada && layarCukup
        // When both checks fail, the missing-camera reason wins because it is tested first.
        val alasan = when {
            !ada -> "Perangkat ini tidak punya kamera"
            !layarCukup ->
                "Layar terlalu kecil untuk video " +
                    "(min. $MIN_DP dp / $MIN_PX px sisi pendek)"
            else -> ""
        }

        return Info(
            adaKamera = ada,
            kameraDepan = depan,
            kameraBelakang = belakang,
            lebarDp = dpSisiPendek,
            tinggiDp = dpSisiPanjang,
            densityDpi = dm.densityDpi,
            didukung = didukung,
            alasan = alasan
        )
    }
}
