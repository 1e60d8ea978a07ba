/*
 * Keeps a UDP voice session open with a USRP-style server. connect() opens a socket, resolves the
 * host through a cached lookup with a time limit, sends a registration hello, and starts a
 * watchdog coroutine and a receive coroutine on an IO scope. The receive loop passes each datagram
 * to handleIncoming, which moves RegStatus through hello, auth challenge and registration. It also
 * forwards voice frames and caller info. On receive timeouts the loop resends the hello with
 * backoff and sends keepalive pings. Both coroutines detect a silent session, and the
 * connectionDeadNotified flag makes sure onConnectionDead fires only once per connection.
 */
package com.norritec.dvs.protocol

import com.norritec.dvs.data.ChannelRepository
import com.norritec.dvs.data.DmrUserRecord
import com.norritec.dvs.data.UserDatabase

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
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
 * talkgroup is sent twice after registration, once as a tgs remote command and once as DTMF.
 * dmrSlot is sent as the txTs command.
 */
class UsrpClientNormal(
    private val host: String,
    private val port: Int,
    private val callsign: String,
    private val password: String,
    private val norriTec: Int,
    private val talkgroup: Int,
    private val dmrSlot: Int = 2
) {

    /**
     * Fixed at construction because host and port cannot change. The match is on the exact host
     * string and port pair, so an IP literal and a hostname for the same machine are treated as
     * different servers.
     */
    private val lookupSource =
        if (AMATEUR_SERVERS.contains(host to port))
            UserDatabase.LookupSource.ASSET_THEN_DOWNLOADED
        else
            UserDatabase.LookupSource.DOWNLOADED_THEN_ASSET

    /**
     * Gives the same result as isAmateurHost(host, port) for this instance.
     */
    val isAmateurServer: Boolean = AMATEUR_SERVERS.contains(host to port)

    /**
     * CONNECTING is set by connect and NO_REPLY when socket creation or resolving fails.
     * AUTH_PENDING comes from REG: messages, REGISTERED from REG:OK, REJECTED from REG:UNREG,
     * RESTARTING from EXITING notices, and DISCONNECTED from disconnect.
     */
    enum class RegStatus {
        DISCONNECTED, CONNECTING, AUTH_PENDING, REGISTERED, REJECTED, NO_REPLY, RESTARTING
    }

    /**
     * Written only through setStatus, mostly from the receive coroutine. It is read from the
     * watchdog and by outside callers, which is why it is volatile.
     */
    @Volatile var regStatus: RegStatus = RegStatus.DISCONNECTED
        private set

    companion object {

        private const val DNS_RESOLVE_TIMEOUT_MS = 4_000L

        private const val DNS_CACHE_TTL_MS = 10 * 60_000L

        /**
         * Shared by all instances and guarded by synchronizing on the map itself. Entries are
         * never removed, only overwritten once they have expired.
         */
        private val dnsCache = HashMap<String, Pair<InetAddress, Long>>()

        /**
         * Lookups run on separate daemon threads so the caller can stop waiting after the timeout.
         * A lookup that hangs cannot keep the process alive. A cached pool lets each stalled
         * lookup hold its own thread.
         */
        private val dnsResolveExecutor: java.util.concurrent.ExecutorService =
            java.util.concurrent.Executors.newCachedThreadPool { r ->

                Thread(r, "UsrpClientNormal-DnsResolve").apply { isDaemon = true }
            }

        // Resolves the host with a timeout and caches the result for DNS_CACHE_TTL_MS
        private fun resolveHostCached(host: String): InetAddress {
            // The lock covers only the read. Two callers that miss the cache for the same host at
            // the same time both resolve it, and the later write wins. Example: an entry stored at
            // t=0 is reused up to t=599999 ms, and at t=600000 a new lookup runs.
            synchronized(dnsCache) {
                dnsCache[host]?.let { (addr, cachedAt) ->
                    if (System.currentTimeMillis() - cachedAt < DNS_CACHE_TTL_MS) return addr
                }
            }

            val result = dnsResolveExecutor.submit(Callable { InetAddress.getByName(host) })
            val addr = try {
                result.get(DNS_RESOLVE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // The timeout is reported as UnknownHostException, so connect()'s catch treats it
                // like any other resolve failure and schedules a retry.
                result.cancel(true)
                throw UnknownHostException("DNS resolve timeout setelah ${DNS_RESOLVE_TIMEOUT_MS}ms ($host)")
            } catch (e: java.util.concurrent.ExecutionException) {
                // Rethrows the lookup's own exception. A cause that is not an Exception is
                // replaced by a plain UnknownHostException.
                throw (e.cause as? Exception) ?: UnknownHostException(host)
            }
            // Only successful lookups are cached, so a failed host is looked up again on the next
            // call.
            synchronized(dnsCache) { dnsCache[host] = addr to System.currentTimeMillis() }
            return addr
        }

        /**
         * Exact host and port pairs, merged by set union with ChannelRepository.AMATEUR_DEFAULTS,
         * so duplicates collapse into one entry.
         */
        internal val AMATEUR_SERVERS: Set<Pair<String, Int>> = setOf(
            "relay-one.example" to 41510,
            "relay-one.example" to 41091,
            "relay-two.example" to 41533,
            "relay-three.example" to 41535,

            "relay-four.example" to 41075,
            "relay-five.example" to 51091,
            "relay-five.example" to 51426,
            "203.0.113.10" to 51091,
            "203.0.113.10" to 51426
        ) + ChannelRepository.AMATEUR_DEFAULTS

        fun isAmateurHost(host: String, port: Int): Boolean =
            AMATEUR_SERVERS.contains(host to port)

        /**
         * Added to every payload size in both byte counters to approximate bytes on the wire: a
         * 20-byte IPv4 header plus an 8-byte UDP header. Example: a 320-byte payload counts as
         * 348.
         */
        const val UDP_IP_OVERHEAD_BYTES = 28

        /**
         * Pings go out only while REGISTERED, from the receive loop, at most once per interval.
         */
        private const val KEEPALIVE_INTERVAL_MS = 5_000L
    }

    /**
     * enrichAndEmitCallerInfo drops caller info that arrives within this many milliseconds after
     * REG:OK.
     */
    private val CALLER_INFO_GRACE_MS = 3_000L

    /**
     * How long a registered session may stay silent, while not transmitting, before it is declared
     * dead.
     */
    private val DEAD_CONNECTION_TIMEOUT_MS = 45_000L

    /**
     * Used instead of the idle limit while txActiveHint is set. The watchdog and the receive loop
     * raise it to the UNSTABLE value when networkUnstableMode is on.
     */
    private val TX_ACTIVE_DEAD_TIMEOUT_MS = 20_000L

    private val TX_ACTIVE_DEAD_TIMEOUT_UNSTABLE_MS = 35_000L

    /**
     * Receive failures other than timeouts are retried after a 150 ms sleep. The third failure in
     * a row reports the connection dead. handleIncoming resets the count on any received datagram.
     */
    private val RX_EXCEPTION_TOLERANCE = 3
    private val RX_EXCEPTION_RETRY_DELAY_MS = 150L

    /**
     * Invoked on whichever thread detected the event, usually an IO coroutine thread, not the main
     * thread.
     */
    var onDiagnosticEvent: ((String) -> Unit)? = null

    /**
     * On the change from false to true, the silence clock restarts. Without this, a long quiet
     * period before keying up would trip the shorter TX limit at once. Example: after 30 s idle,
     * 30000 > 20000 would fire at the next watchdog tick.
     */
    @Volatile var txActiveHint: Boolean = false
        set(value) {
            // Setting true again while already true leaves lastPacketReceivedAt unchanged.
            if (value && !field) {
                lastPacketReceivedAt = System.currentTimeMillis()
            }
            field = value
        }

    /**
     * Set by compareAndSet in the watchdog, in the receive loop and in session-reject handling.
     * Cleared only when a new receive loop starts.
     */
    private val connectionDeadNotified = AtomicBoolean(false)

    /**
     * If no keyed voice frame or caller info arrives for this long, the receive loop reports the
     * caller as idle by emitting null.
     */
    private val RX_CALLER_STALE_MS = 1_750L

    private var rxCallerActive: Boolean = false
    private var lastRxCallerActivityAt: Long = System.currentTimeMillis()

    /**
     * A keyup=false frame is applied only if no keyed frame follows within this window, so one
     * stray unkey between voice frames does not blank the caller display.
     */
    private val CALLER_UNKEY_GRACE_MS = 400L

    /**
     * 0 means no unkey is pending. Otherwise it holds the time of the first keyup=false frame in a
     * row.
     */
    private var pendingUnkeyAt: Long = 0L

    /**
     * Refreshed by every received datagram, including keepalive replies and packets that fail to
     * decode. Both dead checks and the duplicate send in sendVoiceFrame read it.
     */
    @Volatile private var lastPacketReceivedAt: Long = System.currentTimeMillis()

    private val REG_RETRY_INTERVAL_MS = 1_500L

    /**
     * Once a hello retry sequence has run longer than this, each resend doubles
     * currentRegRetryIntervalMs, up to REG_BACKOFF_MAX_MS. Example: 1.5 s for the first minute,
     * then 3, 6, 12, 24, 48, 96, then 180 s.
     */
    private val REG_BACKOFF_TRIGGER_MS = 60_000L

    private val REG_BACKOFF_MAX_MS = 180_000L

    @Volatile private var currentRegRetryIntervalMs: Long = REG_RETRY_INTERVAL_MS

    /**
     * Start of the current registration retry sequence. It is reset when the receive loop starts,
     * on REG:OK and on EXITING notices.
     */
    @Volatile private var retrySequenceStartMs: Long = 0L

    @Volatile private var consecutiveRxExceptions = 0

    /**
     * Separate backoff for socket or resolve failures in connect(). It goes 1.5 s, 3 s, 6 s and so
     * on, capped at 180 s, and returns to 1.5 s after a successful resolve.
     */
    @Volatile private var resolveRetryIntervalMs: Long = REG_RETRY_INTERVAL_MS

    private var resolveRetryJob: Job? = null

    private fun resetRegRetryBackoff() {
        retrySequenceStartMs = System.currentTimeMillis()
        currentRegRetryIntervalMs = REG_RETRY_INTERVAL_MS
    }

    /**
     * Waits the current interval, then doubles the stored interval for the next failure. Example:
     * the first failure waits 1500 ms, the second 3000, the third 6000. The retry runs the whole
     * connect() again.
     */
    private fun scheduleResolveRetry() {
        resolveRetryJob?.cancel()
        val interval = resolveRetryIntervalMs
        resolveRetryIntervalMs = (resolveRetryIntervalMs * 2).coerceAtMost(REG_BACKOFF_MAX_MS)
        resolveRetryJob = scope.launch {
            delay(interval)
            connect()
        }
    }
    /**
     * Shared by every outgoing packet type. incrementAndGet makes the first packet carry 1, and
     * the value wraps around on overflow.
     */
    private val seqCounter = AtomicInteger(0)
    /**
     * null before connect, after disconnect and after a failed resolve. send() then drops packets
     * without any error.
     */
    private var socket: DatagramSocket? = null
    private var serverAddr: InetAddress? = null
    private var rxJob: Job? = null
    private var watchdogJob: Job? = null

    var onVoiceFrame: ((ByteArray) -> Unit)? = null
    var onStatusChange: ((RegStatus) -> Unit)? = null
    var onCallerInfo: ((UsrpProtocol.CallerInfo?) -> Unit)? = null
    var onServerNotice: ((String) -> Unit)? = null
    var onDiagnosticPacket: ((String) -> Unit)? = null

    var onConnectionDead: (() -> Unit)? = null

    private val txBytesCounter = AtomicLong(0)
    private val rxBytesCounter = AtomicLong(0)

    @Volatile private var registeredAtMs: Long = 0L

    fun txBytesTotal(): Long = txBytesCounter.get()

    fun rxBytesTotal(): Long = rxBytesCounter.get()

    private fun nextSeq(): Int = seqCounter.incrementAndGet()

    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the watchdog, the receive
     * loop or a resolve retry. disconnect cancels those jobs, not the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Used only to deliver the result of a deferred database lookup on the main thread.
     */
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    /**
     * onStatusChange runs synchronously on the calling thread, even when the status has not
     * changed.
     */
    private fun setStatus(s: RegStatus) {
        android.util.Log.d("NORRITEC-Status", "regStatus: $regStatus -> $s")
        regStatus = s
        onStatusChange?.invoke(s)
    }

    /**
     * Send errors are logged and swallowed. The TX counter only grows for packets the socket
     * accepted.
     */
    private fun send(payload: ByteArray) {
        val sock = socket ?: return
        val addr = serverAddr ?: return
        try {
            sock.send(DatagramPacket(payload, payload.size, addr, port))
            txBytesCounter.addAndGet(payload.size.toLong() + UDP_IP_OVERHEAD_BYTES)
        } catch (e: Exception) {
            android.util.Log.d("NORRITEC-Send", "Gagal kirim paket: ${e.message}")
        }
    }

    /**
     * Type 2 is the text type that handleIncoming also parses. Encoding as US-ASCII turns
     * unmappable characters into '?'.
     */
    private fun sendText(text: String, tipe: Int = UsrpProtocol.USRP_TYPE_TEXT) {
        val seq = nextSeq()
        val bytes = text.toByteArray(Charsets.US_ASCII)
        send(UsrpProtocol.buildPacket(seq, keyup = false, 0, tlvdata = bytes, tipe = tipe))
    }

    /**
     * The receive loop resends this while the status is CONNECTING, RESTARTING or AUTH_PENDING.
     */
    private fun sendRegHello() = sendText("REG:DVSWITCH:$callsign")

    /**
     * Answers the salt from a REG:AUTH: challenge. Only the digest from AuthHelper leaves this
     * class.
     */
    private fun sendAuthResponse(salt: String) {
        val digest = AuthHelper.computeAuthDigest(password, salt)
        sendText("AUTH:$digest")
    }

    private fun sendSetInfo() {
        val tlv = UsrpProtocol.buildSetInfo(norriTec, callsign)
        send(UsrpProtocol.buildPacket(nextSeq(), false, 0, tlvdata = tlv, tipe = UsrpProtocol.USRP_TYPE_TEXT))
    }

    /**
     * Sends mode, slot and talkgroup as type-4 remote commands, then the talkgroup as type-1 DTMF.
     * All four go back to back without waiting for any acknowledgement.
     */
    private fun tuneTalkgroup() {
        send(UsrpProtocol.buildPacket(nextSeq(), false, 0, tlvdata = UsrpProtocol.buildRemoteCmd("ambeMode=DMR"), tipe = UsrpProtocol.USRP_TYPE_TLV))
        send(UsrpProtocol.buildPacket(nextSeq(), false, 0, tlvdata = UsrpProtocol.buildRemoteCmd("txTs=$dmrSlot"), tipe = UsrpProtocol.USRP_TYPE_TLV))
        send(UsrpProtocol.buildPacket(nextSeq(), false, 0, tlvdata = UsrpProtocol.buildRemoteCmd("tgs=$talkgroup"), tipe = UsrpProtocol.USRP_TYPE_TLV))
        send(UsrpProtocol.buildPacket(nextSeq(), false, 0, tlvdata = UsrpProtocol.buildDtmf(talkgroup), tipe = UsrpProtocol.USRP_TYPE_DTMF))
    }

    /**
     * A type-3 packet with an empty payload. Any reply refreshes lastPacketReceivedAt.
     */
    private fun sendKeepalivePing() {
        send(UsrpProtocol.buildPacket(nextSeq(), false, 0, tlvdata = ByteArray(0), tipe = UsrpProtocol.USRP_TYPE_PING))
    }

    /**
     * Always tears down first, so calling it on a live session restarts the session. While
     * resolving, it blocks the caller for up to DNS_RESOLVE_TIMEOUT_MS.
     */
    fun connect() {
        disconnect()
        setStatus(RegStatus.CONNECTING)
        try {
            // A 1 s receive timeout makes receive() return regularly, so the loop can run retries,
            // keepalives and caller timers.
            socket = DatagramSocket().apply { soTimeout = 1000 }
            serverAddr = resolveHostCached(host)
        } catch (e: Exception) {
            setStatus(RegStatus.NO_REPLY)
            socket?.close()
            socket = null
            scheduleResolveRetry()
            return
        }

        // A successful resolve resets the resolve backoff and drops any pending retry.
        resolveRetryIntervalMs = REG_RETRY_INTERVAL_MS
        resolveRetryJob?.cancel()
        resolveRetryJob = null
        sendRegHello()

        // Ticks every 2 s while transmitting and every 5 s otherwise, so a dead session is noticed
        // up to one tick after the limit. Example: when idle, 45 s of silence is detected between
        // 45 and 50 s.
        watchdogJob = scope.launch {
            while (isActive) {

                delay(if (txActiveHint) 2_000 else 5_000)
                val now = System.currentTimeMillis()
                val effectiveTimeout =
                    if (txActiveHint)
                        if (networkUnstableMode) TX_ACTIVE_DEAD_TIMEOUT_UNSTABLE_MS
                        else TX_ACTIVE_DEAD_TIMEOUT_MS
                    else DEAD_CONNECTION_TIMEOUT_MS

                // The dead check only applies while REGISTERED, so an unregistered session relies
                // on hello retries instead.
                if (regStatus == RegStatus.REGISTERED &&
                    now - lastPacketReceivedAt > effectiveTimeout &&
                    connectionDeadNotified.compareAndSet(false, true)
                ) {
                    android.util.Log.d(
                        "NORRITEC-Watchdog",
                        "Koneksi dianggap MATI (idle=${now - lastPacketReceivedAt}ms, " +
                            "txActiveHint=$txActiveHint, effectiveTimeout=$effectiveTimeout) -- memicu reconnect"
                    )
                    onDiagnosticEvent?.invoke(
                        "Koneksi dianggap MATI (idle=${now - lastPacketReceivedAt}ms, " +
                            "txActiveHint=$txActiveHint, effectiveTimeout=$effectiveTimeout)"
                    )
                    // Closing the socket makes the pending receive() throw. onConnectionDead is
                    // the hook for reconnecting.
                    try { socket?.close() } catch (_: Exception) {}
                    onConnectionDead?.invoke()
                }
            }
        }

        // Resets all per-connection timers and flags before its first receive, because they may
        // still hold values from an earlier session.
        rxJob = scope.launch {
            val buf = ByteArray(2048)
            val rxPacket = DatagramPacket(buf, buf.size)
            var lastRegRetry = System.currentTimeMillis()
            var lastKeepalive = System.currentTimeMillis()
            lastPacketReceivedAt = System.currentTimeMillis()
            connectionDeadNotified.set(false)
            consecutiveRxExceptions = 0
            rxCallerActive = false
            lastRxCallerActivityAt = System.currentTimeMillis()
            resetRegRetryBackoff()
            var currentTimeoutMs = 1000
            var lastHeartbeatLogAt = 0L
            while (isActive) {

                try {
                    // Uses a 5 s timeout only while unregistered with a backoff above 5 s, which
                    // cuts wakeups during long retry gaps. soTimeout is changed only when the
                    // value differs.
                    val desiredTimeout = when {
                        txActiveHint -> 1000
                        regStatus == RegStatus.REGISTERED -> 1000
                        currentRegRetryIntervalMs > 5000L -> 5000
                        else -> 1000
                    }
                    if (desiredTimeout != currentTimeoutMs) {
                        socket?.soTimeout = desiredTimeout
                        currentTimeoutMs = desiredTimeout
                    }

                    // receive() shrinks length to the last datagram's size. Without this reset,
                    // later and longer datagrams would be cut short.
                    rxPacket.length = buf.size
                    socket?.receive(rxPacket)
                    rxBytesCounter.addAndGet(rxPacket.length.toLong() + UDP_IP_OVERHEAD_BYTES)

                    // copyOf separates the payload from the reused buffer before it is handed on.
                    handleIncoming(rxPacket.data.copyOf(rxPacket.length))
                } catch (_: SocketTimeoutException) {
                    // Registration retries and liveness checks run only when receive() timed out
                    val now = System.currentTimeMillis()

                    if (regStatus == RegStatus.CONNECTING ||
                        regStatus == RegStatus.RESTARTING ||
                        regStatus == RegStatus.AUTH_PENDING
                    ) {
                        // Example: with a 1500 ms interval and the last hello at t=10000, the next
                        // goes out at the first timeout after t=11500.
                        if (now - lastRegRetry > currentRegRetryIntervalMs) {
                            sendRegHello()
                            lastRegRetry = now

                            if (now - retrySequenceStartMs > REG_BACKOFF_TRIGGER_MS) {
                                currentRegRetryIntervalMs =
                                    (currentRegRetryIntervalMs * 2).coerceAtMost(REG_BACKOFF_MAX_MS)
                            }
                        }
                    }

                    if (regStatus == RegStatus.REGISTERED &&
                        now - lastKeepalive > KEEPALIVE_INTERVAL_MS
                    ) {
                        sendKeepalivePing()
                        lastKeepalive = now
                    }

                    // The receive loop's own dead check, with the watchdog's limits: 20 s while
                    // transmitting (35 s in unstable-network mode) and 45 s otherwise. It also
                    // runs if the watchdog has stopped.
                    if (regStatus == RegStatus.REGISTERED &&
                        now - lastPacketReceivedAt > (if (txActiveHint)
                            (if (networkUnstableMode) TX_ACTIVE_DEAD_TIMEOUT_UNSTABLE_MS else TX_ACTIVE_DEAD_TIMEOUT_MS)
                            else DEAD_CONNECTION_TIMEOUT_MS) &&
                        connectionDeadNotified.compareAndSet(false, true)
                    ) {
                        android.util.Log.d(
                            "NORRITEC-Watchdog",
                            "[jalur rxJob] Koneksi dianggap MATI -- memicu reconnect"
                        )
                        onDiagnosticEvent?.invoke(
                            "[jalur rxJob] Koneksi dianggap MATI (txActiveHint=$txActiveHint)"
                        )
                        onConnectionDead?.invoke()
                    }
                } catch (e: Exception) {

                    // An exception after cancellation ends the loop without reporting anything, so
                    // disconnect() does not trigger onConnectionDead.
                    if (isActive) {
                        consecutiveRxExceptions++
                        if (consecutiveRxExceptions < RX_EXCEPTION_TOLERANCE) {
                            android.util.Log.d(
                                "NORRITEC-Watchdog",
                                "[jalur rxJob] receive() gagal sementara (${e.javaClass.simpleName}: " +
                                    "${e.message}) -- percobaan ke-$consecutiveRxExceptions/$RX_EXCEPTION_TOLERANCE, " +
                                    "DIABAIKAN & coba lagi"
                            )
                            try {
                                // Blocks the IO thread briefly instead of suspending the
                                // coroutine.
                                Thread.sleep(RX_EXCEPTION_RETRY_DELAY_MS)
                            } catch (_: InterruptedException) {
                            }
                        } else {
                            android.util.Log.w(
                                "NORRITEC-Watchdog",
                                "[jalur rxJob] receive() gagal (${e.javaClass.simpleName}: ${e.message}) " +
                                    "setelah $consecutiveRxExceptions percobaan berturut-turut -- memicu reconnect"
                            )
                            onDiagnosticEvent?.invoke(
                                "receive() gagal terus-menerus ($consecutiveRxExceptions kali): " +
                                    "${e.javaClass.simpleName}: ${e.message} (txActiveHint=$txActiveHint)"
                            )
                            if (connectionDeadNotified.compareAndSet(false, true)) {
                                onConnectionDead?.invoke()
                            }
                            break
                        }
                    } else {
                        break
                    }
                }

                // Also checked after every received packet, because under constant traffic the
                // timeout branch never runs.
                val nowLoop = System.currentTimeMillis()
                if (regStatus == RegStatus.REGISTERED &&
                    nowLoop - lastKeepalive > KEEPALIVE_INTERVAL_MS
                ) {
                    sendKeepalivePing()
                    lastKeepalive = nowLoop
                }

                // Ends a call that never sent an unkey, once no keyed frame has been seen for
                // RX_CALLER_STALE_MS.
                if (rxCallerActive &&
                    System.currentTimeMillis() - lastRxCallerActivityAt > RX_CALLER_STALE_MS
                ) {
                    rxCallerActive = false
                    android.util.Log.d(
                        "NORRITEC-Watchdog",
                        "Caller RX dianggap SUDAH SELESAI bicara (basi > ${RX_CALLER_STALE_MS}ms) -- reset ke idle"
                    )
                    onCallerInfo?.invoke(null)
                }

                // Applies a pending unkey when no further datagram arrives to trigger the same
                // check in handleIncoming.
                if (pendingUnkeyAt != 0L &&
                    System.currentTimeMillis() - pendingUnkeyAt >= CALLER_UNKEY_GRACE_MS) {
                    pendingUnkeyAt = 0L
                    rxCallerActive = false
                    onCallerInfo?.invoke(null)
                    android.util.Log.w("NORRITEC-CallerStatus",
                        "Unkey diterapkan (lolos grace period, jalur periodik) -- status RX jadi idle.")
                }

                val nowHb = System.currentTimeMillis()
                if (nowHb - lastHeartbeatLogAt > 5000) {
                    lastHeartbeatLogAt = nowHb
                    android.util.Log.d(
                        "NORRITEC-Heartbeat",
                        "rxJob hidup -- regStatus=$regStatus txActiveHint=$txActiveHint " +
                            "rxCallerActive=$rxCallerActive idleMs=${nowHb - lastPacketReceivedAt}"
                    )
                }
            }
        }
    }

    /**
     * Every datagram counts as a sign of life, even one that fails to decode. Type 0 carries voice
     * and unkey frames, type 2 carries text and caller info, and all other types are ignored.
     */
    private fun handleIncoming(data: ByteArray) {
        lastPacketReceivedAt = System.currentTimeMillis()

        consecutiveRxExceptions = 0

        // A pending unkey that has passed its grace period is applied before the new packet is
        // decoded.
        if (pendingUnkeyAt != 0L &&
            System.currentTimeMillis() - pendingUnkeyAt >= CALLER_UNKEY_GRACE_MS) {
            pendingUnkeyAt = 0L
            rxCallerActive = false
            onCallerInfo?.invoke(null)
            android.util.Log.w("NORRITEC-CallerStatus",
                "Unkey diterapkan (lolos grace period) -- status RX jadi idle.")
        }
        val pkt = UsrpProtocol.decodePacket(data) ?: return

        if (pkt.tipe == UsrpProtocol.USRP_TYPE_VOICE) {
            // A keyed frame cancels a pending unkey. Example: unkey at t, keyed frame at t+200 →
            // the unkey is cleared and the caller stays active.
            if (pkt.keyup) {
                pendingUnkeyAt = 0L
                rxCallerActive = true
                lastRxCallerActivityAt = System.currentTimeMillis()
                onVoiceFrame?.invoke(pkt.audio)
            } else if (pendingUnkeyAt == 0L) {
                pendingUnkeyAt = System.currentTimeMillis()
                android.util.Log.w("NORRITEC-CallerStatus",
                    "Paket keyup=false diterima dari server (mulai grace period).")
            }
            return
        }

        if (pkt.tipe != UsrpProtocol.USRP_TYPE_TEXT) return

        val text = String(pkt.audio, Charsets.US_ASCII)

        // JSON text with a "call" key is parsed as caller info. A non-blank callsign with no
        // letters at all, such as "12345", is dropped.
        if (text.contains("\"call\"")) {

            val callerInfo = UsrpProtocol.parseJsonCallerInfo(text)
            if (callerInfo != null && callerInfo.callsign.isNotBlank() &&
                callerInfo.callsign.all { !it.isLetter() }) {
                onDiagnosticPacket?.invoke(
                    "DITOLAK (JSON) -- callsign '${callerInfo.callsign}' cuma angka, bukan callsign asli."
                )
                return
            }
            callerInfo?.let { enrichAndEmitCallerInfo(it) }
            return
        }

        // Cut at the first NUL byte, so padded text still matches the prefixes below.
        val cleanText = String(pkt.audio.takeWhile { it != (0).toByte() }.toByteArray(), Charsets.US_ASCII)

        // Payload starting with tag 8 is a TLV set-info record
        if (pkt.audio.isNotEmpty() && pkt.audio[0] == UsrpProtocol.TLV_TAG_SET_INFO) {
            val callerInfo = UsrpProtocol.parseSetInfo(pkt.audio)
            onDiagnosticPacket?.invoke(
                "TLV parseSetInfo -> norriTec=${callerInfo?.norriTec} callsign='${callerInfo?.callsign}'"
            )

            if (callerInfo != null && callerInfo.callsign.isNotBlank() &&
                callerInfo.callsign.all { !it.isLetter() }) {
                onDiagnosticPacket?.invoke(
                    "DITOLAK -- callsign '${callerInfo.callsign}' cuma angka, bukan callsign asli (kemungkinan phantom/bug)."
                )
                return
            }
            if (callerInfo != null) enrichAndEmitCallerInfo(callerInfo)
            return
        }

        // These server replies mean the session is not accepted. They are handled like a dead
        // connection and reported once.
        if (cleanText.contains("not logged in", ignoreCase = true) ||
            cleanText.contains("transmit not allowed", ignoreCase = true)
        ) {
            if (connectionDeadNotified.compareAndSet(false, true)) {
                android.util.Log.w(
                    "NORRITEC-Watchdog",
                    "Server menolak sesi kita (\"$cleanText\") -- memicu reconnect"
                )
                onDiagnosticEvent?.invoke("Server menolak sesi kita: \"$cleanText\"")

                try { socket?.close() } catch (_: Exception) {}
                onConnectionDead?.invoke()
            }
            return
        }

        when {
            // Branch order matters: REG:OK, REG:UNREG, the EXITING forms and REG:AUTH: must be
            // tested before the catch-all REG: branch.
            cleanText.startsWith("REG:OK") -> {
                setStatus(RegStatus.REGISTERED)
                onDiagnosticEvent?.invoke("REGISTERED (join berhasil)")

                registeredAtMs = System.currentTimeMillis()

                resetRegRetryBackoff()
                // Set-info and tuning are sent once per REG:OK. A later REG:OK sends them again.
                sendSetInfo()
                tuneTalkgroup()
            }
            cleanText.startsWith("REG:UNREG") -> setStatus(RegStatus.REJECTED)

            cleanText.startsWith("REG:EXITING") || cleanText.startsWith("EXITING") -> {
                setStatus(RegStatus.RESTARTING)

                resetRegRetryBackoff()
            }
            cleanText.startsWith("REG:AUTH:") -> {
                setStatus(RegStatus.AUTH_PENDING)

                // Whatever follows the prefix, with surrounding whitespace trimmed, is used as the
                // salt.
                val salt = cleanText.removePrefix("REG:AUTH:").trim()
                sendAuthResponse(salt)
            }
            // Any other REG: message sets AUTH_PENDING without sending a reply. The hello retries
            // continue.
            cleanText.startsWith("REG:") -> setStatus(RegStatus.AUTH_PENDING)

            cleanText.startsWith("INFO:MSG:") -> {
                onServerNotice?.invoke(cleanText)
            }
        }
    }

    /**
     * Looks up the caller by DMR id first, then by callsign. A record that is found replaces the
     * raw info completely.
     */
    private fun enrichAndEmitCallerInfo(raw: UsrpProtocol.CallerInfo) {

        // Caller info arriving right after registration is ignored
        val sinceReg = System.currentTimeMillis() - registeredAtMs
        // Example: REG:OK at 10000 ms, info at 12999 → dropped; at 13000 → kept. Before the first
        // registration registeredAtMs is 0, so nothing is skipped.
        if (registeredAtMs > 0L && sinceReg in 0..(CALLER_INFO_GRACE_MS - 1)) {
            onDiagnosticPacket?.invoke(
                "DIABAIKAN (grace period ${sinceReg}ms setelah REGISTERED) -- " +
                    "callsign='${raw.callsign}' norriTec=${raw.norriTec}"
            )
            return
        }

        var enriched = raw

        if (raw.norriTec > 0) {
            UserDatabase.lookupById(raw.norriTec, lookupSource)?.let { dbRecord ->
                enriched = fromLocalRecord(dbRecord)
            }
        }

        // Identity comparison tells whether the id lookup already replaced raw.
        if (enriched === raw && raw.callsign.isNotBlank()) {
            UserDatabase.lookupByCallsign(raw.callsign, lookupSource)?.let { dbRecord ->
                enriched = fromLocalRecord(dbRecord)
            }
        }

        if (enriched === raw && (raw.norriTec > 0 || raw.callsign.isNotBlank())) {
            onDiagnosticPacket?.invoke(
                "DB lookup GAGAL utk callsign='${raw.callsign}' norriTec=${raw.norriTec} " +
                "-- loaded=${UserDatabase.loaded} recordCount=${UserDatabase.recordCount}"
            )

            // The raw info is emitted now. If the database is not yet loaded, the lookup runs
            // again once it is ready, and only a hit is posted to the main thread.
            if (!UserDatabase.loaded) {
                UserDatabase.runWhenReady {
                    var retried = raw
                    if (raw.norriTec > 0) {
                        UserDatabase.lookupById(raw.norriTec, lookupSource)?.let { retried = fromLocalRecord(it) }
                    }
                    if (retried === raw && raw.callsign.isNotBlank()) {
                        UserDatabase.lookupByCallsign(raw.callsign, lookupSource)?.let { retried = fromLocalRecord(it) }
                    }
                    if (retried !== raw) {
                        mainHandler.post { onCallerInfo?.invoke(retried) }
                    }
                }
            }
        }

        // Emitting caller info marks a call as active, so the stale timer applies to it.
        rxCallerActive = true
        lastRxCallerActivityAt = System.currentTimeMillis()
        onCallerInfo?.invoke(enriched)
    }

    /**
     * Copies the database record into CallerInfo field by field.
     */
    private fun fromLocalRecord(record: DmrUserRecord) = UsrpProtocol.CallerInfo(
        norriTec = record.radioId,
        callsign = record.callsign,
        name = record.firstName,
        lastName = record.lastName,
        city = record.city,
        state = record.state,
        country = record.country,
        group = record.group
    )

    /**
     * Lengthens the watchdog's TX limit to 35 s and turns on the duplicate voice frame send in
     * sendVoiceFrame.
     */
    @Volatile var networkUnstableMode = false
    private val RX_SILENCE_SUSPECT_MS = 3_000L

    /**
     * Sends each frame as a keyed type-0 packet. If the network is unstable, TX is active and
     * nothing has arrived for 3 s, the same audio is sent again under a new sequence number.
     */
    fun sendVoiceFrame(pcm16: ByteArray) {

        send(UsrpProtocol.buildPacket(nextSeq(), keyup = true, 0, tlvdata = pcm16, tipe = UsrpProtocol.USRP_TYPE_VOICE))

        if (networkUnstableMode && txActiveHint &&
            System.currentTimeMillis() - lastPacketReceivedAt >= RX_SILENCE_SUSPECT_MS
        ) {
            send(UsrpProtocol.buildPacket(nextSeq(), keyup = true, 0, tlvdata = pcm16, tipe = UsrpProtocol.USRP_TYPE_VOICE))
        }
    }

    /**
     * Sends three unkeyed type-0 frames of 320 zero bytes, 20 ms apart, which blocks the caller
     * for about 60 ms. An interrupt stops the sequence early and is kept set for the caller.
     */
    fun sendUnkey() {

        val silence = ByteArray(UsrpProtocol.AUDIO_FRAME_BYTES)
        repeat(3) {
            send(UsrpProtocol.buildPacket(nextSeq(), keyup = false, 0, tlvdata = silence, tipe = UsrpProtocol.USRP_TYPE_VOICE))
            try { Thread.sleep(20) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return }
        }
    }

    /**
     * Jobs are cancelled before the socket closes, so the receive loop sees that it is inactive
     * and exits without reporting. Closing the socket also releases a receive() that coroutine
     * cancellation alone would not interrupt. DISCONNECTED is reported every time, even when
     * already disconnected.
     */
    fun disconnect() {
        rxJob?.cancel()
        rxJob = null
        watchdogJob?.cancel()
        watchdogJob = null
        resolveRetryJob?.cancel()
        resolveRetryJob = null
        socket?.close()
        socket = null
        setStatus(RegStatus.DISCONNECTED)
    }
}
