/*
 * Provides shared Android UI helpers: screen-mode and TV detection that set sizing and D-pad focus
 * behaviour, country lookups, Last Heard table row builders, focus-highlight backgrounds and a
 * member-photo settings panel. The country lookups turn a free-form country or Indonesian province
 * name into an ISO2 code, then a flag and a time zone. Country text always passes through
 * countryToIso2 first, and the flag, emoji and time zone functions then read the ISO2-keyed tables
 * below. The screen mode is reread from ChannelStorage on every call, while the TV check is
 * computed once and cached for the process. Row builders run before layout, but
 * trimLastHeardOverflow needs measured heights and so must run after a layout pass.
 */
package com.norritec.dvs.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.norritec.dvs.R
import com.norritec.dvs.data.ChannelStorage
import com.norritec.dvs.data.LastHeardEntry
import com.norritec.dvs.data.MemberPhotos

import java.util.Locale

const val SCAN_BUTTON_HEIGHT_DP = 44f
const val HEADER_NAV_BTN_HEIGHT_DP = 44f
/**
 * Default focus ring width for addFocusHighlight and addTextFocusHighlight; headerNavButton passes
 * its own 3 or 6 dp instead.
 */
const val FOCUS_BORDER_WIDTH_DP = 3f

/**
 * Column weights shared by buildLastHeardHeaderRow and buildLastHeardDataRow so header labels sit
 * over their data cells. They sum to 8.6, so the callsign column gets 2/8.6, about 23% of the
 * width left after any fixed-width photo slot, and the name column about 47%.
 */
private const val LAST_HEARD_COL_CALLSIGN_WEIGHT = 2f
private const val LAST_HEARD_COL_NAMA_WEIGHT = 4f
private const val LAST_HEARD_COL_TARGET_WEIGHT = 1.6f
private const val LAST_HEARD_COL_NEG_WEIGHT = 1f
/**
 * Extra gap, in dp, subtracted from the usable box height in trimLastHeardOverflow, so a row that
 * would just touch the bottom edge is removed too.
 */
private const val SAFETY_MARGIN_DP = 4f

/**
 * Collapses any Indonesian province name to the country by matching it case-insensitively against
 * INDONESIAN_REGION_FLAG_ALIASES; any other text comes back trimmed but otherwise unchanged.
 * Example: " Jawa Barat " gives "Indonesia", and "Malaysia " gives "Malaysia". Flag content
 * descriptions use it, so a province entry is read out as the country.
 */
fun aliasIndonesianRegionCountryName(country: String): String {
    val trimmed = country.trim()
    return if (trimmed.lowercase(Locale.ROOT) in INDONESIAN_REGION_FLAG_ALIASES) {
        "Indonesia"
    } else {
        trimmed
    }
}

/**
 * An explicit stored mode wins: "mini" is true, while "lebar" and "normal" are false. Any other
 * stored value falls to a heuristic that is true only below Build.VERSION_CODES.N with a density
 * under 100 dpi, for example 80 dpi on such a device. Storage is read on every call, and many
 * helpers here call this repeatedly, so a mode change takes effect on the next view built.
 */
fun isMiniScreenMode(context: Context): Boolean {
    return when (ChannelStorage.loadScreenMode(context)) {
        "mini" -> true
        "lebar", "normal" -> false
        else -> Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
            context.resources.displayMetrics.densityDpi < 100
    }
}

/**
 * Process-wide cache for isTvDevice, where null means not yet computed. Volatile makes a value
 * written by one thread visible to reads on other threads.
 */
@Volatile
private var tvDeviceCached: Boolean? = null

/**
 * Returns the cached answer after the first call, so a later change of UI mode is not picked up. A
 * device counts as TV when UiModeManager reports television mode or the leanback software feature
 * is present. Any exception during the check counts as not TV, and that false is cached as well.
 */
fun isTvDevice(context: Context): Boolean {
    tvDeviceCached?.let { return it }
    val isTv = try {
        val um = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        (um?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) ||
            context.packageManager.hasSystemFeature("android.software.leanback")
    } catch (_: Exception) {
        false
    }
    tvDeviceCached = isTv
    return isTv
}

/**
 * D-pad style focus is on in mini screen mode or on TV devices; applyNavFocusable and the checkbox
 * rows in addMemberPhotoOptions both depend on this single switch.
 */
fun navFocusEnabled(context: Context): Boolean {
    return isMiniScreenMode(context) || isTvDevice(context)
}

/**
 * Explicit "lebar" is true, while "mini" and "normal" are false. Otherwise the auto rules apply in
 * order. The mini heuristic comes first, so a tiny old device is never wide. TV devices are then
 * always wide. Last, the smallest screen width decides with a 600 dp threshold: a 411 dp phone
 * gives false and a 600 dp tablet gives true.
 */
fun isWideScreenMode(context: Context): Boolean {
    return when (ChannelStorage.loadScreenMode(context)) {
        "lebar" -> true
        "mini", "normal" -> false
        else -> {
            if (isMiniScreenMode(context)) false
            else if (isTvDevice(context)) true
            else {
                // smallestScreenWidthDp measures the shorter side, so the result does not flip
                // when the device rotates.
                val rawDp = context.resources.configuration.smallestScreenWidthDp
                rawDp >= 600
            }
        }
    }
}

/**
 * Sets both focus flags from navFocusEnabled, so views become focusable only in mini mode or on
 * TV, and focus highlights never appear on ordinary phones. With focusable-in-touch-mode on, a tap
 * on an unfocused view takes focus instead of clicking it. Any focusability the caller set earlier
 * is overwritten by this call.
 */
fun applyNavFocusable(view: View) {
    val enabled = navFocusEnabled(view.context)
    view.isFocusable = enabled
    view.isFocusableInTouchMode = enabled
}

/**
 * Normalises to trimmed upper case before the lookup, but on a miss returns the caller's original
 * string untouched, whitespace and case included. Example: " id" gives "Indonesia", while " zz"
 * gives " zz".
 */
fun iso2ToCountryName(iso2: String): String {
    val code = iso2.trim().uppercase(Locale.ROOT)
    return ISO2_TO_COUNTRY_NAME[code] ?: iso2
}

/**
 * Uses the same normalisation as iso2ToCountryName and returns null when no drawable exists.
 * Hyphenated subdivision keys such as "GB-SCT" are accepted too, though countryToIso2 only ever
 * yields two-letter codes.
 */
fun flagSetDrawableRes(iso2: String): Int? {
    val code = iso2.trim().uppercase(Locale.ROOT)
    return COUNTRY_ISO2_TO_FLAGSET_RES[code]
}

/**
 * Finds a zone id by falling from the most specific match to the least: country-text override,
 * then city, then state within the resolved country, then the country default. The override runs
 * before ISO2 resolution, so "Reunion" gets "Indian/Reunion" even though countryToIso2 maps it to
 * FR. Returns null when the country text is unknown, or when its code has no ISO2_TO_TIMEZONE
 * entry, as with "Bahrain".
 */
fun countryToTimeZoneId(country: String, state: String = "", city: String = ""): String? {
    val countryLower = country.trim().lowercase(Locale.ROOT)
    COUNTRY_TEXT_TIMEZONE_OVERRIDE[countryLower]?.let { return it }

    val iso2 = countryToIso2(country) ?: return null
    // City names are matched for any country, not per country, but only after the country
    // resolves. ("Russia", "", "Novosibirsk") gives "Asia/Novosibirsk", while an unknown country
    // returns null before the city is read.
    if (city.isNotBlank()) {
        val key = city.trim().lowercase(Locale.ROOT)
        CITY_TIMEZONE_OVERRIDE[key]?.let { return it }
    }
    // Only ID, US, CA and AU have state tables; any other code skips straight to the default.
    // ("United States", "California") gives "America/Los_Angeles". A province passed as the
    // country, such as "Bali" with no state, resolves to ID and then falls back to "Asia/Jakarta",
    // because this step reads only the state argument.
    if (state.isNotBlank()) {
        val stateKey = state.trim().lowercase(Locale.ROOT)
        STATE_TIMEZONE_BY_ISO2[iso2]?.get(stateKey)?.let { return it }
    }
    // Holds one zone per country, so a multi-zone country gets a single zone unless a city or
    // state matched above. "Canada" alone gives "America/Toronto".
    return ISO2_TO_TIMEZONE[iso2]
}

/**
 * Makes the private name-to-code resolution, including the province-to-ID rule, available to other
 * files.
 */
fun countryFlagIso2(country: String): String? = countryToIso2(country)

/**
 * Only entries in COUNTRY_TEXT_ALIAS are rewritten, so "reunion" becomes "Reunion-France". Any
 * other country text is returned trimmed with its original case. Mini rows show this text when no
 * flag drawable exists.
 */
fun countryDisplayText(country: String): String {
    val trimmed = country.trim()
    return COUNTRY_TEXT_ALIAS[trimmed.lowercase(Locale.ROOT)] ?: trimmed
}

