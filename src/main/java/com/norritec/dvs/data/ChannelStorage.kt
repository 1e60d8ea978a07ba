/*
 * Persists the channel list, user profiles and a wide set of audio, key-mapping and screen
 * settings in one private SharedPreferences file, through a stateless object whose every load and
 * save opens that file via prefs. Channels and profiles are stored as JSON array strings. Every
 * other setting has its own key, and most loads supply a default when the key is absent and clamp
 * numeric ranges on read, on write, or both. TX level, TX audio source and DTX have separate keys
 * that isMiniScreenMode selects on each call, so one screen mode never sees the other's value.
 * One-time flags guard migrations so they run only once.
 */
package com.norritec.dvs.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.norritec.dvs.ui.isMiniScreenMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no fields of its own. Each call goes back to the preferences object, so a value queued
 * with apply is seen by the next load in the same process.
 */
object ChannelStorage {
    private const val PREFS_NAME = "k2pi_dvs_prefs"
    private const val KEY_CHANNELS = "channels_json"
    private const val KEY_PROFILES = "user_profiles_json"
    private const val KEY_ACTIVE_PROFILE = "active_profile_index"
    private const val KEY_AUDIO_STREAM = "audio_stream"
    private const val KEY_TX_AUDIO_SOURCE_NORMAL = "tx_audio_source"
    private const val KEY_TX_AUDIO_SOURCE_MINI = "tx_audio_source_mini"
    private const val KEY_PTT_KEYCODE = "ptt_keycode"
    private const val KEY_TX_LEVEL_NORMAL = "tx_level"
    private const val KEY_TX_LEVEL_MINI   = "tx_level_mini"
    private const val KEY_RX_LEVEL = "rx_level"
    private const val KEY_ROGER_LEVEL = "roger_level"
    private const val KEY_SHOW_PTT_BUTTON = "show_ptt_button"
    private const val KEY_SPEAKER_MUTED = "speaker_muted"
    private const val KEY_PTT_TOGGLE_MODE = "ptt_toggle_mode"
    private const val KEY_INTRO_SOUND = "roger_intro_sound"
    private const val KEY_OUTRO_SOUND = "roger_outro_sound"
    private const val KEY_NOISE_GATE_SENSITIVITY = "noise_gate_sensitivity"
    private const val KEY_DTX_ENABLED_NORMAL = "dtx_enabled_normal"
    private const val KEY_DTX_ENABLED_MINI   = "dtx_enabled_mini"
    private const val KEY_TX_EQ_BALANCE = "tx_eq_balance"
    private const val KEY_TX_EQ_BASS     = "tx_eq_bass_db"
    private const val KEY_TX_EQ_MID      = "tx_eq_mid_db"
    private const val KEY_TX_EQ_TREBLE   = "tx_eq_treble_db"
    private const val KEY_AUDIO_ENGINE_NEW = "audio_engine_new_v141a"
    private const val KEY_TX_SRC_MEDIA_V141A = "tx_src_media_migrated_v141a"
    /**
     * saveProfiles writes at most this many profiles and drops the rest of the list. loadProfiles
     * does not check the count.
     */
    const val MAX_PROFILES = 4

    // --- TX EQ balance (0..100) and 3-band gains (-10..+10 dB) ---
    fun loadTxEqBalance(context: Context): Int {
        // The default of 50 is the midpoint of the 0..100 range that saveTxEqBalance clamps to.
        return prefs(context).getInt(KEY_TX_EQ_BALANCE, 50)
    }

    fun saveTxEqBalance(context: Context, percent: Int) {
        // Clamped only on write, so 130 is stored as 100 and -5 as 0.
        prefs(context).edit().putInt(KEY_TX_EQ_BALANCE, percent.coerceIn(0, 100)).apply()
    }

    /**
     * Also clamped on read, so a stored value outside -10..10 still comes back in range. An absent
     * key yields 0 dB.
     */
    fun loadTxEqBass(context: Context): Int = prefs(context).getInt(KEY_TX_EQ_BASS, 0).coerceIn(-10, 10)
    fun loadTxEqMid(context: Context): Int  = prefs(context).getInt(KEY_TX_EQ_MID, 0).coerceIn(-10, 10)
    fun loadTxEqTreble(context: Context): Int = prefs(context).getInt(KEY_TX_EQ_TREBLE, 0).coerceIn(-10, 10)

