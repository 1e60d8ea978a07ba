/*
 * Declares the contract the app core uses to drive the radio service: callback hooks, talkgroup
 * registration state and commands, channel connection, PTT handling and access to the audio
 * engine.
 */
package com.norritec.dvs.service

import com.norritec.dvs.data.ChannelProfile
import com.norritec.dvs.data.UserNoticeEvent
import com.norritec.dvs.protocol.NorritecBridgeProtocol

/**
 * Common surface of the radio service used by the app core.
 */
interface RadioServiceCommon {
    var onDiagnosticMessage: ((String) -> Unit)?
    var onTgUpdate: (() -> Unit)?
    var onUserNotice: ((UserNoticeEvent) -> Unit)?

    val registeredNow: Boolean
    val tgLastStatus: NorritecBridgeProtocol.TgStatus?
    val tgSubsJson: String?
    fun selectTalkgroup(profile: ChannelProfile)
    fun unlinkTalkgroups()
    fun requestTgSubs()

    val activeProfile: ChannelProfile?
    fun connectToChannel(profile: ChannelProfile)
    fun handlePttTrigger(pressed: Boolean, isRepeat: Boolean = false)

    val audioEngineCommon: AudioEngineCommon
}
