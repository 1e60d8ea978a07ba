/*
 * Location sharing with the portal and the data behind the station map. Once the location
 * permission is held, LocationManager updates arrive on the main looper and the position is
 * reported with the active non-guest account, at most once a minute. The map asks for the roster
 * of members sharing their location, for the pins of stations on air, and for an address. Every
 * request is a form POST to lokasi_api.php with the same credential form as the other portal
 * APIs; they run one at a time on a daemon thread and answer on the main thread.
 */
package com.norritec.dvs.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Berbagi lokasi (selalu aktif selama izin Lokasi ada) + data Peta dari lokasi_api.php. */
object LokasiPortal {

    private const val API = "https://portal.example/login/lokasi_api.php"
    /** Jeda minimum antar-laporan posisi. */
    private const val LAPOR_MIN_MS = 60_000L

    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "LokasiPortal").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    private var mulai = false
    private var app: Context? = null
    @Volatile private var laporTerakhir = 0L

    private val pendengar = LocationListener { loc -> lapor(loc) }

    /** Berbagi lokasi selalu aktif; satu-satunya cara mematikan = mencabut izin Lokasi. */
    fun isSharing(ctx: Context): Boolean = true

    private fun izin(ctx: Context) =
        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Mulai membaca lokasi (bila izin ada); aman dipanggil berulang. */
    @SuppressLint("MissingPermission")
    fun start(ctx: Context) {
        val a = ctx.applicationContext
        if (mulai || !izin(a)) return
        val m = a.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        app = a
        mulai = true
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (p !in m.allProviders) continue
            m.requestLocationUpdates(p, 30_000L, 25f, pendengar, Looper.getMainLooper())
            m.getLastKnownLocation(p)?.let { lapor(it) }
        }
    }

    /** Dipanggil saat aplikasi tampil lagi: mulai bila izin sudah ada. */
    fun resume(ctx: Context) = start(ctx)

    private fun lapor(loc: Location) {
        val a = app ?: return
        val now = System.currentTimeMillis()
        if (now - laporTerakhir < LAPOR_MIN_MS) return
        if (PortalApp.akun() == null) return
        laporTerakhir = now
        worker.execute {
            panggil(a, mapOf("a" to "lapor", "lat" to loc.latitude.toString(),
                "lon" to loc.longitude.toString(), "acc" to loc.accuracy.toString()))
        }
    }

    /** Daftar anggota berbagi lokasi: (posisi saya, rekan lain); null bila gagal. */
    fun fetchRoster(ctx: Context, cb: (Pair<JSONObject?, JSONArray>?) -> Unit) =
        minta(ctx, mapOf("a" to "roster"), cb) { j ->
            Pair(j.optJSONObject("saya"), j.optJSONArray("rekan") ?: JSONArray())
        }

    /** Pin stasiun yang sedang di udara; null bila gagal. */
    fun fetchPeta(ctx: Context, cb: (JSONArray?) -> Unit) =
        minta(ctx, mapOf("a" to "peta"), cb) { j -> j.optJSONArray("pins") }

    /** Alamat dari koordinat; null bila tak ada/gagal. */
    fun fetchGeo(ctx: Context, lat: Double, lon: Double, cb: (String?) -> Unit) =
        minta(ctx, mapOf("a" to "geo", "lat" to lat.toString(), "lon" to lon.toString()), cb) { j ->
            j.optString("alamat").ifBlank { null }
        }

    private fun <T> minta(ctx: Context, form: Map<String, String>, cb: (T?) -> Unit, baca: (JSONObject) -> T?) {
        val a = ctx.applicationContext
        worker.execute {
            val hasil = panggil(a, form)?.takeIf { it.optBoolean("ok") }?.let(baca)
            main.post { cb(hasil) }
        }
    }

    /** POST dengan form kredensial akun aktif (bukan tamu); JSON jawaban 200, selain itu null. */
    private fun panggil(a: Context, form: Map<String, String>): JSONObject? {
        val akun = PortalApp.akun() ?: return null
        val (code, body) = kirimForm(a, API, linkedMapOf(
            "v" to "1", "call" to akun.call, "dmr_id" to akun.norriTec.toString(),
            "password" to akun.password).apply { putAll(form) })
        if (code != 200) return null
        return try { JSONObject(body) } catch (_: Exception) { null }
    }
}