    /**
     * All three bands go into one editor, so they are committed together. Each is clamped to
     * -10..10, so a bass of 14 is stored as 10. saveTxEq5 also calls this to mirror the 5-band
     * setting.
     */
    fun saveTxEq(context: Context, bassDb: Int, midDb: Int, trebleDb: Int) {
        prefs(context).edit()
            .putInt(KEY_TX_EQ_BASS, bassDb.coerceIn(-10, 10))
            .putInt(KEY_TX_EQ_MID, midDb.coerceIn(-10, 10))
            .putInt(KEY_TX_EQ_TREBLE, trebleDb.coerceIn(-10, 10))
            .apply()
    }

    // 5-band TX EQ (-10..+10 dB). Until the 5-band keys are stored, loading
    // falls back to the 3-band values.
    private const val KEY_EQ5_LOW      = "v142a_eq5_low"
    /**
     * loadTxEq5 tests only whether KEY_EQ5_MID exists to decide if 5-band data has ever been
     * stored.
     */
    private const val KEY_EQ5_LOWER_MID = "v142a_eq5_lower_mid"
    private const val KEY_EQ5_MID      = "v142a_eq5_mid"
    private const val KEY_EQ5_HIGH_MID = "v142a_eq5_high_mid"
    private const val KEY_EQ5_HIGH     = "v142a_eq5_high"
    private const val KEY_TX_COMPRESSOR = "v142a_tx_compressor"
    /**
     * Voice FX keys, read by the loadFx methods and written together by saveVoiceFx.
     */
    private const val KEY_FX_BASS    = "fx_bass_db_v143"
    private const val KEY_FX_PITCH   = "fx_pitch_pct_v143"
    private const val KEY_FX_ECHO    = "fx_echo_pct_v143"

    // --- Voice FX: bass (-12..+12 dB), pitch (60..180 %), echo (0..100 %) ---

    fun loadFxBassDb(context: Context): Int       = prefs(context).getInt(KEY_FX_BASS, 0).coerceIn(-12, 12)
    /**
     * Defaults to 100 within the 60..180 range, and out-of-range stored values are pulled to the
     * nearest bound.
     */
    fun loadFxPitchPercent(context: Context): Int = prefs(context).getInt(KEY_FX_PITCH, 100).coerceIn(60, 180)
    fun loadFxEchoPercent(context: Context): Int  = prefs(context).getInt(KEY_FX_ECHO, 0).coerceIn(0, 100)

    /**
     * Each value is clamped to its own range and all three are committed in one edit, so a pitch
     * of 200 is stored as 180 and an echo of -3 as 0.
     */
    fun saveVoiceFx(context: Context, bassDb: Int, pitchPercent: Int, echoPercent: Int) {
        prefs(context).edit()
            .putInt(KEY_FX_BASS, bassDb.coerceIn(-12, 12))
            .putInt(KEY_FX_PITCH, pitchPercent.coerceIn(60, 180))
            .putInt(KEY_FX_ECHO, echoPercent.coerceIn(0, 100))
            .apply()
    }

    /**
     * Returns five gains in the order low, lower-mid, mid, high-mid, high.
     */
    fun loadTxEq5(context: Context): IntArray {
        val p = prefs(context)
        // When no 5-band values exist yet, they are built from the 3-band ones. Bass fills the
        // lower-mid slot, mid the mid slot and treble the high slot, while low and high-mid are 0.
        // For example, bass 4, mid -2 and treble 6 give [0, 4, -2, 0, 6].
        if (!p.contains(KEY_EQ5_MID)) {
            val bass = loadTxEqBass(context); val mid = loadTxEqMid(context); val tre = loadTxEqTreble(context)
            return intArrayOf(0, bass, mid, 0, tre)
        }
        // Each band is clamped on read. A band key that is missing while the mid key exists reads
        // as 0.
        return intArrayOf(
            p.getInt(KEY_EQ5_LOW, 0).coerceIn(-10, 10),
            p.getInt(KEY_EQ5_LOWER_MID, 0).coerceIn(-10, 10),
            p.getInt(KEY_EQ5_MID, 0).coerceIn(-10, 10),
            p.getInt(KEY_EQ5_HIGH_MID, 0).coerceIn(-10, 10),
            p.getInt(KEY_EQ5_HIGH, 0).coerceIn(-10, 10)
        )
    }

