package com.norritec.dvs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norritec.dvs.service.RadioServiceMini
import com.norritec.dvs.service.RadioServiceNormal
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowDialog
import standin.StandIns
import java.io.File

/** Runner uji: kelas stand-in (paket standin) dimuat sekali di luar sandbox, jadi server hidup sekali per JVM. */
class AppRunner(k: Class<*>) : RobolectricTestRunner(k) {
    init { StandIns.start() }
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("standin.").build()
}

/** Menjalankan aplikasi seperti Android: Application dari manifest, MainActivity lewat intent launcher, service terikat. */
object Harness {
    val stand: StandIns get() = StandIns.start()
    val app get() = RuntimeEnvironment.getApplication()

    /** Siapkan host: stand-in, verifier nama host bawaan Android, izin, binder service. */
    fun prepare() {
        StandIns.start()
        javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(
            com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        // Service mode layar sekarang dibuat terakhir: dialah yang mendaftar ke PttBridge, seperti di perangkat.
        val mini = com.norritec.dvs.ui.isMiniScreenMode(app)
        for (cls in if (mini) listOf(RadioServiceNormal::class.java, RadioServiceMini::class.java)
                    else listOf(RadioServiceMini::class.java, RadioServiceNormal::class.java)) {
            val svc = Robolectric.buildService(cls).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, cls), ComponentName(app, cls), svc.onBind(Intent()))
        }
    }

    fun launch(afterCreate: (MainActivity) -> Unit = {}): ActivityController<MainActivity> {
        prepare()
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val c = Robolectric.buildActivity(MainActivity::class.java, i).create()
        afterCreate(c.get())
        return c.start().postCreate(null).resume().visible()
    }

    /** Jalankan looper utama sambil thread jaringan bekerja, sampai [cond] benar atau [ms] habis. */
    fun waitFor(ms: Long = 10_000, cond: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (cond()) return true
            Thread.sleep(20)
        }
        return cond()
    }

    /** Semua teks yang tampil: jendela activity lalu dialog yang terbuka. */
    fun texts(a: Activity, all: Boolean = false): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!all && !v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        for (d in ShadowDialog.getShownDialogs()) if (d.isShowing) d.window?.decorView?.let { walk(it) }
        return out
    }

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** View pertama (pre-order) yang cocok, di activity lalu dialog. */
    fun <T : View> find(root: View, cls: Class<T>, pred: (T) -> Boolean): T? {
        if (cls.isInstance(root) && pred(cls.cast(root))) return cls.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), cls, pred)?.let { return it }
        return null
    }

    fun roots(a: Activity): List<View> = listOf(a.window.decorView) + dialogs().mapNotNull { it.window?.decorView }

    fun click(a: Activity, text: String): Boolean {
        var v: View = roots(a).reversed().firstNotNullOfOrNull { r -> find(r, TextView::class.java) { it.isShown && it.text.toString() == text } }
            ?: return false
        // Label di dalam baris/tab: yang diklik induk terdekat yang bisa diklik.
        while (!v.isClickable && v.parent is View) v = v.parent as View
        return v.performClick()
    }

    /** Isi gerbang akun (callsign, DMR ID, password) lalu tekan Masuk, seperti pengguna. */
    fun login(call: String, id: Int, pw: String): Boolean {
        val d = dialogs().lastOrNull() as? android.app.AlertDialog ?: return false
        val eds = ArrayList<android.widget.EditText>()
        fun walk(v: View) { if (v is android.widget.EditText) eds.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(d.window!!.decorView)
        eds[0].setText(call); eds[1].setText(id.toString()); eds[2].setText(pw)
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        return waitFor(15_000) { !d.isShowing }
    }

    /** Buka aplikasi, masuk lewat gerbang dengan stasiun uji, tunggu terdaftar di reflector stand-in. */
    fun launchLoggedIn(call: String = "YB0AAA", id: Int = 5101001, pw: String = "andi-0001"): MainActivity {
        val a = launch().get()
        check(waitFor(10_000) { texts(a).any { it.startsWith("Coba aplikasi") } }) { "gerbang akun tidak muncul" }
        check(login(call, id, pw)) { "login gagal: " + texts(a) }
        check(waitFor(15_000) { stand.reflector.online(null, null).any { it.callsign == call } }) { "tidak terdaftar: " + texts(a) }
        return a
    }

    /** Aplikasi tersambung sebagai YB0AAA: gerbang akun hanya sekali per proses; peluncuran ulang menyambung channel pertama. */
    fun launchConnected(): MainActivity {
        val a = if (!com.norritec.dvs.data.AkunVerifikasi.sesiDiizinkan) launchLoggedIn() else launch().get()
        check(waitFor { a.radioService != null })
        val s = a.radioService as RadioServiceNormal
        if (s.activeProfile == null) s.connectToChannel(com.norritec.dvs.data.ChannelRepository.channels[0])
        // Peluncuran ulang dalam proses yang sama menyinkron DB operator dulu; tunggu layar radio.
        check(waitFor(20_000) { s.registeredNow && "🎙  PTT" in texts(a) }) { "belum siap: " + texts(a) }
        return a
    }

    /** Mikrofon uji: nada 1 kHz berirama nyata (160 sampel tiap 20 ms), seperti AudioRecord sungguhan. */
    fun toneMic(amp: Double = 8000.0) {
        var n = 0L
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider { _ ->
            object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, len: Int, blocking: Boolean): Int {
                    Thread.sleep(20L * len / 160)
                    for (i in 0 until len) a[off + i] = (amp * Math.sin(2 * Math.PI * 1000 * (n++) / 8000.0)).toInt().toShort()
                    return len
                }
            }
        }
    }

    fun screenshot(a: Activity, name: String): File {
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(maxOf(1, v.width), maxOf(1, v.height), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val f = File(System.getProperty("user.dir"), "target/$name.png")
        f.parentFile.mkdirs(); f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }
}