/**
 * Maps a two-letter code to a display name. Every name here also appears lowercased as a key of
 * COUNTRY_NAME_TO_ISO2, so a name from this map resolves again through countryToIso2, though
 * "Reunion" resolves to FR rather than RE.
 */
private val ISO2_TO_COUNTRY_NAME = mapOf(
    "ID" to "Indonesia",
    "MY" to "Malaysia",
    "SG" to "Singapore",
    "PH" to "Philippines",
    "TH" to "Thailand",
    "VN" to "Vietnam",
    "BN" to "Brunei Darussalam",
    "PG" to "Papua New Guinea",
    "LA" to "Laos",
    "US" to "United States",
    "GB" to "United Kingdom",
    "DE" to "Germany",
    "CN" to "China",
    "IT" to "Italy",
    "ES" to "Spain",
    "TR" to "Turkiye",
    "BR" to "Brazil",
    "CA" to "Canada",
    "PL" to "Poland",
    "AU" to "Australia",
    "CL" to "Chile",
    "FR" to "France",
    "NL" to "Netherlands",
    "RU" to "Russia",
    "JP" to "Japan",
    "AT" to "Austria",
    "SE" to "Sweden",
    "KR" to "Korea Republic of",
    "GR" to "Greece",
    "AR" to "Argentina Republic",
    "CH" to "Switzerland",
    "BE" to "Belgium",
    "DK" to "Denmark",
    "PT" to "Portugal",
    "FI" to "Finland",
    "NO" to "Norway",
    "NZ" to "New Zealand",
    "IN" to "India",
    "RO" to "Romania",
    "SI" to "Slovenia",
    "CZ" to "Czech Republic",
    "MX" to "Mexico",
    "UA" to "Ukraine",
    "HU" to "Hungary",
    "BG" to "Bulgaria",
    "PR" to "Puerto Rico",
    "RS" to "Serbia",
    "CO" to "Colombia",
    "ZA" to "South Africa",
    "HR" to "Croatia",
    "VE" to "Venezuela",
    "TW" to "Taiwan",
    "BA" to "Bosnia and Hercegovina",
    "UY" to "Uruguay",
    "IL" to "Israel",
    "IE" to "Ireland",
    "PA" to "Panama",
    "HK" to "Hong Kong",
    "DO" to "Dominican Republic",
    "SK" to "Slovakia",
    "EC" to "Ecuador",
    "LU" to "Luxemburg",
    "CR" to "Costa Rica",
    "BY" to "Belarus",
    "KZ" to "Kazakhstan",
    "LT" to "Lithuania",
    "BD" to "Bangladesh",
    "OM" to "Oman",
    "EE" to "Estonia",
    "PE" to "Peru",
    "MK" to "Macedonia",
    "TT" to "Trinidad and Tobago",
    "MA" to "Morocco",
    "LV" to "Latvia",
    "CU" to "Cuba",
    "CY" to "Cyprus",
    "AE" to "United Arab Emirates",
    "MT" to "Malta",
    "RE" to "Reunion",
    "GT" to "Guatemala",
    "VI" to "U.S. Virgin Islands",
    "ME" to "Montenegro",
    "MD" to "Moldova",
    "PY" to "Paraguay",
    "KW" to "Kuwait",
    "LB" to "Lebanon",
    "LK" to "Sri Lanka",
    "PK" to "Pakistan",
    "BH" to "Bahrain",
    "AD" to "Andorra",
    "IS" to "Iceland",
    "SA" to "Saudi Arabia",
    "SV" to "El Salvador",
    "GU" to "Guam",
    "SM" to "San Marino",
    "DM" to "Dominica",
    "HT" to "Haiti",
    "GE" to "Georgia",
    "BB" to "Barbados",
    "HN" to "Honduras",
    "CW" to "Curacao",
    "QA" to "Qatar",
    "NI" to "Nicaragua",
    "AW" to "Aruba",
    "BZ" to "Belize",
    "UZ" to "Uzbekistan",
    "MQ" to "Martinique",
    "JM" to "Jamaica",
    "LC" to "Saint Lucia",
    "LI" to "Liechtenstein",
    "GP" to "Guadeloupe",
    "DZ" to "Algeria",
    "VC" to "Saint Vincent and the Grenadines",
    "NA" to "Namibia",
    "NC" to "New Caledonia",
    "GI" to "Gibraltar",
    "BQ" to "Bonaire",
    "BS" to "Bahamas",
    "KN" to "Saint Kitts and Nevis",
    "MU" to "Mauritius",
    "JO" to "Jordan",
    "MZ" to "Mozambique",
    "CI" to "Ivory Coast",
    "IQ" to "Iraq",
    "GD" to "Grenada",
    "KY" to "Cayman Islands",
    "BM" to "Bermuda",
    "AZ" to "Azerbaijan",
    "AM" to "Armenia",
    "NP" to "Nepal",
    "GY" to "Guyana",
    "GH" to "Ghana",
    "FO" to "Faroe Islands",
    "MC" to "Monaco",
    "MV" to "Maldives",
    "KE" to "Kenya",
    "IR" to "Iran",
    "GL" to "Greenland",
    "CV" to "Cape Verde",
    "FM" to "Micronesia",
    "KG" to "Kyrgyzstan",
    "VG" to "British Virgin Islands",
    "ZW" to "Zimbabwe",
    "ZM" to "Zambia",
    "NG" to "Nigeria",
    "MN" to "Mongolia",
    "MG" to "Madagascar",
    "MO" to "Macao",
    "GF" to "French Guiana",
    "FK" to "Falkland Islands",
    "AI" to "Anguilla",
    "VU" to "Vanuatu",
    "TZ" to "Tanzania",
    "SR" to "Suriname",
    "PW" to "Palau",
    "MS" to "Montserrat",
    "LR" to "Liberia",
    "LS" to "Lesotho",
    "XK" to "Kosovo",
    "EG" to "Egypt",
    "TD" to "Chad",
    "CF" to "Central African Republic",
    "CM" to "Cameroon",
    "BF" to "Burkina Faso",
    "BO" to "Bolivia",
    "AG" to "Antigua and Barbuda",
    "AL" to "Albania",
    "AX" to "Aaland Islands",
    "TO" to "Tonga",
    "TG" to "Togo",
    "SZ" to "Swasiland",
    "SD" to "Sudan",
    "SC" to "Seychelles",
    "SN" to "Senegal",
    "WS" to "Samoa",
    "MR" to "Mauretania",
    "MW" to "Malawi",
    "KI" to "Kiribati",
    "GQ" to "Equatorial Guinea",
    "DJ" to "Djibouti",
    "CK" to "Cook Islands",
    "BW" to "Botswana",
    "SH" to "Ascension Island",
    "AS" to "American Samoa"
)

/**
 * Maps a code to a bundled flag drawable; in this file it is read only for mini-mode rows. Keys
 * are upper case and include codes that COUNTRY_NAME_TO_ISO2 never produces, such as AQ, plus GB
 * subdivision keys. A code missing here makes a mini row show text instead of an icon.
 */