    /**
     * Indices 0..4 map to low through high, and an array shorter than five throws before apply, so
     * nothing is written. After storing, it mirrors lower-mid, mid and high into the 3-band bass,
     * mid and treble keys, the reverse of loadTxEq5's fallback. For example, [1, 4, -2, 3, 6]
     * leaves bass 4, mid -2 and treble 6. The two edits are committed by separate apply calls.
     */
    fun saveTxEq5(context: Context, v: IntArray) {
        prefs(context).edit()
            .putInt(KEY_EQ5_LOW, v[0].coerceIn(-10, 10))
            .putInt(KEY_EQ5_LOWER_MID, v[1].coerceIn(-10, 10))
            .putInt(KEY_EQ5_MID, v[2].coerceIn(-10, 10))
            .putInt(KEY_EQ5_HIGH_MID, v[3].coerceIn(-10, 10))
            .putInt(KEY_EQ5_HIGH, v[4].coerceIn(-10, 10))
            .apply()
        // keep the 3-band values in sync
        saveTxEq(context, v[1], v[2], v[4])
    }

    /**
     * Compressor amount, clamped to 0..100 on both read and write, with a default of 0.
     */
    fun loadTxCompressor(context: Context): Int = prefs(context).getInt(KEY_TX_COMPRESSOR, 0).coerceIn(0, 100)
    fun saveTxCompressor(context: Context, percent: Int) {
        prefs(context).edit().putInt(KEY_TX_COMPRESSOR, percent.coerceIn(0, 100)).apply()
    }

    // Vocal reverb mode (0..2).
    private const val KEY_TX_REVERB = "v142a_tx_reverb"
    /**
     * The mode is clamped to 0..2 on both paths, so an out-of-range stored value reads as the
     * nearest valid mode.
     */
    fun loadTxReverb(context: Context): Int = prefs(context).getInt(KEY_TX_REVERB, 0).coerceIn(0, 2)
    fun saveTxReverb(context: Context, mode: Int) {
        prefs(context).edit().putInt(KEY_TX_REVERB, mode.coerceIn(0, 2)).apply()
    }

    // --- Audio engine choice ---
    fun loadAudioEngineNew(context: Context): Boolean {
        // An absent key means Auto. The result then comes from audioEngineNewAutoDefault, so it
        // follows the device API level until an explicit choice is stored.
        return prefs(context).getBoolean(KEY_AUDIO_ENGINE_NEW, audioEngineNewAutoDefault())
    }

    /** API 27 and below default to the new engine; API 28+ defaults to the legacy one. */
    fun audioEngineNewAutoDefault(): Boolean = Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1

    /** True when the user has explicitly chosen Legacy/New (Auto leaves the key unset). */
    fun isAudioEngineUserSet(context: Context): Boolean = prefs(context).contains(KEY_AUDIO_ENGINE_NEW)

    /** One-time: clear any stored engine choice so the Auto default applies. */
    private const val KEY_ENGINE_AUTO_V142A = "v142a_engine_auto_reset"
    /**
     * The guard flag is set in the same edit that removes the stored engine choice. Later calls
     * therefore return at once, and any choice saved after the first call survives.
     */
    fun resetAudioEngineToAutoOnce(context: Context) {
        val p = prefs(context)
        if (p.getBoolean(KEY_ENGINE_AUTO_V142A, false)) return
        p.edit().remove(KEY_AUDIO_ENGINE_NEW).putBoolean(KEY_ENGINE_AUTO_V142A, true).apply()
    }

    fun saveAudioEngineNew(context: Context, isNew: Boolean) {
        // Only persist an explicit choice when it differs from the auto default; otherwise
        // stay in "Auto".
        val e = prefs(context).edit()
        // Saving the value the device would get anyway removes the key, so isAudioEngineUserSet
        // becomes false. For example, on API 30 the default is false: saving false removes the
        // key, while saving true stores true.
        if (isNew == audioEngineNewAutoDefault()) e.remove(KEY_AUDIO_ENGINE_NEW)
        else e.putBoolean(KEY_AUDIO_ENGINE_NEW, isNew)
        e.apply()
    }

    // --- Dial favourites, keyed by host|port|talkgroup. ---
    private const val KEY_DIAL_FAV = "dial_fav_channels_v143a"
    /**
     * Only the host is lowercased, so host case never splits a favourite. For example, host "ABC",
     * port 100 and talkgroup 9 give "abc|100|9".
     */
    fun dialFavKey(p: ChannelProfile): String = "${p.host.lowercase()}|${p.port}|${p.talkgroup}"
    /**
     * toSet makes a new set, so callers do not hold the instance the preferences returned. An
     * absent key gives an empty set.
     */
    fun loadDialFavKeys(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_DIAL_FAV, null)?.toSet() ?: emptySet()
    fun saveDialFavKeys(context: Context, keys: Set<String>) {
        // The keys are copied into a new HashSet before being stored.
        prefs(context).edit().putStringSet(KEY_DIAL_FAV, HashSet(keys)).apply()
    }

