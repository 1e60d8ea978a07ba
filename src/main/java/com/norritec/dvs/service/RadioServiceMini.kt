/*
 * The radio service bound in Mini screen mode. It runs the same radio as RadioServiceNormal and
 * only hands out its own binder, so MainActivity gets a RadioServiceMini.
 */
package com.norritec.dvs.service

import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Layanan radio untuk mode layar Mini: sama dengan RadioServiceNormal.
 */
class RadioServiceMini : RadioServiceNormal() {

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    inner class LocalBinder : Binder() {
        fun getService(): RadioServiceMini = this@RadioServiceMini
    }
}