private val COUNTRY_ISO2_TO_FLAGSET_RES = mapOf(
    "AD" to R.drawable.flagset_ad,
    "AE" to R.drawable.flagset_ae,
    "AF" to R.drawable.flagset_af,
    "AG" to R.drawable.flagset_ag,
    "AI" to R.drawable.flagset_ai,
    "AL" to R.drawable.flagset_al,
    "AM" to R.drawable.flagset_am,
    "AO" to R.drawable.flagset_ao,
    "AQ" to R.drawable.flagset_aq,
    "AR" to R.drawable.flagset_ar,
    "AS" to R.drawable.flagset_as,
    "AT" to R.drawable.flagset_at,
    "AU" to R.drawable.flagset_au,
    "AW" to R.drawable.flagset_aw,
    "AX" to R.drawable.flagset_ax,
    "AZ" to R.drawable.flagset_az,
    "BA" to R.drawable.flagset_ba,
    "BB" to R.drawable.flagset_bb,
    "BD" to R.drawable.flagset_bd,
    "BE" to R.drawable.flagset_be,
    "BF" to R.drawable.flagset_bf,
    "BG" to R.drawable.flagset_bg,
    "BH" to R.drawable.flagset_bh,
    "BI" to R.drawable.flagset_bi,
    "BJ" to R.drawable.flagset_bj,
    "BL" to R.drawable.flagset_bl,
    "BM" to R.drawable.flagset_bm,
    "BN" to R.drawable.flagset_bn,
    "BO" to R.drawable.flagset_bo,
    "BQ" to R.drawable.flagset_bq,
    "BR" to R.drawable.flagset_br,
    "BS" to R.drawable.flagset_bs,
    "BT" to R.drawable.flagset_bt,
    "BV" to R.drawable.flagset_bv,
    "BW" to R.drawable.flagset_bw,
    "BY" to R.drawable.flagset_by,
    "BZ" to R.drawable.flagset_bz,
    "CA" to R.drawable.flagset_ca,
    "CC" to R.drawable.flagset_cc,
    "CD" to R.drawable.flagset_cd,
    "CF" to R.drawable.flagset_cf,
    "CG" to R.drawable.flagset_cg,
    "CH" to R.drawable.flagset_ch,
    "CI" to R.drawable.flagset_ci,
    "CK" to R.drawable.flagset_ck,
    "CL" to R.drawable.flagset_cl,
    "CM" to R.drawable.flagset_cm,
    "CN" to R.drawable.flagset_cn,
    "CO" to R.drawable.flagset_co,
    "CR" to R.drawable.flagset_cr,
    "CU" to R.drawable.flagset_cu,
    "CV" to R.drawable.flagset_cv,
    "CW" to R.drawable.flagset_cw,
    "CX" to R.drawable.flagset_cx,
    "CY" to R.drawable.flagset_cy,
    "CZ" to R.drawable.flagset_cz,
    "DE" to R.drawable.flagset_de,
    "DJ" to R.drawable.flagset_dj,
    "DK" to R.drawable.flagset_dk,
    "DM" to R.drawable.flagset_dm,
    "DO" to R.drawable.flagset_do,
    "DZ" to R.drawable.flagset_dz,
    "EC" to R.drawable.flagset_ec,
    "EE" to R.drawable.flagset_ee,
    "EG" to R.drawable.flagset_eg,
    "EH" to R.drawable.flagset_eh,
    "ER" to R.drawable.flagset_er,
    "ES" to R.drawable.flagset_es,
    "ET" to R.drawable.flagset_et,
    "FI" to R.drawable.flagset_fi,
    "FJ" to R.drawable.flagset_fj,
    "FK" to R.drawable.flagset_fk,
    "FM" to R.drawable.flagset_fm,
    "FO" to R.drawable.flagset_fo,
    "FR" to R.drawable.flagset_fr,
    "GA" to R.drawable.flagset_ga,
    "GB-ENG" to R.drawable.flagset_gb_eng,
    "GB-NIR" to R.drawable.flagset_gb_nir,
    "GB-SCT" to R.drawable.flagset_gb_sct,
    "GB-WLS" to R.drawable.flagset_gb_wls,
    "GB" to R.drawable.flagset_gb,
    "GD" to R.drawable.flagset_gd,
    "GE" to R.drawable.flagset_ge,
    "GF" to R.drawable.flagset_gf,
    "GG" to R.drawable.flagset_gg,
    "GH" to R.drawable.flagset_gh,
    "GI" to R.drawable.flagset_gi,
    "GL" to R.drawable.flagset_gl,
    "GM" to R.drawable.flagset_gm,
    "GN" to R.drawable.flagset_gn,
    "GP" to R.drawable.flagset_gp,
    "GQ" to R.drawable.flagset_gq,
    "GR" to R.drawable.flagset_gr,
    "GS" to R.drawable.flagset_gs,
    "GT" to R.drawable.flagset_gt,
    "GU" to R.drawable.flagset_gu,
    "GW" to R.drawable.flagset_gw,
    "GY" to R.drawable.flagset_gy,
    "HK" to R.drawable.flagset_hk,
    "HM" to R.drawable.flagset_hm,
    "HN" to R.drawable.flagset_hn,
    "HR" to R.drawable.flagset_hr,
    "HT" to R.drawable.flagset_ht,
    "HU" to R.drawable.flagset_hu,
    "ID" to R.drawable.flagset_id,
    "IE" to R.drawable.flagset_ie,
    "IL" to R.drawable.flagset_il,
    "IM" to R.drawable.flagset_im,
    "IN" to R.drawable.flagset_in,
    "IO" to R.drawable.flagset_io,
    "IQ" to R.drawable.flagset_iq,
    "IR" to R.drawable.flagset_ir,
    "IS" to R.drawable.flagset_is,
    "IT" to R.drawable.flagset_it,
    "JE" to R.drawable.flagset_je,
    "JM" to R.drawable.flagset_jm,
    "JO" to R.drawable.flagset_jo,
    "JP" to R.drawable.flagset_jp,
    "KE" to R.drawable.flagset_ke,
    "KG" to R.drawable.flagset_kg,
    "KH" to R.drawable.flagset_kh,
    "KI" to R.drawable.flagset_ki,
    "KM" to R.drawable.flagset_km,
    "KN" to R.drawable.flagset_kn,
    "KP" to R.drawable.flagset_kp,
    "KR" to R.drawable.flagset_kr,
    "KW" to R.drawable.flagset_kw,
    "KY" to R.drawable.flagset_ky,
    "KZ" to R.drawable.flagset_kz,
    "LA" to R.drawable.flagset_la,
    "LB" to R.drawable.flagset_lb,
    "LC" to R.drawable.flagset_lc,
    "LI" to R.drawable.flagset_li,
    "LK" to R.drawable.flagset_lk,
    "LR" to R.drawable.flagset_lr,
    "LS" to R.drawable.flagset_ls,
    "LT" to R.drawable.flagset_lt,
    "LU" to R.drawable.flagset_lu,
    "LV" to R.drawable.flagset_lv,
    "LY" to R.drawable.flagset_ly,
    "MA" to R.drawable.flagset_ma,
    "MC" to R.drawable.flagset_mc,
    "MD" to R.drawable.flagset_md,
    "ME" to R.drawable.flagset_me,
    "MF" to R.drawable.flagset_mf,
    "MG" to R.drawable.flagset_mg,
    "MH" to R.drawable.flagset_mh,
    "MK" to R.drawable.flagset_mk,
    "ML" to R.drawable.flagset_ml,
    "MM" to R.drawable.flagset_mm,
    "MN" to R.drawable.flagset_mn,
    "MO" to R.drawable.flagset_mo,
    "MP" to R.drawable.flagset_mp,
    "MQ" to R.drawable.flagset_mq,
    "MR" to R.drawable.flagset_mr,
    "MS" to R.drawable.flagset_ms,
    "MT" to R.drawable.flagset_mt,
    "MU" to R.drawable.flagset_mu,
    "MV" to R.drawable.flagset_mv,
    "MW" to R.drawable.flagset_mw,
    "MX" to R.drawable.flagset_mx,
    "MY" to R.drawable.flagset_my,
    "MZ" to R.drawable.flagset_mz,
    "NA" to R.drawable.flagset_na,
    "NC" to R.drawable.flagset_nc,
    "NE" to R.drawable.flagset_ne,
    "NF" to R.drawable.flagset_nf,
    "NG" to R.drawable.flagset_ng,
    "NI" to R.drawable.flagset_ni,
    "NL" to R.drawable.flagset_nl,
    "NO" to R.drawable.flagset_no,
    "NP" to R.drawable.flagset_np,
    "NR" to R.drawable.flagset_nr,
    "NU" to R.drawable.flagset_nu,
    "NZ" to R.drawable.flagset_nz,
    "OM" to R.drawable.flagset_om,
    "PA" to R.drawable.flagset_pa,
    "PE" to R.drawable.flagset_pe,
    "PF" to R.drawable.flagset_pf,
    "PG" to R.drawable.flagset_pg,
    "PH" to R.drawable.flagset_ph,
    "PK" to R.drawable.flagset_pk,
    "PL" to R.drawable.flagset_pl,
    "PM" to R.drawable.flagset_pm,
    "PN" to R.drawable.flagset_pn,
    "PR" to R.drawable.flagset_pr,
    "PS" to R.drawable.flagset_ps,
    "PT" to R.drawable.flagset_pt,
    "PW" to R.drawable.flagset_pw,
    "PY" to R.drawable.flagset_py,
    "QA" to R.drawable.flagset_qa,
    "RE" to R.drawable.flagset_re,
    "RO" to R.drawable.flagset_ro,
    "RS" to R.drawable.flagset_rs,
    "RU" to R.drawable.flagset_ru,
    "RW" to R.drawable.flagset_rw,
    "SA" to R.drawable.flagset_sa,
    "SB" to R.drawable.flagset_sb,
    "SC" to R.drawable.flagset_sc,
    "SD" to R.drawable.flagset_sd,
    "SE" to R.drawable.flagset_se,
    "SG" to R.drawable.flagset_sg,
    "SH" to R.drawable.flagset_sh,
    "SI" to R.drawable.flagset_si,
    "SJ" to R.drawable.flagset_sj,
    "SK" to R.drawable.flagset_sk,
    "SL" to R.drawable.flagset_sl,
    "SM" to R.drawable.flagset_sm,
    "SN" to R.drawable.flagset_sn,
    "SO" to R.drawable.flagset_so,
    "SR" to R.drawable.flagset_sr,
    "SS" to R.drawable.flagset_ss,
    "ST" to R.drawable.flagset_st,
    "SV" to R.drawable.flagset_sv,
    "SX" to R.drawable.flagset_sx,
    "SY" to R.drawable.flagset_sy,
    "SZ" to R.drawable.flagset_sz,
    "TC" to R.drawable.flagset_tc,
    "TD" to R.drawable.flagset_td,
    "TF" to R.drawable.flagset_tf,
    "TG" to R.drawable.flagset_tg,
    "TH" to R.drawable.flagset_th,
    "TJ" to R.drawable.flagset_tj,
    "TK" to R.drawable.flagset_tk,
    "TL" to R.drawable.flagset_tl,
    "TM" to R.drawable.flagset_tm,
    "TN" to R.drawable.flagset_tn,
    "TO" to R.drawable.flagset_to,
    "TR" to R.drawable.flagset_tr,
    "TT" to R.drawable.flagset_tt,
    "TV" to R.drawable.flagset_tv,
    "TW" to R.drawable.flagset_tw,
    "TZ" to R.drawable.flagset_tz,
    "UA" to R.drawable.flagset_ua,
    "UG" to R.drawable.flagset_ug,
    "UM" to R.drawable.flagset_um,
    "US" to R.drawable.flagset_us,
    "UY" to R.drawable.flagset_uy,
    "UZ" to R.drawable.flagset_uz,
    "VA" to R.drawable.flagset_va,
    "VC" to R.drawable.flagset_vc,
    "VE" to R.drawable.flagset_ve,
    "VG" to R.drawable.flagset_vg,
    "VI" to R.drawable.flagset_vi,
    "VN" to R.drawable.flagset_vn,
    "VU" to R.drawable.flagset_vu,
    "WF" to R.drawable.flagset_wf,
    "WS" to R.drawable.flagset_ws,
    "XK" to R.drawable.flagset_xk,
    "YE" to R.drawable.flagset_ye,
    "YT" to R.drawable.flagset_yt,
    "ZA" to R.drawable.flagset_za,
    "ZM" to R.drawable.flagset_zm,
    "ZW" to R.drawable.flagset_zw
)