    // --- Remember the last front-panel selection (a physical channel OR a
    // direct TG), excluding the PARROT test entry.
    private const val KEY_LAST_FRONT_KIND = "v142_last_front_kind"   // "CH" | "TG" | null
    private const val KEY_LAST_FRONT_HOST = "v142_last_front_host"
    private const val KEY_LAST_FRONT_PORT = "v142_last_front_port"
    private const val KEY_LAST_FRONT_TG   = "v142_last_front_tg"
    /**
     * Stores kind "TG" for gateway entries and "CH" for all others, along with host, port and
     * talkgroup. An entry named PARROT, in any case, is skipped and the previous selection stays
     * stored.
     */
    fun saveLastFront(context: Context, p: ChannelProfile) {
        if (p.name.equals("PARROT", true)) return
        prefs(context).edit()
            .putString(KEY_LAST_FRONT_KIND, if (p.viaGateway) "TG" else "CH")
            .putString(KEY_LAST_FRONT_HOST, p.host)
            .putInt(KEY_LAST_FRONT_PORT, p.port)
            .putInt(KEY_LAST_FRONT_TG, p.talkgroup)
            .apply()
    }
    /** Last-dialled entry if it was a physical channel still present in the repo,
     *  else null. */
    fun lastFrontChannel(context: Context): ChannelProfile? {
        val sp = prefs(context)
        // Only a "CH" selection is resolved. A "TG" selection or no selection returns null.
        if (sp.getString(KEY_LAST_FRONT_KIND, null) != "CH") return null
        val host = sp.getString(KEY_LAST_FRONT_HOST, null) ?: return null
        // A missing port or talkgroup reads as -1, which then has to match a channel exactly.
        val port = sp.getInt(KEY_LAST_FRONT_PORT, -1)
        val tg = sp.getInt(KEY_LAST_FRONT_TG, -1)
        // Searches the current ChannelRepository.channels instead of rebuilding a profile, so a
        // channel removed since it was saved yields null. The host is compared case-insensitively,
        // port and talkgroup exactly, and gateway entries are skipped.
        return ChannelRepository.channels.firstOrNull {
            it.host.equals(host, true) && it.port == port && it.talkgroup == tg && !it.viaGateway
        }
    }

    /**
     * Every method goes through this call, so all data lives in the one private file named
     * PREFS_NAME.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadChannels(context: Context): List<ChannelProfile> {
        // An absent key gives an empty list without parsing.
        val json = prefs(context).getString(KEY_CHANNELS, null) ?: return emptyList()
        // Any parse error, such as malformed JSON or an element missing name, host, port or
        // talkgroup, discards the whole list and returns empty rather than a partial list.
        return try {
            val arr = JSONArray(json)
            val list = mutableListOf<ChannelProfile>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Optional fields fall back to defaults: dmrSlot 2, profileIndex 0, protocol USRP
                // and both flags false. An unknown protocol name also falls back to USRP instead
                // of failing the load.
                list.add(
                    ChannelProfile(
                        name = o.getString("name"),
                        host = o.getString("host"),
                        port = o.getInt("port"),
                        talkgroup = o.getInt("talkgroup"),
                        dmrSlot = o.optInt("dmrSlot", 2),
                        profileIndex = o.optInt("profileIndex", 0),
                        protocol = try { ServerProtocol.valueOf(o.optString("protocol", "USRP")) } catch (_: Throwable) { ServerProtocol.USRP },
                        isDefault = o.optBoolean("isDefault", false),
                        amateurOnly = o.optBoolean("amateurOnly", false)
                    )
                )
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Writes every field that loadChannels reads, with protocol stored by enum name so valueOf can
     * read it back. The whole stored list is replaced, so callers pass the full list.
     */
    fun saveChannels(context: Context, channels: List<ChannelProfile>) {
        val arr = JSONArray()
        for (c in channels) {
            val o = JSONObject()
            o.put("name", c.name)
            o.put("host", c.host)
            o.put("port", c.port)
            o.put("talkgroup", c.talkgroup)
            o.put("dmrSlot", c.dmrSlot)
            o.put("profileIndex", c.profileIndex)
            o.put("protocol", c.protocol.name)
            o.put("isDefault", c.isDefault)
            o.put("amateurOnly", c.amateurOnly)
            arr.put(o)
        }
        prefs(context).edit().putString(KEY_CHANNELS, arr.toString()).apply()
    }

