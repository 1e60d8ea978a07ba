/*
 * A function object that, when invoked, rebuilds the quick profile-switch spinner through
 * RadioFragment.refreshProfileQuickSwitchSpinner, passing along the suppression flag, the spinner,
 * the fragment and the context it was built with.
 */
package com.norritec.dvs.ui

import android.content.Context
import android.widget.Spinner
import kotlin.jvm.internal.Ref

/** Callback untuk menyegarkan spinner ganti profil cepat. */
class ProfileSpinnerRefresh(
    private val suppressProfileSpinnerCallback: Ref.BooleanRef,
    private val profileQuickSwitchSpinner: Spinner,
    private val fragment: RadioFragment,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() { RadioFragment.refreshProfileQuickSwitchSpinner(suppressProfileSpinnerCallback, profileQuickSwitchSpinner, fragment, ctx) }
}