/**
 * Maps lowercased country text to ISO2. The lookup trims and lowercases with Locale.ROOT, so
 * spellings must match exactly apart from case and outer spaces. Several spellings share a code:
 * usa and united states, or uk, england and great britain. "reunion" maps to FR. Indonesian
 * provinces are not listed here because countryToIso2 checks them first.
 */
private val COUNTRY_NAME_TO_ISO2 = mapOf(
    "indonesia" to "ID",
    "malaysia" to "MY",
    "singapore" to "SG",
    "philippines" to "PH",
    "thailand" to "TH",
    "vietnam" to "VN",
    "viet nam" to "VN",
    "brunei" to "BN",
    "brunei darussalam" to "BN",
    "cambodia" to "KH",
    "laos" to "LA",
    "lao people's democratic republic" to "LA",
    "myanmar" to "MM",
    "burma" to "MM",
    "timor-leste" to "TL",
    "east timor" to "TL",
    "australia" to "AU",
    "new zealand" to "NZ",
    "united states" to "US",
    "united states of america" to "US",
    "usa" to "US",
    "united kingdom" to "GB",
    "uk" to "GB",
    "great britain" to "GB",
    "england" to "GB",
    "canada" to "CA",
    "germany" to "DE",
    "france" to "FR",
    "reunion" to "FR",
    "italy" to "IT",
    "spain" to "ES",
    "portugal" to "PT",
    "netherlands" to "NL",
    "belgium" to "BE",
    "switzerland" to "CH",
    "austria" to "AT",
    "sweden" to "SE",
    "norway" to "NO",
    "denmark" to "DK",
    "finland" to "FI",
    "poland" to "PL",
    "russia" to "RU",
    "russian federation" to "RU",
    "ukraine" to "UA",
    "japan" to "JP",
    "south korea" to "KR",
    "korea, republic of" to "KR",
    "republic of korea" to "KR",
    "north korea" to "KP",
    "china" to "CN",
    "hong kong" to "HK",
    "taiwan" to "TW",
    "india" to "IN",
    "pakistan" to "PK",
    "bangladesh" to "BD",
    "sri lanka" to "LK",
    "nepal" to "NP",
    "brazil" to "BR",
    "argentina" to "AR",
    "chile" to "CL",
    "mexico" to "MX",
    "colombia" to "CO",
    "peru" to "PE",
    "south africa" to "ZA",
    "egypt" to "EG",
    "nigeria" to "NG",
    "kenya" to "KE",
    "saudi arabia" to "SA",
    "united arab emirates" to "AE",
    "uae" to "AE",
    "israel" to "IL",
    "turkey" to "TR",
    "greece" to "GR",
    "ireland" to "IE",
    "iceland" to "IS",
    "czech republic" to "CZ",
    "czechia" to "CZ",
    "slovakia" to "SK",
    "hungary" to "HU",
    "romania" to "RO",
    "bulgaria" to "BG",
    "croatia" to "HR",
    "serbia" to "RS",
    "slovenia" to "SI",
    "estonia" to "EE",
    "latvia" to "LV",
    "lithuania" to "LT",
    "luxembourg" to "LU",
    "malta" to "MT",
    "cyprus" to "CY",
    "papua new guinea" to "PG",
    "fiji" to "FJ",
    "andorra" to "AD",
    "antigua and barbuda" to "AG",
    "anguilla" to "AI",
    "albania" to "AL",
    "armenia" to "AM",
    "argentina republic" to "AR",
    "american samoa" to "AS",
    "aruba" to "AW",
    "aaland islands" to "AX",
    "azerbaijan" to "AZ",
    "bosnia and hercegovina" to "BA",
    "barbados" to "BB",
    "burkina faso" to "BF",
    "bahrain" to "BH",
    "bermuda" to "BM",
    "bolivia" to "BO",
    "bonaire" to "BQ",
    "bahamas" to "BS",
    "botswana" to "BW",
    "belarus" to "BY",
    "belize" to "BZ",
    "central african republic" to "CF",
    "ivory coast" to "CI",
    "cook islands" to "CK",
    "cameroon" to "CM",
    "costa rica" to "CR",
    "cuba" to "CU",
    "cape verde" to "CV",
    "curacao" to "CW",
    "djibouti" to "DJ",
    "dominica" to "DM",
    "dominican republic" to "DO",
    "algeria" to "DZ",
    "ecuador" to "EC",
    "falkland islands" to "FK",
    "micronesia" to "FM",
    "faroe islands" to "FO",
    "grenada" to "GD",
    "georgia" to "GE",
    "french guiana" to "GF",
    "ghana" to "GH",
    "gibraltar" to "GI",
    "greenland" to "GL",
    "guadeloupe" to "GP",
    "equatorial guinea" to "GQ",
    "guatemala" to "GT",
    "guam" to "GU",
    "guyana" to "GY",
    "honduras" to "HN",
    "haiti" to "HT",
    "iraq" to "IQ",
    "iran" to "IR",
    "jamaica" to "JM",
    "jordan" to "JO",
    "kyrgyzstan" to "KG",
    "kiribati" to "KI",
    "saint kitts and nevis" to "KN",
    "korea republic of" to "KR",
    "kuwait" to "KW",
    "cayman islands" to "KY",
    "kazakhstan" to "KZ",
    "lebanon" to "LB",
    "saint lucia" to "LC",
    "liechtenstein" to "LI",
    "liberia" to "LR",
    "lesotho" to "LS",
    "luxemburg" to "LU",
    "morocco" to "MA",
    "monaco" to "MC",
    "moldova" to "MD",
    "montenegro" to "ME",
    "madagascar" to "MG",
    "macedonia" to "MK",
    "mongolia" to "MN",
    "macao" to "MO",
    "martinique" to "MQ",
    "mauretania" to "MR",
    "montserrat" to "MS",
    "mauritius" to "MU",
    "maldives" to "MV",
    "malawi" to "MW",
    "mozambique" to "MZ",
    "namibia" to "NA",
    "new caledonia" to "NC",
    "nicaragua" to "NI",
    "oman" to "OM",
    "panama" to "PA",
    "puerto rico" to "PR",
    "palau" to "PW",
    "paraguay" to "PY",
    "qatar" to "QA",
    "seychelles" to "SC",
    "sudan" to "SD",
    "ascension island" to "SH",
    "san marino" to "SM",
    "senegal" to "SN",
    "suriname" to "SR",
    "el salvador" to "SV",
    "swasiland" to "SZ",
    "chad" to "TD",
    "togo" to "TG",
    "tonga" to "TO",
    "turkiye" to "TR",
    "trinidad and tobago" to "TT",
    "tanzania" to "TZ",
    "uruguay" to "UY",
    "uzbekistan" to "UZ",
    "saint vincent and the grenadines" to "VC",
    "venezuela" to "VE",
    "british virgin islands" to "VG",
    "u.s. virgin islands" to "VI",
    "vanuatu" to "VU",
    "samoa" to "WS",
    "kosovo" to "XK",
    "zambia" to "ZM",
    "zimbabwe" to "ZW"
)

/**
 * Gives the fallback zone per ISO2 code, read last by countryToTimeZoneId. Many codes that
 * COUNTRY_NAME_TO_ISO2 can return, such as BH or MA, have no entry here. Those countries get a
 * null zone unless a city override matched.
 */
