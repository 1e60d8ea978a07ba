/*
 * Shows active transmitters on a map in a WebView loaded from a bundled HTML page, passing data in
 * through global JavaScript functions. While the fragment is resumed, a self-rescheduling runnable
 * calls muat every 20 seconds, and muat acts only after the page has loaded. Roster data is tried
 * first. If it is null, the pin list is fetched instead, and a failed fetch sends an empty array.
 * The page calls back through Jembatan, whose methods move to the main thread to copy text, open a
 * maps app, look up addresses or return to the radio screen.
 */
package com.norritec.dvs.ui

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.norritec.dvs.MainActivity
import com.norritec.dvs.data.LokasiPortal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Peta sebaran TX aktif, dirender di WebView dari halaman asset lokal.
 *
 * Update berkala (20 dtk) saat resumed: gagal → array kosong.
 */
class PetaFragment : Fragment() {

    private var web: WebView? = null
    /**
     * Set in onPageFinished, so no script is evaluated before the page has loaded and its window
     * functions exist.
     */
    private var pageReady = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each run posts itself again after 20 seconds. onResume removes any pending copy before
     * posting, so only one loop runs, and onPause and onDestroyView stop it.
     */
    private val refresh = object : Runnable {
        override fun run() { muat(); main.postDelayed(this, 20_000) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        val root = FrameLayout(ctx)
        val w = WebView(ctx).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Exposes Jembatan to the page as the global object Android; enabling JavaScript is
            // needed both for it and for the window.set* calls.
            addJavascriptInterface(Jembatan(), "Android")
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    pageReady = true
                    muat()
                }
            }
            loadUrl("file:///android_asset/peta.html")
        }
        web = w
        root.addView(w, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        return root
    }

    private fun muat() {
        // isAdded is checked again inside each callback because the fetches answer later, possibly
        // after the fragment has been detached.
        if (!pageReady || !isAdded) return
        val ctx = requireContext()
        // Roster dulu; kalau tak ada → jatuh ke fetchPeta.
        LokasiPortal.fetchRoster(ctx) { r ->
            if (!isAdded) return@fetchRoster
            if (r != null) {
                try { web?.evaluateJavascript(
                    "window.setRoster(${r.first},${r.second})", null) } catch (_: Exception) {}
                return@fetchRoster
            }
            LokasiPortal.fetchPeta(ctx) { arr ->
                if (!isAdded) return@fetchPeta
                // A null result becomes "[]", so setPins always receives an array.
                val json = (arr ?: JSONArray()).toString()
                try { web?.evaluateJavascript("window.setPins($json)", null) } catch (_: Exception) {}
            }
        }
    }

    override fun onResume() { super.onResume(); main.removeCallbacks(refresh); main.post(refresh) }
    override fun onPause() { main.removeCallbacks(refresh); super.onPause() }
    override fun onDestroyView() {
        main.removeCallbacks(refresh)
        // The WebView is destroyed and the reference cleared, so callbacks that arrive late find
        // null and skip their evaluateJavascript call.
        web?.destroy()
        web = null
        // A recreated view loads the page again, so scripts wait for its onPageFinished.
        pageReady = false
        super.onDestroyView()
    }

    /** Jembatan JS → native. */
    private inner class Jembatan {
        @JavascriptInterface
        fun salin(teks: String) {
            // JavascriptInterface methods run on a background thread, so UI work is posted to the
            // main handler; context is null once the fragment has been detached.
            main.post {
                val c = context ?: return@post
                try {
                    val cb = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cb.setPrimaryClip(ClipData.newPlainText("Koordinat", teks))
                    Toast.makeText(c, "Koordinat disalin", Toast.LENGTH_SHORT).show()
                } catch (_: Exception) {}
            }
        }
        @JavascriptInterface
        fun bukaPeta(lat: Double, lon: Double, nama: String) {
            // Buka app peta yang terpasang lewat URI geo:.
            main.post {
                val c = context ?: return@post
                try {
                    // Example: lat -6.2, lon 106.8 and nama "A B" give
                    // geo:-6.2,106.8?q=-6.2,106.8(A%20B).
                    val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(${Uri.encode(nama)})")
                    c.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {
                    Toast.makeText(c, "Tidak ada aplikasi peta", Toast.LENGTH_SHORT).show()
                }
            }
        }
        @JavascriptInterface
        fun alamat(lat: Double, lon: Double, kunci: String) {
            // Ambil alamat dari koordinat, lalu kirim ke halaman lewat
            // window.setAlamat; "" kalau tak ada/gagal.
            main.post {
                val c = context ?: return@post
                LokasiPortal.fetchGeo(c, lat, lon) { ad ->
                    if (!isAdded) return@fetchGeo
                    // JSONObject.quote turns both values into escaped string literals, so a
                    // missing address arrives as "" together with the key the page sent.
                    val t = JSONObject.quote(ad ?: "")
                    val k = JSONObject.quote(kunci)
                    try { web?.evaluateJavascript("window.setAlamat($k,$t)", null) } catch (_: Exception) {}
                }
            }
        }
        @JavascriptInterface
        fun kembali() {
            // Navigates only when the host activity is a MainActivity; otherwise nothing happens.
            main.post { (activity as? MainActivity)?.goToRadioScreen() }
        }
    }
}