    /**
     * Parses all-or-nothing like loadChannels: callsign, password and norriTec are all required, and
     * one bad entry returns an empty list.
     */
    fun loadProfiles(context: Context): List<UserProfile> {
        val json = prefs(context).getString(KEY_PROFILES, null) ?: return emptyList()
        return try {
            val arr = JSONArray(json)
            val list = mutableListOf<UserProfile>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(UserProfile(o.getString("callsign"), o.getString("password"), o.getInt("norriTec")))
            }
            list
        } catch (e: Exception) { emptyList() }
    }

    fun saveProfiles(context: Context, profiles: List<UserProfile>) {
        val arr = JSONArray()
        // Keeps only the first MAX_PROFILES entries in list order, so six profiles store the first
        // four.
        for (p in profiles.take(MAX_PROFILES)) {
            val o = JSONObject()
            o.put("callsign", p.callsign)
            o.put("password", p.password)
            o.put("norriTec", p.norriTec)
            arr.put(o)
        }
        prefs(context).edit().putString(KEY_PROFILES, arr.toString()).apply()
    }

    /**
     * The index comes back as stored, defaulting to 0, and is not checked against how many
     * profiles loadProfiles returns.
     */
    fun loadActiveProfileIndex(context: Context): Int =
        prefs(context).getInt(KEY_ACTIVE_PROFILE, 0)

    fun saveActiveProfileIndex(context: Context, index: Int) {
        prefs(context).edit().putInt(KEY_ACTIVE_PROFILE, index).apply()
    }

    /**
     * True unless the stored string is exactly "VOICE_CALL", so an absent or any other value
     * counts as music. Only saveSettings writes this key.
     */
    fun loadAudioStreamIsMusic(context: Context): Boolean =
        prefs(context).getString(KEY_AUDIO_STREAM, "MUSIC") != "VOICE_CALL"

    fun loadTxAudioSourceIsVoiceCall(context: Context): Boolean {
        // The key is picked on each call from the current screen mode, so normal and mini modes
        // keep independent TX sources.
        val key = if (isMiniScreenMode(context)) KEY_TX_AUDIO_SOURCE_MINI else KEY_TX_AUDIO_SOURCE_NORMAL
        // Default MEDIA for both modes
        val default = "MEDIA"
        // Only the exact string "VOICE_CALL" yields true, and anything else reads as MEDIA.
        return prefs(context).getString(key, default) == "VOICE_CALL"
    }

    fun saveTxAudioSourceIsVoiceCall(context: Context, isVoiceCall: Boolean) {
        // Writes to the key of the screen mode active at call time, so only loads made in that
        // same mode see the change.
        val key = if (isMiniScreenMode(context)) KEY_TX_AUDIO_SOURCE_MINI else KEY_TX_AUDIO_SOURCE_NORMAL
        prefs(context).edit().putString(key, if (isVoiceCall) "VOICE_CALL" else "MEDIA").apply()
    }

    /** One-time migration: sets the TX source of both normal and mini mode to MEDIA. */
    fun migrateTxAudioSourceToMediaOnce(context: Context) {
        val p = prefs(context)
        // The guard flag is written in the same edit as both sources. The overwrite therefore
        // happens once, and user choices made after it are kept.
        if (p.getBoolean(KEY_TX_SRC_MEDIA_V141A, false)) return
        p.edit()
            .putString(KEY_TX_AUDIO_SOURCE_NORMAL, "MEDIA")
            .putString(KEY_TX_AUDIO_SOURCE_MINI, "MEDIA")
            .putBoolean(KEY_TX_SRC_MEDIA_V141A, true)
            .apply()
    }

    fun resetTxAudioSourceMiniToDefault(context: Context) {
        // Resets only the mini-mode source and leaves the normal-mode key untouched.
        prefs(context).edit().putString(KEY_TX_AUDIO_SOURCE_MINI, "MEDIA").apply()
    }

    /**
     * Defaults to 50 and is clamped to 0..100 only on save.
     */
    fun loadNoiseGateSensitivity(context: Context): Int =
        prefs(context).getInt(KEY_NOISE_GATE_SENSITIVITY, 50)

    fun saveNoiseGateSensitivity(context: Context, percent: Int) {
        prefs(context).edit().putInt(KEY_NOISE_GATE_SENSITIVITY, percent.coerceIn(0, 100)).apply()
    }

    /** DTX flag, stored separately for mini and normal screen mode. */
    fun loadDtxEnabled(context: Context): Boolean {
        // Each screen mode has its own DTX key, and both default to false.
        val key = if (isMiniScreenMode(context)) KEY_DTX_ENABLED_MINI else KEY_DTX_ENABLED_NORMAL
        return prefs(context).getBoolean(key, false)
    }

    fun saveDtxEnabled(context: Context, enabled: Boolean) {
        val key = if (isMiniScreenMode(context)) KEY_DTX_ENABLED_MINI else KEY_DTX_ENABLED_NORMAL
        prefs(context).edit().putBoolean(key, enabled).apply()
    }

    /**
     * -1 means no key is assigned. Only saveSettings writes this value.
     */
    fun loadPttKeyCode(context: Context): Int = prefs(context).getInt(KEY_PTT_KEYCODE, -1)

    private const val KEY_DIAL_LEFT_KEYCODE = "dial_left_keycode"
    private const val KEY_DIAL_RIGHT_KEYCODE = "dial_right_keycode"
    /**
     * Both keys default to -1 when unassigned.
     */
    fun loadDialLeftKeyCode(context: Context): Int = prefs(context).getInt(KEY_DIAL_LEFT_KEYCODE, -1)
    fun loadDialRightKeyCode(context: Context): Int = prefs(context).getInt(KEY_DIAL_RIGHT_KEYCODE, -1)
    fun saveDialKeyCodes(context: Context, left: Int, right: Int) {
        // Both key codes are committed in one edit, so the pair is updated together.
        prefs(context).edit().putInt(KEY_DIAL_LEFT_KEYCODE, left).putInt(KEY_DIAL_RIGHT_KEYCODE, right).apply()
    }

    // Chosen knob key ("" = none)
    private const val KEY_KNOB_KEY = "knob_key"
    /**
     * The elvis fallback covers a null string, and an absent key also gives "".
     */
    fun loadKnobKey(context: Context): String = prefs(context).getString(KEY_KNOB_KEY, "") ?: ""
    fun saveKnobKey(context: Context, key: String) {
        prefs(context).edit().putString(KEY_KNOB_KEY, key).apply()
    }

    // Knob action mode (0..2)
    private const val KEY_KNOB_MODE = "knob_mode"
    /**
     * Clamped to 0..2 on both read and write.
     */
    fun loadKnobMode(context: Context): Int = prefs(context).getInt(KEY_KNOB_MODE, 0).coerceIn(0, 2)
    fun saveKnobMode(context: Context, mode: Int) {
        prefs(context).edit().putInt(KEY_KNOB_MODE, mode.coerceIn(0, 2)).apply()
    }

    // Knob key scan codes (-1 = none).
    private const val KEY_DIAL_LEFT_SCAN = "dial_left_scan"
    private const val KEY_DIAL_RIGHT_SCAN = "dial_right_scan"
    /**
     * Both scan codes read -1 when unset, and saveDialScanCodes stores the pair in one edit.
     */
    fun loadDialLeftScan(context: Context): Int = prefs(context).getInt(KEY_DIAL_LEFT_SCAN, -1)
    fun loadDialRightScan(context: Context): Int = prefs(context).getInt(KEY_DIAL_RIGHT_SCAN, -1)
    fun saveDialScanCodes(context: Context, left: Int, right: Int) {
        prefs(context).edit().putInt(KEY_DIAL_LEFT_SCAN, left).putInt(KEY_DIAL_RIGHT_SCAN, right).apply()
    }

    // Assignable scroll Up/Down channel buttons (keyCode, -1 = none).
    private const val KEY_SCROLL_UP_KEYCODE = "scroll_up_keycode"
    private const val KEY_SCROLL_DOWN_KEYCODE = "scroll_down_keycode"
    /**
     * Up and down key codes are stored independently and each reads -1 when unassigned.
     */
    fun loadScrollUpKeyCode(context: Context): Int = prefs(context).getInt(KEY_SCROLL_UP_KEYCODE, -1)
    fun saveScrollUpKeyCode(context: Context, keyCode: Int) {
        prefs(context).edit().putInt(KEY_SCROLL_UP_KEYCODE, keyCode).apply()
    }
    fun loadScrollDownKeyCode(context: Context): Int = prefs(context).getInt(KEY_SCROLL_DOWN_KEYCODE, -1)
    fun saveScrollDownKeyCode(context: Context, keyCode: Int) {
        prefs(context).edit().putInt(KEY_SCROLL_DOWN_KEYCODE, keyCode).apply()
    }

    /** TX level, stored per screen mode (default 350 in mini mode, 30 otherwise). */
    fun loadTxLevel(context: Context): Int {
        // Mini mode reads its own key with a default of 350, and normal mode reads its key with a
        // default of 30. A level set in one mode therefore does not carry into the other.
        val isMini = isMiniScreenMode(context)
        val key = if (isMini) KEY_TX_LEVEL_MINI else KEY_TX_LEVEL_NORMAL
        val def = if (isMini) 350 else 30
        return prefs(context).getInt(key, def)
    }

    /**
     * Defaults to 100 and is not clamped. saveSettings writes it.
     */
    fun loadRxLevel(context: Context): Int = prefs(context).getInt(KEY_RX_LEVEL, 100)

    /**
     * Defaults to 3 and is not clamped. saveSettings writes it.
     */
    fun loadRogerLevel(context: Context): Int = prefs(context).getInt(KEY_ROGER_LEVEL, 3)

    /**
     * Falls back to "intro_1" when the key is absent or the stored value is null.
     */
    fun loadIntroSound(context: Context): String = prefs(context).getString(KEY_INTRO_SOUND, "intro_1") ?: "intro_1"

    /**
     * Falls back to "outro_1" when the key is absent or the stored value is null.
     */
    fun loadOutroSound(context: Context): String = prefs(context).getString(KEY_OUTRO_SOUND, "outro_1") ?: "outro_1"

    private const val KEY_SHOW_CHANNEL_NUMBERS = "v142a_show_channel_numbers"
    private const val KEY_LAST_SEEN_SEED_VERSION = "last_seen_channels_seed_version"

    /** Last seen channels seed version, -1 if unset. */
    fun loadLastSeenSeedVersion(context: Context): Int =
        prefs(context).getInt(KEY_LAST_SEEN_SEED_VERSION, -1)

    /**
     * Stored exactly as given. A key that was never saved reads back as -1.
     */
    fun saveLastSeenSeedVersion(context: Context, seed: Int) {
        prefs(context).edit().putInt(KEY_LAST_SEEN_SEED_VERSION, seed).apply()
    }

    fun loadShowChannelNumbers(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHOW_CHANNEL_NUMBERS, false)

    fun saveShowChannelNumbers(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHOW_CHANNEL_NUMBERS, show).apply()
    }

    /**
     * With no stored value, the PTT button shows in normal mode and hides in mini mode. Once
     * saveSettings stores a value, that value applies in both modes.
     */
    fun loadShowPttButton(context: Context): Boolean = prefs(context).getBoolean(KEY_SHOW_PTT_BUTTON, !isMiniScreenMode(context))

    fun loadSpeakerMuted(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SPEAKER_MUTED, false)

    fun saveSpeakerMuted(context: Context, muted: Boolean) {
        prefs(context).edit().putBoolean(KEY_SPEAKER_MUTED, muted).apply()
    }

    fun loadPttToggleMode(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PTT_TOGGLE_MODE, false)

    fun savePttToggleMode(context: Context, toggleMode: Boolean) {
        prefs(context).edit().putBoolean(KEY_PTT_TOGGLE_MODE, toggleMode).apply()
    }

    private const val KEY_SCREEN_MODE = "screen_mode"  // default "auto"
    private const val KEY_SCREEN_TIMEOUT_SECONDS = "screen_timeout_seconds"
    private const val KEY_MINI_ORIENTATION = "mini_orientation_mode"  // default "unspecified"
    private const val KEY_NETWORK_UNSTABLE = "network_unstable_mode"
    private const val KEY_HYTERA_BROADCAST_PTT = "hytera_broadcast_ptt"
    private const val KEY_LAST_SEEN_VERSION_CODE = "last_seen_app_version_code"
    private const val KEY_PTT_LOCKOUT_UNTIL_MS = "ptt_lockout_until_ms"
    private const val KEY_FIRST_LAUNCH_DB_SYNCED = "first_launch_db_synced"

    /**
     * Stays false until markFirstLaunchDbSynced runs, and nothing in this object clears it.
     */
    fun isFirstLaunchDbSynced(context: Context): Boolean =
        prefs(context).getBoolean(KEY_FIRST_LAUNCH_DB_SYNCED, false)

    fun markFirstLaunchDbSynced(context: Context) {
        prefs(context).edit().putBoolean(KEY_FIRST_LAUNCH_DB_SYNCED, true).apply()
    }

    /**
     * Reads -1 when no version code has ever been saved.
     */
    fun loadLastSeenVersionCode(context: Context): Long =
        prefs(context).getLong(KEY_LAST_SEEN_VERSION_CODE, -1L)

    fun saveLastSeenVersionCode(context: Context, versionCode: Long) {
        prefs(context).edit().putLong(KEY_LAST_SEEN_VERSION_CODE, versionCode).apply()
    }

    /**
     * Defaults to "auto" when the key is absent or the stored value is null.
     */
    fun loadScreenMode(context: Context): String = prefs(context).getString(KEY_SCREEN_MODE, "auto") ?: "auto"

    /** Mini mode text-scale multiplier (1.0 = normal, 2.0 = double). */
    private const val KEY_MINI_FONT_SCALE = "mini_font_scale"
    /**
     * Clamped to 1.0..2.0 on read and write, so 2.5 is stored as 2.0 and 0.8 as 1.0.
     */
    fun loadMiniFontScale(context: Context): Float =
        prefs(context).getFloat(KEY_MINI_FONT_SCALE, 1.0f).coerceIn(1.0f, 2.0f)
    fun saveMiniFontScale(context: Context, v: Float) {
        prefs(context).edit().putFloat(KEY_MINI_FONT_SCALE, v.coerceIn(1.0f, 2.0f)).apply()
    }

    fun saveScreenMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_SCREEN_MODE, mode).apply()
    }

    /**
     * Defaults to 60 seconds and is not range-checked on either path.
     */
    fun loadScreenTimeoutSeconds(context: Context): Int = prefs(context).getInt(KEY_SCREEN_TIMEOUT_SECONDS, 60)

    fun saveScreenTimeoutSeconds(context: Context, seconds: Int) {
        prefs(context).edit().putInt(KEY_SCREEN_TIMEOUT_SECONDS, seconds).apply()
    }

    /**
     * Defaults to "unspecified", and the string is stored without checking it.
     */
    fun loadMiniOrientationMode(context: Context): String = prefs(context).getString(KEY_MINI_ORIENTATION, "unspecified") ?: "unspecified"

    fun saveMiniOrientationMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_MINI_ORIENTATION, mode).apply()
    }

    /**
     * Defaults to false when the flag was never saved.
     */
    fun loadHyteraBroadcastPtt(context: Context): Boolean = prefs(context).getBoolean(KEY_HYTERA_BROADCAST_PTT, false)

    fun saveHyteraBroadcastPtt(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_HYTERA_BROADCAST_PTT, enabled).apply()
    }

    /**
     * Epoch-ms after which PTT is allowed again. 0 (default) = not locked.
     */
    fun loadPttLockoutUntil(context: Context): Long =
        prefs(context).getLong(KEY_PTT_LOCKOUT_UNTIL_MS, 0L)

    /**
     * Stores the epoch-ms time unchecked, and saving 0 returns to the unlocked default.
     */
    fun savePttLockoutUntil(context: Context, untilEpochMs: Long) {
        prefs(context).edit().putLong(KEY_PTT_LOCKOUT_UNTIL_MS, untilEpochMs).apply()
    }

    /**
     * Defaults to false when the flag was never saved.
     */
    fun loadNetworkUnstableMode(context: Context): Boolean = prefs(context).getBoolean(KEY_NETWORK_UNSTABLE, false)

    fun saveNetworkUnstableMode(context: Context, unstable: Boolean) {
        prefs(context).edit().putBoolean(KEY_NETWORK_UNSTABLE, unstable).apply()
    }

    /**
     * Writes the main settings in one edit so they commit together. No value is clamped here.
     */
    fun saveSettings(
        context: Context,
        audioStreamIsMusic: Boolean,
        pttKeyCode: Int,
        txLevel: Int,
        rxLevel: Int,
        rogerLevel: Int,
        showPttButton: Boolean,
        pttToggleMode: Boolean,
        introSound: String,
        outroSound: String
    ) {
        // The TX level key is chosen by the current screen mode, matching loadTxLevel, so saving
        // in mini mode leaves the normal-mode level unchanged.
        val txLevelKey = if (isMiniScreenMode(context)) KEY_TX_LEVEL_MINI else KEY_TX_LEVEL_NORMAL
        prefs(context).edit()
            .putString(KEY_AUDIO_STREAM, if (audioStreamIsMusic) "MUSIC" else "VOICE_CALL")
            // tx_audio_source is not written here; see saveTxAudioSourceIsVoiceCall
            .putInt(KEY_PTT_KEYCODE, pttKeyCode)
            .putInt(txLevelKey, txLevel)
            .putInt(KEY_RX_LEVEL, rxLevel)
            .putInt(KEY_ROGER_LEVEL, rogerLevel)
            .putBoolean(KEY_SHOW_PTT_BUTTON, showPttButton)
            .putBoolean(KEY_PTT_TOGGLE_MODE, pttToggleMode)
            .putString(KEY_INTRO_SOUND, introSound)
            .putString(KEY_OUTRO_SOUND, outroSound)
            .apply()
    }
}