private val ISO2_TO_TIMEZONE = mapOf(
    "ID" to "Asia/Jakarta",
    "MY" to "Asia/Kuala_Lumpur",
    "SG" to "Asia/Singapore",
    "PH" to "Asia/Manila",
    "TH" to "Asia/Bangkok",
    "VN" to "Asia/Ho_Chi_Minh",
    "BN" to "Asia/Brunei",
    "KH" to "Asia/Phnom_Penh",
    "LA" to "Asia/Vientiane",
    "MM" to "Asia/Yangon",
    "TL" to "Asia/Dili",
    "AU" to "Australia/Sydney",
    "NZ" to "Pacific/Auckland",
    "US" to "America/New_York",
    "GB" to "Europe/London",
    "CA" to "America/Toronto",
    "DE" to "Europe/Berlin",
    "FR" to "Europe/Paris",
    "IT" to "Europe/Rome",
    "ES" to "Europe/Madrid",
    "PT" to "Europe/Lisbon",
    "NL" to "Europe/Amsterdam",
    "BE" to "Europe/Brussels",
    "CH" to "Europe/Zurich",
    "AT" to "Europe/Vienna",
    "SE" to "Europe/Stockholm",
    "NO" to "Europe/Oslo",
    "DK" to "Europe/Copenhagen",
    "FI" to "Europe/Helsinki",
    "PL" to "Europe/Warsaw",
    "RU" to "Europe/Moscow",
    "UA" to "Europe/Kyiv",
    "JP" to "Asia/Tokyo",
    "KR" to "Asia/Seoul",
    "KP" to "Asia/Pyongyang",
    "CN" to "Asia/Shanghai",
    "HK" to "Asia/Hong_Kong",
    "TW" to "Asia/Taipei",
    "IN" to "Asia/Kolkata",
    "PK" to "Asia/Karachi",
    "BD" to "Asia/Dhaka",
    "LK" to "Asia/Colombo",
    "NP" to "Asia/Kathmandu",
    "BR" to "America/Sao_Paulo",
    "AR" to "America/Argentina/Buenos_Aires",
    "CL" to "America/Santiago",
    "MX" to "America/Mexico_City",
    "CO" to "America/Bogota",
    "PE" to "America/Lima",
    "ZA" to "Africa/Johannesburg",
    "EG" to "Africa/Cairo",
    "NG" to "Africa/Lagos",
    "KE" to "Africa/Nairobi",
    "SA" to "Asia/Riyadh",
    "AE" to "Asia/Dubai",
    "IL" to "Asia/Jerusalem",
    "TR" to "Europe/Istanbul",
    "GR" to "Europe/Athens",
    "IE" to "Europe/Dublin",
    "IS" to "Atlantic/Reykjavik",
    "CZ" to "Europe/Prague",
    "SK" to "Europe/Bratislava",
    "HU" to "Europe/Budapest",
    "RO" to "Europe/Bucharest",
    "BG" to "Europe/Sofia",
    "HR" to "Europe/Zagreb",
    "RS" to "Europe/Belgrade",
    "SI" to "Europe/Ljubljana",
    "EE" to "Europe/Tallinn",
    "LV" to "Europe/Riga",
    "LT" to "Europe/Vilnius",
    "LU" to "Europe/Luxembourg",
    "MT" to "Europe/Malta",
    "CY" to "Asia/Nicosia",
    "PG" to "Pacific/Port_Moresby",
    "FJ" to "Pacific/Fiji"
)

/**
 * Maps each province to one of three Indonesian zones. The same map is the ID entry of
 * STATE_TIMEZONE_BY_ISO2, and it lists the same province keys as INDONESIAN_REGION_FLAG_ALIASES. A
 * province passed as the state therefore resolves: ("Indonesia", "Bali") gives "Asia/Makassar".
 */
private val INDONESIAN_PROVINCE_TIMEZONE = mapOf(
    "aceh" to "Asia/Jakarta",
    "bali" to "Asia/Makassar",
    "banten" to "Asia/Jakarta",
    "bengkulu" to "Asia/Jakarta",
    "di yogyakarta" to "Asia/Jakarta",
    "daerah istimewa yogyakarta" to "Asia/Jakarta",
    "dki jakarta" to "Asia/Jakarta",
    "gorontalo" to "Asia/Makassar",
    "jambi" to "Asia/Jakarta",
    "jawa barat" to "Asia/Jakarta",
    "jawa tengah" to "Asia/Jakarta",
    "jawa timur" to "Asia/Jakarta",
    "kalimantan barat" to "Asia/Jakarta",
    "kalimantan selatan" to "Asia/Makassar",
    "kalimantan tengah" to "Asia/Jakarta",
    "kalimantan timur" to "Asia/Makassar",
    "kalimantan utara" to "Asia/Makassar",
    "kepulauan bangka belitung" to "Asia/Jakarta",
    "kepulauan riau" to "Asia/Jakarta",
    "lampung" to "Asia/Jakarta",
    "maluku" to "Asia/Jayapura",
    "maluku utara" to "Asia/Jayapura",
    "nusa tenggara barat" to "Asia/Makassar",
    "nusa tenggara timur" to "Asia/Makassar",
    "papua" to "Asia/Jayapura",
    "papua barat" to "Asia/Jayapura",
    "papua barat daya" to "Asia/Jayapura",
    "papua pegunungan" to "Asia/Jayapura",
    "papua selatan" to "Asia/Jayapura",
    "papua tengah" to "Asia/Jayapura",
    "riau" to "Asia/Jakarta",
    "sulawesi barat" to "Asia/Makassar",
    "sulawesi selatan" to "Asia/Makassar",
    "sulawesi tengah" to "Asia/Makassar",
    "sulawesi tenggara" to "Asia/Makassar",
    "sulawesi utara" to "Asia/Makassar",
    "sumatera barat" to "Asia/Jakarta",
    "sumatera selatan" to "Asia/Jakarta",
    "sumatera utara" to "Asia/Jakarta"
)

/**
 * State tables keyed first by ISO2, then by lowercased state name. They are separate from the
 * country map, so "georgia" here is the US state and never clashes with the country GE.
 */
private val STATE_TIMEZONE_BY_ISO2 = mapOf(
    "ID" to INDONESIAN_PROVINCE_TIMEZONE,
    "US" to mapOf(
        "alabama" to "America/Chicago",
        "alaska" to "America/Anchorage",
        "arizona" to "America/Phoenix",
        "arkansas" to "America/Chicago",
        "california" to "America/Los_Angeles",
        "colorado" to "America/Denver",
        "connecticut" to "America/New_York",
        "delaware" to "America/New_York",
        "florida" to "America/New_York",
        "georgia" to "America/New_York",
        "hawaii" to "Pacific/Honolulu",
        "idaho" to "America/Boise",
        "illinois" to "America/Chicago",
        "indiana" to "America/Indiana/Indianapolis",
        "iowa" to "America/Chicago",
        "kansas" to "America/Chicago",
        "kentucky" to "America/New_York",
        "louisiana" to "America/Chicago",
        "maine" to "America/New_York",
        "maryland" to "America/New_York",
        "massachusetts" to "America/New_York",
        "michigan" to "America/Detroit",
        "minnesota" to "America/Chicago",
        "mississippi" to "America/Chicago",
        "missouri" to "America/Chicago",
        "montana" to "America/Denver",
        "nebraska" to "America/Chicago",
        "nevada" to "America/Los_Angeles",
        "new hampshire" to "America/New_York",
        "new jersey" to "America/New_York",
        "new mexico" to "America/Denver",
        "new york" to "America/New_York",
        "north carolina" to "America/New_York",
        "north dakota" to "America/Chicago",
        "ohio" to "America/New_York",
        "oklahoma" to "America/Chicago",
        "oregon" to "America/Los_Angeles",
        "pennsylvania" to "America/New_York",
        "rhode island" to "America/New_York",
        "south carolina" to "America/New_York",
        "south dakota" to "America/Chicago",
        "tennessee" to "America/Chicago",
        "texas" to "America/Chicago",
        "utah" to "America/Denver",
        "vermont" to "America/New_York",
        "virginia" to "America/New_York",
        "washington" to "America/Los_Angeles",
        "west virginia" to "America/New_York",
        "wisconsin" to "America/Chicago",
        "wyoming" to "America/Denver",
        "district of columbia" to "America/New_York"
    ),
    "CA" to mapOf(
        "alberta" to "America/Edmonton",
        "british columbia" to "America/Vancouver",
        "manitoba" to "America/Winnipeg",
        "new brunswick" to "America/Moncton",
        "newfoundland and labrador" to "America/St_Johns",
        "nova scotia" to "America/Halifax",
        "ontario" to "America/Toronto",
        "prince edward island" to "America/Halifax",
        "quebec" to "America/Toronto",
        "saskatchewan" to "America/Regina",
        "northwest territories" to "America/Yellowknife",
        "nunavut" to "America/Iqaluit",
        "yukon" to "America/Whitehorse"
    ),
    "AU" to mapOf(
        "new south wales" to "Australia/Sydney",
        "victoria" to "Australia/Melbourne",
        "queensland" to "Australia/Brisbane",
        "south australia" to "Australia/Adelaide",
        "western australia" to "Australia/Perth",
        "tasmania" to "Australia/Hobart",
        "northern territory" to "Australia/Darwin",
        "australian capital territory" to "Australia/Sydney"
    )
)

