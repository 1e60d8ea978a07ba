/*
 * Takes a KeyEvent and returns whether the implementer handled it.
 */
package com.norritec.dvs.ui

import android.view.KeyEvent

interface MiniKeyHandler {
    fun onMiniKey(event: KeyEvent): Boolean
}
