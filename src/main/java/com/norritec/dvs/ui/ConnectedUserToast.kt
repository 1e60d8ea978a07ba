/*
 * Shows one floating text banner over an activity's content view and removes it after a delay.
 * show formats a join or leave message with a blue or red translucent background and passes it to
 * showRaw, which does all the view work. currentView and hideRunnable carry state across calls on
 * a main-looper handler. Each new call cancels the pending hide and removes the previous banner
 * first, so this object keeps at most one banner on screen.
 */
package com.norritec.dvs.ui

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Toast custom yang melayang di atas konten activity, untuk mengumumkan user
 * yang bergabung ke / keluar dari Reflector.
 */
object ConnectedUserToast {

    private var currentView: TextView? = null
    private var hideRunnable: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Menampilkan toast bergabung/keluar.
     *
     * @param activity Activity tempat view toast ditambahkan
     * @param callsign Callsign user
     * @param joined   TRUE jika bergabung, FALSE jika keluar
     */
    fun show(activity: Activity, callsign: String, joined: Boolean) {
        // Format teks pesan
        val statusText = if (joined) " joining to Reflector" else " leaving from Reflector"
        // The callsign is used as given, and statusText already begins with a space.
        val message = "${callsign}$statusText"

        // Latar semi-transparan: biru untuk bergabung, merah untuk keluar
        val bgHex = if (joined) "#800000FF" else "#80FF0000"

        // Tampilkan dengan ukuran teks 19.5sp dan hilang otomatis dalam 2000ms (2 detik)
        showRaw(
            activity = activity,
            message = message,
            bgColorHex = bgHex,
            durationMs = 2000L,
            textColorHex = "#FFFFFFFF",
            textSizeSp = 19.5f
        )
    }

    /**
     * Menampilkan toast custom dengan teks dan background dinamis.
     */
    fun showRaw(
        activity: Activity,
        message: String,
        bgColorHex: String = "#CC374151",
        durationMs: Long = 2000L,
        textColorHex: String = "#FFFFFFFF",
        textSizeSp: Float = 13f
    ) {
        // Returns without showing anything when the activity has no content view.
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val density = effectiveDensity(activity)

        // Bersihkan toast lama jika masih ada di layar
        hideRunnable?.let { handler.removeCallbacks(it) }
        // Removing the old banner before adding the new one keeps banners from stacking when
        // announcements arrive faster than durationMs.
        currentView?.let { (it.parent as? ViewGroup)?.removeView(it) }

        // Buat TextView toast
        val toastTv = TextView(activity).apply {
            text = "● $message"
            // Color.parseColor throws IllegalArgumentException on a malformed string, so both
            // color arguments must be #RRGGBB or #AARRGGBB.
            setTextColor(Color.parseColor(textColorHex))
            textSize = textSizeSp
            setBackgroundColor(Color.parseColor(bgColorHex))
            setPadding((14 * density).toInt(), (8 * density).toInt(), (14 * density).toInt(), (8 * density).toInt())
        }

        // Tengah horizontal, 350dp dari atas
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // The offset is measured from the top of the content view, for example 350 dp is 1050
            // px at density 3.
            topMargin = (350 * density).toInt()
        }

        contentView.addView(toastTv, lp)
        currentView = toastTv

        // Hilang otomatis setelah durationMs
        hideRunnable = Runnable {
            (toastTv.parent as? ViewGroup)?.removeView(toastTv)
            // This check stops the runnable from clearing the reference to a newer banner that
            // replaced this one.
            if (currentView == toastTv) {
                currentView = null
            }
        }.also {
            // The handler is bound to the main looper, so the removal always runs on the UI thread
            // after durationMs milliseconds.
            handler.postDelayed(it, durationMs)
        }
    }
}