/**
 * City names, lowercased, are checked before any state table for every country. A city gives a
 * finer zone than its country default: "Jayapura" gives "Asia/Jayapura" rather than
 * "Asia/Jakarta".
 */
private val CITY_TIMEZONE_OVERRIDE = mapOf(
    "jakarta" to "Asia/Jakarta",
    "bandung" to "Asia/Jakarta",
    "surabaya" to "Asia/Jakarta",
    "medan" to "Asia/Jakarta",
    "semarang" to "Asia/Jakarta",
    "palembang" to "Asia/Jakarta",
    "pekanbaru" to "Asia/Jakarta",
    "bandar lampung" to "Asia/Jakarta",
    "denpasar" to "Asia/Makassar",
    "makassar" to "Asia/Makassar",
    "balikpapan" to "Asia/Makassar",
    "samarinda" to "Asia/Makassar",
    "manado" to "Asia/Makassar",
    "mataram" to "Asia/Makassar",
    "kupang" to "Asia/Makassar",
    "jayapura" to "Asia/Jayapura",
    "ambon" to "Asia/Jayapura",
    "sorong" to "Asia/Jayapura",
    "moscow" to "Europe/Moscow",
    "saint petersburg" to "Europe/Moscow",
    "yekaterinburg" to "Asia/Yekaterinburg",
    "novosibirsk" to "Asia/Novosibirsk",
    "krasnoyarsk" to "Asia/Krasnoyarsk",
    "irkutsk" to "Asia/Irkutsk",
    "vladivostok" to "Asia/Vladivostok",
    "sao paulo" to "America/Sao_Paulo",
    "rio de janeiro" to "America/Sao_Paulo",
    "manaus" to "America/Manaus",
    "rio branco" to "America/Rio_Branco"
)

/**
 * Country-text exceptions that countryToTimeZoneId checks before the ISO2 lookup, so a territory
 * that shares a flag code with another country keeps its own zone.
 */
private val COUNTRY_TEXT_TIMEZONE_OVERRIDE = mapOf(
    "reunion" to "Indian/Reunion"
)

/**
 * Display-text rewrites applied by countryDisplayText, keyed by lowercased, trimmed input.
 */
private val COUNTRY_TEXT_ALIAS = mapOf(
    "reunion" to "Reunion-France"
)

/**
 * Lowercased province names that countryToIso2 and aliasIndonesianRegionCountryName both treat as
 * Indonesia. Entries carrying a province in the country field therefore still get the ID flag.
 */
private val INDONESIAN_REGION_FLAG_ALIASES = setOf(
    "aceh",
    "bali",
    "banten",
    "bengkulu",
    "di yogyakarta",
    "daerah istimewa yogyakarta",
    "dki jakarta",
    "gorontalo",
    "jambi",
    "jawa barat",
    "jawa tengah",
    "jawa timur",
    "kalimantan barat",
    "kalimantan selatan",
    "kalimantan tengah",
    "kalimantan timur",
    "kalimantan utara",
    "kepulauan bangka belitung",
    "kepulauan riau",
    "lampung",
    "maluku",
    "maluku utara",
    "nusa tenggara barat",
    "nusa tenggara timur",
    "papua",
    "papua barat",
    "papua barat daya",
    "papua pegunungan",
    "papua selatan",
    "papua tengah",
    "riau",
    "sulawesi barat",
    "sulawesi selatan",
    "sulawesi tengah",
    "sulawesi tenggara",
    "sulawesi utara",
    "sumatera barat",
    "sumatera selatan",
    "sumatera utara"
)

/**
 * Builds a flag emoji from two Unicode regional indicator symbols, one per letter. Anything that
 * is not exactly two ASCII letters after upper-casing yields an empty string. For "ID", 'I' is 8
 * past 'A', giving 0x1F1EE, and 'D' gives 0x1F1E9. Each code point lies above the 16-bit range, so
 * Character.toChars returns a surrogate pair and the result is four chars long.
 */
private fun iso2ToFlagEmoji(iso2: String): String {
    if (iso2.length != 2) return ""
    val firstChar = iso2[0].uppercaseChar()
    val secondChar = iso2[1].uppercaseChar()
    if (firstChar !in 'A'..'Z' || secondChar !in 'A'..'Z') return ""
    val first = 0x1F1E6 + (firstChar - 'A')
    val second = 0x1F1E6 + (secondChar - 'A')
    return String(Character.toChars(first)) + String(Character.toChars(second))
}

/**
 * Blank text returns null before any lookup. Provinces are tested before the country map, so
 * "Papua" gives ID. Only exact keys match, so "Papua New Guinea" still gives PG.
 */
private fun countryToIso2(country: String): String? {
    if (country.isBlank()) return null
    val key = country.trim().lowercase(Locale.ROOT)
    if (key in INDONESIAN_REGION_FLAG_ALIASES) return "ID"
    return COUNTRY_NAME_TO_ISO2[key]
}

/**
 * Returns an empty string when the country is unknown, so the NEG cell of a non-mini row is blank
 * instead of showing raw text.
 */
fun countryToFlagEmoji(country: String): String {
    val iso2 = countryToIso2(country) ?: return ""
    return iso2ToFlagEmoji(iso2)
}

/**
 * Joins four fields with '|' into an identity key for a Last Heard entry; entries that differ only
 * in other fields produce the same key.
 */
fun lastHeardCompareKey(entry: LastHeardEntry): String =
    "${entry.callsign}|${entry.firstName}|${entry.talkgroup}|${entry.country}"

/**
 * Header labels use the same column weights as the data rows. Each cell has width 0, so space is
 * split by weight alone, not by label length. The typeface is applied in bold, and a null typeface
 * gives the default family in bold.
 */
fun buildLastHeardHeaderRow(ctx: Context, density: Float, typeface: Typeface?, textSizeSp: Float = 15f): LinearLayout {
    val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    fun cell(label: String, weight: Float): TextView = TextView(ctx).apply {
        text = label
        setTextColor(Tema.muted())
        textSize = textSizeSp
        setTypeface(typeface, Typeface.BOLD)
        layoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, weight
        )
    }
    row.addView(cell("CALLSIGN", LAST_HEARD_COL_CALLSIGN_WEIGHT))
    row.addView(cell("NAMA", LAST_HEARD_COL_NAMA_WEIGHT))
    row.addView(cell("TARGET", LAST_HEARD_COL_TARGET_WEIGHT))
    row.addView(cell("NEG", LAST_HEARD_COL_NEG_WEIGHT))
    return row
}

// Buang baris terakhir selama tinggi kolom melebihi ruang di dalam kotak.
fun trimLastHeardOverflow(box: View, container: LinearLayout, boxVerticalPaddingPx: Int) {
    // Converts the dp margin to px, so 4 dp at density 2.0 gives 8 px.
    val safetyMarginPx = (SAFETY_MARGIN_DP * box.resources.displayMetrics.density).toInt()
    // The overflow is measured on the container's parent column, not on the container itself;
    // without a View parent nothing is trimmed.
    val column = container.parent as? View ?: return
    // Gives the usable height inside the box. A box not yet laid out has height 0, which makes
    // this non-positive and returns without removing anything, so the call only has an effect
    // after layout.
    val viewportPx = box.height - boxVerticalPaddingPx - safetyMarginPx
    if (viewportPx <= 0) return
    // Worked example: a 500 px box with 40 px padding and an 8 px margin gives a viewport of 452.
    // A 520 px column is then 68 px over, and with 40 px rows two rows go (68, then 28, then -12).
    var overflowPx = column.height - viewportPx
    // The column's measured height does not change until the next layout, so the loop subtracts
    // each removed row's height from overflowPx instead of rereading it.
    while (overflowPx > 0 && container.childCount > 0) {
        val lastIdx = container.childCount - 1
        val lastChild = container.getChildAt(lastIdx)
        val childH = lastChild.height
        // A row with no measured height cannot reduce the overflow. Stopping here keeps the loop
        // from deleting every unmeasured row.
        if (childH <= 0) break
        // Rows are removed from the end, so the rows added to the container first are the ones
        // kept.
        container.removeViewAt(lastIdx)
        overflowPx -= childH
    }
}

/**
 * Builds one table row: an optional photo, then callsign, first name, talkgroup and a country cell
 * whose form depends on the screen mode. Text cells use the header weights, so header and rows
 * line up only when their parents have the same width.
 */
