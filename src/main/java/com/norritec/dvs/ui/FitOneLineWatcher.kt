/*
 * Re-fits a single-line TextView's text size between maxSp and minSp after every edit, by
 * delegating to RadioFragment.fitOneLine.
 */
package com.norritec.dvs.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/** TextWatcher untuk auto-fit teks satu baris. */
class FitOneLineWatcher(
    private val tv: TextView,
    private val maxSp: Float,
    private val minSp: Float
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Posting defers the fit until after the edit has been applied to the view.
     */
    override fun afterTextChanged(s: Editable?) { tv.post { RadioFragment.fitOneLine(tv, maxSp, minSp) } }
}
