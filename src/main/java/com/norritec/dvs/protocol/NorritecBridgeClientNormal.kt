/*
 * A UDP client for a NORRITEC bridge server. connect() opens a socket, resolves the host and sends a
 * login request, then starts two coroutines: a watchdog and a receive loop. The receive loop
 * passes each datagram to handleIncoming, which moves regStatus through the challenge-response
 * login and forwards audio, notices and video events to the callbacks. Both loops share
 * lastPacketReceivedAt and the probe state through deadAfterProbe, and connectionDeadNotified
 * makes onConnectionDead fire at most once per connect. Outgoing requests are dropped unless the
 * client is REGISTERED.
 */
package com.norritec.dvs.protocol

import android.util.Log

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Client bridge NORRITEC lewat UDP: login challenge-response, keepalive ping,
 * watchdog koneksi mati (dengan probe PING sebelum dianggap putus), dan audio Opus.
 */
class NorritecBridgeClientNormal(
    private val host: String,
    private val port: Int,
    private val norriTec: Int,
    private val password: String,
    private val appTag: String = ""
) {
    /**
     * CONNECTING is set by connect and by the reject retry. LOGIN_PENDING follows a challenge,
     * REGISTERED follows LoginOk and REJECTED follows LoginFail. NO_REPLY means socket creation or
     * host resolution failed, and DISCONNECTED comes only from disconnect.
     */
    enum class RegStatus { DISCONNECTED, CONNECTING, LOGIN_PENDING, REGISTERED, REJECTED, NO_REPLY }

    /**
     * Runs synchronously inside setStatus, on whichever thread changed the status: the caller of
     * connect or disconnect, or an IO-dispatcher coroutine.
     */
    var onStatusChange: ((RegStatus) -> Unit)? = null
    /**
     * Receives decoded PCM, only for audio that arrives while REGISTERED.
     */
    var onVoiceFrame: ((ByteArray) -> Unit)? = null
    var onCallerInfo: ((NorritecBridgeProtocol.CallerInfo?) -> Unit)? = null
    var onUserNotice: ((NorritecBridgeProtocol.UserNotice) -> Unit)? = null
    var onTgStatus: ((NorritecBridgeProtocol.TgStatus) -> Unit)? = null
    /**
     * Nothing in this class reconnects by itself. This callback is the only signal, raised by the
     * watchdog, the receive loop or a ServerShutdown packet.
     */
    var onConnectionDead: (() -> Unit)? = null
    var onSubs: ((String) -> Unit)? = null

    var onVideoTiket: ((NorritecBridgeProtocol.Incoming.VideoTiket) -> Unit)? = null
    var onVideoStatus: ((NorritecBridgeProtocol.Incoming.VideoStatus) -> Unit)? = null
    var onVideoRemote: ((NorritecBridgeProtocol.Incoming.VideoRemote) -> Unit)? = null

    /**
     * Raises the dead timeout during TX from 7 s to 12 s, and is passed to OpusCodec.setUnstable
     * before every encoded frame.
     */
    @Volatile
    var networkUnstableMode: Boolean = false

    /**
     * Set from LoginOk and cleared by disconnect.
     */
    @Volatile
    var loggedInCallsign: String? = null
        private set

    @Volatile
    var regStatus: RegStatus = RegStatus.DISCONNECTED
        private set

    /**
     * A connection counts as dead only after idling past the timeout and then failing a
     * PROBE_WINDOW_MS probe. For example, 15 s plus 3 s is about 18 s when idle, and 7 s plus 3 s
     * is about 10 s during TX.
     */
    private val DEAD_CONNECTION_TIMEOUT_MS: Long = 15_000L
    private val TX_ACTIVE_DEAD_TIMEOUT_MS: Long = 7_000L
    private val TX_ACTIVE_DEAD_TIMEOUT_UNSTABLE_MS: Long = 12_000L
    private val KEEPALIVE_INTERVAL_MS: Long = 4_000L
    private val PROBE_WINDOW_MS: Long = 3_000L
    private val PROBE_PING_INTERVAL_MS: Long = 1_000L
    private val KEEPALIVE_TX_INTERVAL_MS: Long = 2_000L
    private val LOGIN_RETRY_INTERVAL_MS = 1500L
    private val RESOLVE_RETRY_BACKOFF_MAX_MS: Long = 180_000L
    /**
     * Doubles after each failed resolve (1500, 3000, 6000, ...) up to 180000, and resets to 1500
     * once a resolve succeeds.
     */
    @Volatile private var resolveRetryIntervalMs: Long = LOGIN_RETRY_INTERVAL_MS
    /**
     * Doubles after each post-reject retry, capped at 60000, and resets to 3000 on LoginOk.
     */
    @Volatile private var rejectRetryMs: Long = 3000L
    private val RX_SILENCE_SUSPECT_MS: Long = 3_000L
    /**
     * Shared by the watchdog, the receive loop and the ServerShutdown handler, so only the first
     * compareAndSet winner notifies. It is cleared when a new receive loop starts.
     */
    private val connectionDeadNotified = AtomicBoolean(false)

    /**
     * Refreshed on every received datagram of any type, including pings.
     */
    @Volatile private var lastPacketReceivedAt: Long = System.currentTimeMillis()
    /**
     * Zero means no probe is running.
     */
    @Volatile private var probeStartedAt: Long = 0L
    @Volatile private var lastProbePingAt: Long = 0L

    @Volatile
    var txActiveHint: Boolean = false
        set(value) {
            // On a false-to-true change the idle clock restarts, so the shorter TX timeout cannot
            // trip on silence from before TX. For example, 10 s of idle followed by TX would
            // otherwise already exceed 7 s.
            if (value && !field) {
                lastPacketReceivedAt = System.currentTimeMillis()
            }
            field = value
        }

    private fun keepaliveInterval(): Long =
        if (txActiveHint) KEEPALIVE_TX_INTERVAL_MS else KEEPALIVE_INTERVAL_MS

    var onDiagnosticEvent: ((String) -> Unit)? = null
    private var lastTxTimingWarnAt: Long = 0L

    private var socket: DatagramSocket? = null
    private var serverAddr: InetAddress? = null
    private var rxJob: Job? = null
    private var watchdogJob: Job? = null
    private var resolveRetryJob: Job? = null
    /**
     * Every outgoing packet type draws from this one counter. It is never reset, so numbering
     * carries across reconnects.
     */
    private val seqCounter = AtomicInteger(0)

    private val txBytesCounter = AtomicLong(0)
    private val rxBytesCounter = AtomicLong(0)
    /**
     * Both totals include the 28-byte header allowance per datagram, and tx counts only sends that
     * did not throw.
     */
    fun txBytesTotal(): Long = txBytesCounter.get()
    fun rxBytesTotal(): Long = rxBytesCounter.get()

    /**
     * Recorded from the latest challenge. The response itself is built straight from the packet
     * fields.
     */
    private var pendingSalt: String? = null
    private var pendingNonce: String? = null
    private var rejectedAt: Long = 0L

    /**
     * All loops, retries and async sends run here on the IO dispatcher. SupervisorJob keeps one
     * failing child from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val decoder = OpusCodec.Decoder()

    private fun nextSeq(): Int = seqCounter.incrementAndGet()

    /**
     * Returns true only when REGISTERED, idle past effectiveTimeout, and a probe started after the
     * last packet has run for PROBE_WINDOW_MS. Trace with timeout 15000 and the last rx at 0: at
     * 16000 the probe starts and pings, returning false; at 17000 it pings again; at 19000 it
     * returns true. Any packet in between brings sinceRx under the timeout and clears the probe.
     */
    private fun deadAfterProbe(now: Long, effectiveTimeout: Long): Boolean {
        if (regStatus != RegStatus.REGISTERED) {
            probeStartedAt = 0L
            return false
        }
        val last = lastPacketReceivedAt
        val sinceRx = now - last
        if (sinceRx <= effectiveTimeout) {
            probeStartedAt = 0L
            return false
        }

        val started = probeStartedAt
        // A probe that started before the latest packet is stale, so a fresh probe begins instead
        // of counting the old one's elapsed time.
        if (started == 0L || started < last) {
            probeStartedAt = now
            lastProbePingAt = now
            Log.d(TAG_WATCHDOG, "Curiga putus (idle=${sinceRx}ms) -- cek ulang dengan PING")
            sendKeepalivePing()
            return false
        }

        if (now - lastProbePingAt >= PROBE_PING_INTERVAL_MS) {
            lastProbePingAt = now
            sendKeepalivePing()
        }
        return (now - started) >= PROBE_WINDOW_MS
    }

    /**
     * Logs and notifies even when the new status equals the old one.
     */
    private fun setStatus(s: RegStatus) {
        Log.d(TAG_STATUS, "regStatus: $regStatus -> $s")
        regStatus = s
        onStatusChange?.invoke(s)
    }

    /**
     * Waits the current interval, doubling it first for the next failure, then calls connect
     * again.
     */
    private fun scheduleResolveRetry() {
        resolveRetryJob?.cancel()
        val waitMs = resolveRetryIntervalMs
        resolveRetryIntervalMs =
            (resolveRetryIntervalMs * 2).coerceAtMost(RESOLVE_RETRY_BACKOFF_MAX_MS)
        resolveRetryJob = scope.launch {
            delay(waitMs)
            connect()
        }
    }

    /**
     * Returns silently when there is no socket or address. Send errors are logged and swallowed.
     */
    private fun send(payload: ByteArray) {
        val s = socket ?: return
        val addr = serverAddr ?: return
        try {
            s.send(DatagramPacket(payload, payload.size, addr, port))
            // +28 = header IP+UDP (20 byte IP + 8 byte UDP).
            txBytesCounter.addAndGet(payload.size + 28L)
        } catch (e: Exception) {
            Log.d(TAG_SEND, "Gagal kirim paket: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun sendLoginRequest() { send(NorritecBridgeProtocol.buildLoginRequest(nextSeq(), norriTec, appTag)) }
    private fun sendKeepalivePing() { send(NorritecBridgeProtocol.buildPing(nextSeq())) }

    /**
     * Always tears down any previous session first. On failure it reports NO_REPLY and schedules a
     * backed-off retry. On success it resets the backoff and sends the first login, while the
     * receive loop resends logins every 1.5 s until answered.
     */
    fun connect() {
        disconnect()
        setStatus(RegStatus.CONNECTING)

        try {
            // A finite timeout makes receive() return periodically, so the loop can run its
            // retries and keepalives.
            socket = DatagramSocket().apply { soTimeout = 1000 }
            serverAddr = InetAddress.getByName(host)
        } catch (e: Exception) {
            Log.e(TAG_CONNECT, "Gagal buat socket/resolve host='$host': ${e.javaClass.simpleName}: ${e.message}")
            setStatus(RegStatus.NO_REPLY)
            socket?.close()
            socket = null
            scheduleResolveRetry()
            return
        }
        resolveRetryIntervalMs = LOGIN_RETRY_INTERVAL_MS
        resolveRetryJob?.cancel()
        resolveRetryJob = null

        sendLoginRequest()

        // Watchdog terpisah: cek koneksi mati tiap 1 detik saat TX aktif, 2 detik saat idle.
        watchdogJob = scope.launch {
            if (!isActive) return@launch
            delay(if (txActiveHint) 1000L else 2000L)
            while (true) {
                val now = System.currentTimeMillis()
                val effectiveTimeout = if (txActiveHint) {
                    if (networkUnstableMode) TX_ACTIVE_DEAD_TIMEOUT_UNSTABLE_MS else TX_ACTIVE_DEAD_TIMEOUT_MS
                } else DEAD_CONNECTION_TIMEOUT_MS
                if (deadAfterProbe(now, effectiveTimeout)) {
                    // This path also closes the socket. The blocked receive() then throws, and
                    // because the flag is already set the receive loop ends without a second
                    // notification.
                    if (connectionDeadNotified.compareAndSet(false, true)) {
                        Log.d(TAG_WATCHDOG, "Koneksi dianggap MATI (idle=${now - lastPacketReceivedAt}ms) -- memicu reconnect")
                        onDiagnosticEvent?.invoke("Koneksi dianggap MATI (idle=${now - lastPacketReceivedAt}ms)")
                        try { socket?.close() } catch (_: Exception) {}
                        onConnectionDead?.invoke()
                    }
                }
                if (!isActive) break
                delay(if (txActiveHint) 1000L else 2000L)
            }
        }

        // Blocks on receive() and does all timed work, such as login retries, reject retries,
        // keepalives and dead checks, whenever a receive times out.
        rxJob = scope.launch {
            val buf = ByteArray(4096)
            val packet = DatagramPacket(buf, buf.size)
            var lastLoginRetry = System.currentTimeMillis()
            var lastKeepalive = System.currentTimeMillis()
            // These are reset at loop start so idle time from a previous session is not counted.
            lastPacketReceivedAt = System.currentTimeMillis()
            connectionDeadNotified.set(false)
            probeStartedAt = 0L

            // Timeout receive 2 detik saat REGISTERED dan tidak TX, agar keepalive 4 detik
            // terkirim tepat waktu; selain itu 1 detik.
            var currentTimeoutMs = 1000
            while (isActive) {
                try {
                    val desiredTimeoutMs =
                        if (txActiveHint || regStatus != RegStatus.REGISTERED) 1000 else 2000
                    // soTimeout is touched only when the wanted value changes.
                    if (desiredTimeoutMs != currentTimeoutMs) {
                        socket?.soTimeout = desiredTimeoutMs
                        currentTimeoutMs = desiredTimeoutMs
                    }
                    // receive() shrinks length to the last datagram, so without this reset a short
                    // packet would truncate later ones.
                    packet.length = buf.size
                    socket?.receive(packet)
                    rxBytesCounter.addAndGet(packet.length + 28L)
                    lastPacketReceivedAt = System.currentTimeMillis()
                    // A copy is needed because buf is reused by the next receive.
                    val data = packet.data.copyOf(packet.length)
                    handleIncoming(data)
                } catch (_: SocketTimeoutException) {
                    val now = System.currentTimeMillis()
                    // Resends a login every 1.5 s while no challenge reply or login result has
                    // arrived.
                    if ((regStatus == RegStatus.CONNECTING || regStatus == RegStatus.LOGIN_PENDING) &&
                        now - lastLoginRetry >= LOGIN_RETRY_INTERVAL_MS
                    ) {
                        sendLoginRequest()
                        lastLoginRetry = now
                    }
                    // With the default backoff, retries come 3 s after the reject, then 6 s, 12 s
                    // and so on up to 60 s, until LoginOk resets the delay.
                    if (regStatus == RegStatus.REJECTED && now - rejectedAt >= rejectRetryMs) {
                        Log.d(TAG_STATUS, "REJECTED -- login ulang (jeda ${rejectRetryMs}ms)")
                        rejectRetryMs = (rejectRetryMs * 2).coerceAtMost(60_000L)
                        rejectedAt = now
                        lastLoginRetry = now
                        setStatus(RegStatus.CONNECTING)
                        sendLoginRequest()
                    }
                    if (regStatus == RegStatus.REGISTERED &&
                        now - lastKeepalive >= keepaliveInterval()
                    ) {
                        sendKeepalivePing()
                        lastKeepalive = now
                    }
                    val effectiveTimeout = if (txActiveHint) {
                        if (networkUnstableMode) TX_ACTIVE_DEAD_TIMEOUT_UNSTABLE_MS else TX_ACTIVE_DEAD_TIMEOUT_MS
                    } else DEAD_CONNECTION_TIMEOUT_MS
                    if (deadAfterProbe(now, effectiveTimeout)) {
                        if (connectionDeadNotified.compareAndSet(false, true)) {
                            Log.d(TAG_WATCHDOG, "[jalur rxJob] Koneksi dianggap MATI -- memicu reconnect")
                            onConnectionDead?.invoke()
                            // Ends the loop after notifying. The session stays down until connect
                            // is called again.
                            break
                        }
                    }
                } catch (e: Exception) {
                    // When the job was cancelled, for example by disconnect closing the socket,
                    // the loop just exits without reporting a dead connection.
                    if (isActive) {
                        Log.w(TAG_WATCHDOG, "[jalur rxJob] receive() gagal (${e.javaClass.simpleName}: ${e.message}) -- memicu reconnect")
                        if (connectionDeadNotified.compareAndSet(false, true)) {
                            onConnectionDead?.invoke()
                        }
                    }
                    break
                }
                // Keepalives are also checked after received packets, because the timeout branch
                // never runs while traffic keeps arriving.
                val nowKa = System.currentTimeMillis()
                if (regStatus == RegStatus.REGISTERED &&
                    nowKa - lastKeepalive >= keepaliveInterval()
                ) {
                    sendKeepalivePing()
                    lastKeepalive = nowKa
                }
            }
        }
    }

    /**
     * Dispatches one datagram by its parsed type. Unknown and Ping packets only count as activity,
     * through the timestamp already updated.
     */
    private fun handleIncoming(data: ByteArray) {
        when (val packet = NorritecBridgeProtocol.parsePacket(data)) {
            is NorritecBridgeProtocol.Incoming.LoginChallenge -> {
                // A challenge that arrives while already REGISTERED is answered without lowering
                // the status.
                if (regStatus != RegStatus.REGISTERED) setStatus(RegStatus.LOGIN_PENDING)
                pendingSalt = packet.salt; pendingNonce = packet.nonce
                send(NorritecBridgeProtocol.buildLoginResponse(nextSeq(), norriTec, packet.salt, packet.nonce, password, appTag))
            }
            is NorritecBridgeProtocol.Incoming.LoginOk -> { loggedInCallsign = packet.callsign; rejectRetryMs = 3000L; setStatus(RegStatus.REGISTERED) }
            is NorritecBridgeProtocol.Incoming.LoginFail -> { rejectedAt = System.currentTimeMillis(); setStatus(RegStatus.REJECTED) }
            is NorritecBridgeProtocol.Incoming.Audio -> {
                // Audio is dropped unless REGISTERED, so the decoder sees no frames from before
                // login.
                if (regStatus != RegStatus.REGISTERED) return
                decoder.decode(packet.opusBytes)?.let { onVoiceFrame?.invoke(it) }
            }
            is NorritecBridgeProtocol.Incoming.CallerInfoUpdate -> {
                Log.w("NORRITEC-CallerStatus", "CallerInfoUpdate dari server: info=${packet.info}")
                onCallerInfo?.invoke(packet.info)
            }
            is NorritecBridgeProtocol.Incoming.UserNoticeUpdate -> { onUserNotice?.invoke(packet.notice) }
            is NorritecBridgeProtocol.Incoming.Ping -> { }
            // A server shutdown is reported the same way as a dead connection.
            NorritecBridgeProtocol.Incoming.ServerShutdown -> {
                if (connectionDeadNotified.compareAndSet(false, true)) onConnectionDead?.invoke()
            }
            is NorritecBridgeProtocol.Incoming.TgStatusUpdate -> {
                onTgStatus?.invoke(packet.status)
            }
            is NorritecBridgeProtocol.Incoming.SubsUpdate -> { onSubs?.invoke(packet.json) }

            is NorritecBridgeProtocol.Incoming.VideoTiket -> { onVideoTiket?.invoke(packet) }
            is NorritecBridgeProtocol.Incoming.VideoStatus -> { onVideoStatus?.invoke(packet) }
            is NorritecBridgeProtocol.Incoming.VideoRemote -> { onVideoRemote?.invoke(packet) }
            NorritecBridgeProtocol.Incoming.Unknown -> { }
        }
    }

    /**
     * Sends from the IO scope, so the caller's thread never performs the network I/O.
     */
    fun sendTgSet(tg: Int, slot: Int = 2) {
        if (regStatus != RegStatus.REGISTERED) return
        scope.launch { send(NorritecBridgeProtocol.buildTgSet(nextSeq(), tg, slot)) }
    }

    fun sendSubsRequest() {
        if (regStatus != RegStatus.REGISTERED) return
        scope.launch { send(NorritecBridgeProtocol.buildSubsReq(nextSeq())) }
    }

    fun requestVideoTiket(jenis: Int) {
        if (regStatus != RegStatus.REGISTERED) return
        scope.launch { send(NorritecBridgeProtocol.buildVideoTiketReq(nextSeq(), jenis)) }
    }

    /**
     * Encodes and sends on the caller's thread, timing each step.
     */
    fun sendVoiceFrame(pcm16: ByteArray) {
        if (regStatus != RegStatus.REGISTERED) return
        val t0 = System.nanoTime()
        OpusCodec.setUnstable(networkUnstableMode)
        val opus = OpusCodec.encode(pcm16) ?: return
        val tEncode = System.nanoTime()
        send(NorritecBridgeProtocol.buildAudio(nextSeq(), opus))
        val tSend = System.nanoTime()

        // Peringatan bila encode + send per frame melebihi 15ms (batas aman 20ms/frame),
        // paling sering sekali per 3 detik.
        val encodeMs = (tEncode - t0) / 1_000_000.0
        val sendMs = (tSend - tEncode) / 1_000_000.0
        val totalMs = (tSend - t0) / 1_000_000.0
        // Frames slower than 15 ms are logged, at most once every 3 s.
        if (totalMs > 15.0) {
            val now = System.currentTimeMillis()
            if (now - lastTxTimingWarnAt > 3000L) {
                lastTxTimingWarnAt = now
                Log.w(
                    "NORRITEC-TxTiming",
                    "Frame TX lambat: total=${"%.1f".format(totalMs)}ms " +
                        "(encode=${"%.1f".format(encodeMs)}ms, send=${"%.1f".format(sendMs)}ms) " +
                        "-- batas aman 20ms/frame, kalau ini TERUS berulang, backlog akan menumpuk."
                )
            }
        }
    }

    /**
     * Unlike the other senders, this has no registration check.
     */
    fun sendPttOn() = send(NorritecBridgeProtocol.buildPttOn(nextSeq()))
    /**
     * PTT-off goes out three times, 20 ms apart and each with a new sequence number, so UDP loss
     * is less likely to leave TX stuck. This blocks the caller for about 60 ms, and an interrupt
     * skips the remaining copies and is kept set for the caller.
     */
    fun sendPttOff() {
        repeat(3) {
            send(NorritecBridgeProtocol.buildPttOff(nextSeq()))
            try { Thread.sleep(20) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return }
        }
    }

    /**
     * Feeds an empty frame to the decoder, and returns null unless REGISTERED.
     */
    fun decodePlc(): ByteArray? = if (regStatus == RegStatus.REGISTERED) decoder.decode(ByteArray(0)) else null

    /**
     * Cancels every job and closes the socket before reporting DISCONNECTED. connect calls this
     * first, so a reconnect always starts clean.
     */
    fun disconnect() {
        decoder.release()
        rxJob?.cancel(); rxJob = null
        watchdogJob?.cancel(); watchdogJob = null
        resolveRetryJob?.cancel(); resolveRetryJob = null
        socket?.close(); socket = null
        loggedInCallsign = null
        setStatus(RegStatus.DISCONNECTED)
    }

    /**
     * Log tags, one per concern.
     */
    companion object {
        private const val TAG_CONNECT = "NORRITEC-Bridge-Connect"
        private const val TAG_SEND = "NORRITEC-Bridge-Send"
        private const val TAG_STATUS = "NORRITEC-Bridge-Status"
        private const val TAG_WATCHDOG = "NORRITEC-Bridge-Watchdog"
    }
}