fun buildLastHeardDataRow(
    ctx: Context, density: Float, entry: LastHeardEntry, typeface: Typeface?, textColor: Int, textSizeSp: Float, flagScale: Float = 1f, photo: Bitmap? = null, photoSlot: Boolean = false
): LinearLayout {
    // Minimum row height in px scales with text size and flag scale. 15 sp, scale 1 and density 2
    // give 2.2 × 15 × 1 × 2 = 66 px, so rows stay the same height when a flag image is taller than
    // the text.
    val rowHeightPx = (2.2f * textSizeSp * flagScale * density).toInt()
    val row = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 3 dp of vertical padding on each side; horizontal padding stays 0 so cells start flush
        // with the header labels.
        setPadding(0, (3f * density).toInt(), 0, (3f * density).toInt())
        minimumHeight = rowHeightPx
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
    // The reserved square keeps text columns aligned across rows with and without photos. Its side
    // is 1.5 × text size × density px, so 15 sp at density 2 gives 45 px.
    if (photoSlot) {
        // Foto kontak di kolom paling kiri baris; photo null = slot kosong.
        val photoPx = (1.5f * textSizeSp * density).toInt()
        row.addView(ImageView(ctx).apply {
            if (photo != null) setImageBitmap(photo)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }, LinearLayout.LayoutParams(photoPx, photoPx).apply { marginEnd = (4 * density).toInt() })
    }
    row.addView(buildLastHeardDataRowCell(ctx, textColor, textSizeSp, typeface, entry.callsign, LAST_HEARD_COL_CALLSIGN_WEIGHT))
    row.addView(buildLastHeardDataRowCell(ctx, textColor, textSizeSp, typeface, entry.firstName, LAST_HEARD_COL_NAMA_WEIGHT))
    // A talkgroup of 0 or below is shown as "-".
    row.addView(buildLastHeardDataRowCell(ctx, textColor, textSizeSp, typeface, if (entry.talkgroup > 0) entry.talkgroup.toString() else "-", LAST_HEARD_COL_TARGET_WEIGHT))
    // Text size times density in px, ignoring the user's font scale; it sets the flag image
    // height, so 15 at density 2 gives 30 px.
    val flagTextSize = (textSizeSp * density).toInt()
    // The screen mode is reread for each row, so rebuilding the list after a mode change switches
    // every flag cell.
    val mini = isMiniScreenMode(ctx)
    val iso2 = countryToIso2(entry.country)
    if (mini) {
        // Mini-mode icons are 1.6 times the text height, so 30 px gives 48 px.
        val flagMiniIconHeightPx = (flagTextSize * 1.6f).toInt()
        val flagRes: Int? = if (iso2 != null) flagSetDrawableRes(iso2) else null
        // With no drawable for the code, or no code at all, the cell falls back to the country
        // display text.
        if (flagRes != null) {
            row.addView(ImageView(ctx).apply {
                setImageResource(flagRes)
                // FIT_START pins the flag to the start of its weighted cell so it lines up under
                // the NEG label instead of centring.
                scaleType = ImageView.ScaleType.FIT_START
                contentDescription = aliasIndonesianRegionCountryName(entry.country)
            }, LinearLayout.LayoutParams(0, flagMiniIconHeightPx, LAST_HEARD_COL_NEG_WEIGHT).apply {
                gravity = Gravity.CENTER_VERTICAL
            })
        } else {
            row.addView(buildLastHeardDataRowCell(ctx, textColor, textSizeSp, typeface, countryDisplayText(entry.country), LAST_HEARD_COL_NEG_WEIGHT))
        }
    } else {
        // Outside mini mode only Indonesia, including province names resolved to ID, gets the
        // bundled image. Every other country uses emoji text, which is empty for unknown
        // countries.
        if (iso2 == "ID") {
            row.addView(ImageView(ctx).apply {
                setImageResource(R.drawable.flag_id)
                scaleType = ImageView.ScaleType.FIT_START
                contentDescription = aliasIndonesianRegionCountryName(entry.country)
            }, LinearLayout.LayoutParams(0, flagTextSize, LAST_HEARD_COL_NEG_WEIGHT).apply {
                gravity = Gravity.CENTER_VERTICAL
            })
        } else {
            row.addView(buildLastHeardDataRowCell(ctx, textColor, textSizeSp, typeface, countryToFlagEmoji(entry.country), LAST_HEARD_COL_NEG_WEIGHT))
        }
    }
    return row
}

/**
 * Shared text cell for data rows: width 0 with a weight, one line, and an ellipsis at the end when
 * the text does not fit. textSize is in sp. A null typeface leaves the TextView's default in place
 * instead of resetting it.
 */
private fun buildLastHeardDataRowCell(ctx: Context, textColor: Int, textSize: Float, typeface: Typeface?, text: String, weight: Float): TextView = TextView(ctx).apply {
    this.text = text
    this.setTextColor(textColor)
    this.textSize = textSize
    typeface?.let { this.typeface = it }
    this.layoutParams = LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, weight
    )
    ellipsize = TextUtils.TruncateAt.END
    maxLines = 1
}

/**
 * Background factory used by the focus helpers. The stroke is added only for a positive width, so
 * strokeColor is ignored at width 0. addFocusHighlight, addStrongFocusHighlight and
 * makeParrotButton draw their unfocused state this way.
 */
fun roundedRect(fillColor: Int, radiusPx: Float, strokeWidthPx: Int = 0, strokeColor: Int = 0): GradientDrawable =
    GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radiusPx
        setColor(fillColor)
        if (strokeWidthPx > 0) setStroke(strokeWidthPx, strokeColor)
    }

/**
 * Colour ints parsed once when the file's class loads; FOCUS_BORDER_COLOR is the ring or fill
 * colour of every focused state in this file.
 */
val BUTTON_GREEN_DARK = Color.parseColor("#14532D")
val BUTTON_RED_DARK = Color.parseColor("#7F1D1D")
val BUTTON_NEUTRAL_DARK = Color.parseColor("#374151")
val FOCUS_BORDER_COLOR = Color.parseColor("#FFD600")

/**
 * Square icon button with sizeDp on each side. Default fill and border are recomputed from the
 * screen mode on each call: mini mode uses fill 0, a fully transparent colour int, and a 6 dp ring
 * instead of 3 dp.
 */
