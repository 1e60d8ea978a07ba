/*
 * Applies a spinner selection to the active channel: the selected position becomes the channel's
 * profileIndex, the updated channel is saved, and the service reconnects to it.
 */
package com.norritec.dvs.ui

import android.view.View
import android.widget.AdapterView
import com.norritec.dvs.data.ChannelRepository
import kotlin.jvm.internal.Ref

/** Listener Spinner profil — ganti profil kanal aktif instan. */
class ProfileSpinnerListener(
    private val suppressProfileSpinnerCallback: Ref.BooleanRef,
    private val fragment: RadioFragment
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Returns early while the shared suppression flag is set, so no channel is changed and no
        // reconnect happens.
        if (suppressProfileSpinnerCallback.element) return
        if (ChannelRepository.profiles.isEmpty()) return
        val list = ChannelRepository.channels
        val index = fragment.activeIndex
        // Ignores an active index outside the channel list, such as -1, or 5 when there are only 5
        // channels.
        if (index < 0 || index >= list.size) return
        val ch = ChannelRepository.channels[fragment.activeIndex]
        // Selecting the profile the channel already uses does nothing, which avoids a needless
        // reconnect.
        if (ch.profileIndex == position) return
        val updated = ch.copy(profileIndex = position)
        ChannelRepository.updateChannel(fragment.activeIndex, updated)
        // If service is null, the channel is still saved but no reconnect takes place.
        fragment.service?.connectToChannel(updated)
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