fun headerNavButton(context: Context, iconRes: Int, density: Float, sizeDp: Float = HEADER_NAV_BTN_HEIGHT_DP, fillColor: Int = if (isMiniScreenMode(context)) Color.TRANSPARENT else BUTTON_GREEN_DARK, borderWidthDp: Float = if (isMiniScreenMode(context)) 6f else 3f, onClick: () -> Unit): LinearLayout {
    val sizePx = (sizeDp * density).toInt()

    val iconView = ImageView(context).apply {
        setImageResource(iconRes)
        scaleType = ImageView.ScaleType.FIT_CENTER
        // 8 dp padding on every side leaves a 28 dp icon area in the default 44 dp button, and
        // FIT_CENTER keeps the icon's aspect ratio inside it.
        setPadding((8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt())
    }

    return LinearLayout(context).apply {
        gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(sizePx, sizePx)
        // applyNavFocusable inside addFocusHighlight overwrites these flags, so the final
        // focusability follows navFocusEnabled.
        isFocusable = true
        isFocusableInTouchMode = true
        addView(iconView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        addFocusHighlight(this, fillColor, density, radiusDp = 4f, borderWidthDp = borderWidthDp)
        setOnClickListener { onClick() }
    }
}

/**
 * Gives a view a fixed rounded fill with a FOCUS_BORDER_COLOR ring drawn only while it has focus.
 * Any existing background is replaced. A view keeps only one focus listener, so this replaces an
 * earlier listener, and a later one removes the ring.
 */
fun addFocusHighlight(
    view: View,
    fillColor: Int,
    density: Float,
    radiusDp: Float = 8f,
    borderWidthDp: Float = FOCUS_BORDER_WIDTH_DP
) {
    // Focusability follows navFocusEnabled, so on an ordinary phone outside mini mode the ring
    // normally never shows.
    applyNavFocusable(view)
    // Builds a new drawable on every focus change instead of mutating one, so no two views share
    // drawable state.
    fun redraw(focused: Boolean) {
        view.background = roundedRect(
            fillColor = fillColor,
            radiusPx = radiusDp * density,
            strokeWidthPx = if (focused) (borderWidthDp * density).toInt() else 0,
            strokeColor = FOCUS_BORDER_COLOR
        )
    }
    // Draws the unfocused state at once so the fill appears before any focus event.
    redraw(false)
    view.setOnFocusChangeListener { _, hasFocus -> redraw(hasFocus) }
}

/**
 * Unlike addFocusHighlight, this makes the view focusable in every mode and keeps its existing
 * background. While focused, that background is swapped for a transparent ring, and it is restored
 * on blur.
 */
fun addTextFocusHighlight(
    view: View,
    density: Float,
    radiusDp: Float = 6f,
    borderWidthDp: Float = FOCUS_BORDER_WIDTH_DP
) {
    view.isFocusable = true
    view.isFocusableInTouchMode = true
    // Captured once here, so a background assigned after this call is lost the first time the view
    // loses focus.
    val originalBg = view.background
    fun redraw(focused: Boolean) {
        view.background = if (focused) roundedRect(
            fillColor = Color.TRANSPARENT,
            radiusPx = radiusDp * density,
            strokeWidthPx = (borderWidthDp * density).toInt(),
            strokeColor = FOCUS_BORDER_COLOR
        ) else originalBg
    }
    redraw(false)
    // Assigning the property replaces any listener already on the view, the same as the setter
    // form used elsewhere.
    view.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> redraw(hasFocus) }
}

/**
 * Warna indikator level: gradasi linear dari hijau (0%) ke merah (100%).
 */
fun levelGradientColor(percent: Int): Int {
    // Out-of-range input is clamped first, so -5 behaves as 0 and 150 as 100.
    val p = percent.coerceIn(0, 100) / 100f

    val brightGreen = Triple(0, 230, 118)
    val brightRed = Triple(255, 23, 68)

    // Each channel is interpolated separately and truncated toward zero. At 50%, r = 127.5 → 127,
    // g = 230 − 103.5 = 126.5 → 126 and b = 118 − 25 = 93.
    val r = (brightGreen.first + (brightRed.first - brightGreen.first) * p).toInt()
    val g = (brightGreen.second + (brightRed.second - brightGreen.second) * p).toInt()
    val b = (brightGreen.third + (brightRed.third - brightGreen.third) * p).toInt()

    return Color.rgb(
        r.coerceIn(0, 255),
        g.coerceIn(0, 255),
        b.coerceIn(0, 255)
    )
}

/**
 * Outside mini mode this returns the real display density; in mini mode the density is scaled down
 * by the smallest screen width.
 */
fun effectiveDensity(context: Context): Float {
    val baseDensity = context.resources.displayMetrics.density
    if (!isMiniScreenMode(context)) return baseDensity
    val swdp = context.resources.configuration.smallestScreenWidthDp
    // Widths from 1 to 199 dp scale linearly against 200 dp with a floor of 0.35, so 120 dp gives
    // 0.6 and 50 dp gives 0.25, raised to 0.35. A width of 0, meaning undefined, or of 200 dp and
    // above uses a fixed 0.5.
    val ratio = if (swdp in 1..199) {
        (swdp / 200f).coerceIn(0.35f, 1f)
    } else {
        0.5f
    }
    // Example: density 1.5 at 120 dp gives 1.5 × 0.6 = 0.9.
    return baseDensity * ratio
}

/**
 * Icon-only button whose icon is layered into its background, so the text stays empty.
 */
fun makeParrotButton(ctx: Context, density: Float, withFocus: Boolean, onClick: () -> Unit): Button =
    Button(ctx).apply {
        text = ""
        setPadding(0, 0, 0, 0)
        // minWidth is the TextView limit and minimumWidth the View limit; both are zeroed so the
        // button can shrink below the theme's default minimum width.
        minWidth = 0
        minimumWidth = 0
        // Each call gets a fresh id, so several of these buttons in one layout never share an id.
        id = View.generateViewId()
        contentDescription = "Parrot"
        // The inset is at least 1 px, because 1 × density truncates to 0 at densities below 1.
        val inset = (1 * density).toInt().coerceAtLeast(1)
        // Returns a new mutated drawable each time, so changing one layer never alters the shared
        // resource state; the !! throws if the resource cannot be loaded.
        fun makeIcon(): Drawable =
            InsetDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_parrot)!!.mutate(), inset)
        // With focus support the button gets a white rounded background that becomes
        // FOCUS_BORDER_COLOR with a black ring of at least 2 px when focused. The icon is layered
        // on top in both states.
        if (withFocus) {
            applyNavFocusable(this)
            fun redraw(focused: Boolean) {
                val bg = roundedRect(
                    fillColor = if (focused) FOCUS_BORDER_COLOR else Color.WHITE,
                    radiusPx = 6f * density,
                    strokeWidthPx = if (focused) (3f * density).toInt().coerceAtLeast(2) else 0,
                    strokeColor = Color.BLACK
                )
                background = LayerDrawable(arrayOf(bg, makeIcon()))
            }
            redraw(false)
            setOnFocusChangeListener { _, hasFocus -> redraw(hasFocus) }
        } else {
            // Without focus support the button's existing background stays as the bottom layer and
            // the icon is drawn over it.
            background = LayerDrawable(arrayOf(background, makeIcon()))
        }
        setOnClickListener { onClick() }
    }

/**
 * Gives the same look as the focusable parrot button without the icon: white when idle, and a
 * FOCUS_BORDER_COLOR fill with a black ring when focused. It replaces the view's background and
 * focus listener.
 */
fun addStrongFocusHighlight(view: View, density: Float) {
    applyNavFocusable(view)
    fun redraw(focused: Boolean) {
        view.background = roundedRect(
            fillColor = if (focused) FOCUS_BORDER_COLOR else Color.WHITE,
            radiusPx = 6f * density,
            strokeWidthPx = if (focused) (3f * density).toInt().coerceAtLeast(2) else 0,
            strokeColor = Color.BLACK
        )
    }
    redraw(false)
    view.setOnFocusChangeListener { _, hasFocus -> redraw(hasFocus) }
}

/**
 * Adds two on/off checkboxes for member photos, each followed by a hint, and saves changes
 * straight through MemberPhotos. The Wi-Fi box depends on the show box: while photos are off it is
 * disabled and drawn at half opacity.
 */
fun addMemberPhotoOptions(
    ctx: Context,
    box: LinearLayout,
    textSizeSp: Float,
    hintSizeSp: Float,
    checkedColor: Int
) {
    // Paddings and heights use effectiveDensity, so they shrink with the rest of the layout in
    // mini mode.
    val d = effectiveDensity(ctx)

    // The initial state is set before the listeners are attached, so loading the stored value does
    // not call onChange and write it back.
    fun addCheckboxRow(label: String, initialChecked: Boolean, onChange: (Boolean) -> Unit): CheckBox {
        return CheckBox(ctx).apply {
            id = View.generateViewId()
            isChecked = initialChecked
            textSize = textSizeSp
            setPadding((6f * d).toInt(), (4f * d).toInt(), (6f * d).toInt(), (4f * d).toInt())
            // Focusable only when nav focus is on, the same rule as applyNavFocusable.
            isFocusable = navFocusEnabled(ctx)
            isFocusableInTouchMode = navFocusEnabled(ctx)
            // Mini mode sets a minimum row height of 40 × d px.
            if (isMiniScreenMode(ctx)) minHeight = (40 * d).toInt()
            // The label shows the on/off state through its suffix, so it is redrawn on every check
            // change as well as on focus changes. A focused row switches to black text and ticks
            // on a checkedColor background.
            fun redraw(focused: Boolean) {
                text = label + if (isChecked) "  — NYALA" else "  — MATI"
                setTextColor(if (focused) Color.BLACK else if (isChecked) Tema.fg() else Tema.c("#B0B8C4"))
                buttonTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)),
                    if (focused) intArrayOf(Color.BLACK, Tema.c("#333333")) else intArrayOf(checkedColor, Tema.c("#D3D3D3"))
                )
                background = if (focused) roundedRect(checkedColor, 6 * d) else null
            }
            redraw(false)
            setOnFocusChangeListener { _, hasFocus -> redraw(hasFocus) }
            // Redraws with the current focus before calling onChange, so the label shows the new
            // state before the setting is saved.
            setOnCheckedChangeListener { _, checked -> redraw(hasFocus()); onChange(checked) }
        }
    }

    // Created before showBox because showBox's callback captures it.
    val wifiBox = addCheckboxRow("Unduh foto hanya lewat Wi-Fi", MemberPhotos.isWifiOnly(ctx)) { MemberPhotos.setWifiOnly(ctx, it) }
    val showBox = addCheckboxRow("Tampilkan foto", MemberPhotos.isEnabled(ctx)) {
        MemberPhotos.setEnabled(ctx, it)
        wifiBox.isEnabled = it
        wifiBox.alpha = if (it) 1f else 0.5f
    }
    // Copies the stored show setting once at build time; after that, showBox's callback keeps the
    // Wi-Fi box in step.
    wifiBox.isEnabled = showBox.isChecked
    wifiBox.alpha = if (showBox.isChecked) 1f else 0.5f
    // Views are added in display order: show box, its hint, Wi-Fi box, its hint.
    box.addView(showBox)

    box.addView(TextView(ctx).apply {
        text = "Foto profil anggota klub-radio.example di kotak caller-ID dan Last Heard. Risiko: pemakaian kuota internet naik ± 1-2% (sekitar 1-2 MB per bulan; sebagai pembanding, mendengarkan audio ± 15 MB per jam) dan RAM naik ± 2-3% (foto di memori dibatasi maks. 2 MB). Risiko menjadi tanggung jawab pemakai. Bawaan: mati."
        setTextColor(Tema.muted())
        textSize = hintSizeSp
    })
    box.addView(wifiBox)
    box.addView(TextView(ctx).apply {
        text = "Dicentang (bawaan): lewat SIM card / data seluler foto tidak ditampilkan dan tidak diunduh. Tidak dicentang: foto tampil di semua jaringan."
        setTextColor(Tema.muted())
        textSize = hintSizeSp
    })
}
