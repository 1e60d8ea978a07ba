/*
 * Editor for the account's static talkgroups on the portal: one field per time slot, prefilled
 * from the loaded Statis, each holding at most s.max talkgroup numbers. Saving hands both lists back
 * as comma-separated text, which the caller posts through TgPortal.setStatis.
 */
package com.norritec.dvs.ui

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.norritec.dvs.data.TgPortal

/** Dialog ubah TG statis TS1 / TS2 (nomor TG dipisah koma). */
object StatisDialog {

    fun show(ctx: Context, s: TgPortal.Statis, onSave: (ts1: String, ts2: String) -> Unit) {
        val d = effectiveDensity(ctx)
        fun dp(v: Int) = (v * d).toInt()
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(8), dp(18), dp(4))
        }
        box.addView(TextView(ctx).apply {
            text = "Nomor TG dipisah koma, maksimal ${s.max} TG per slot. Kosongkan untuk menghapus."
            textSize = 12.5f; setTextColor(Tema.muted())
        })
        fun field(label: String, tgs: List<Int>): EditText {
            box.addView(TextView(ctx).apply {
                text = label; textSize = 13f; setTextColor(Tema.fg()); setPadding(0, dp(10), 0, 0)
            })
            return EditText(ctx).apply {
                setText(tgs.joinToString(", ")); hint = "mis. 91, 3100"; isSingleLine = true
                inputType = InputType.TYPE_CLASS_PHONE
                box.addView(this)
            }
        }
        val f1 = field("Time slot 1 (TS1)", s.ts1)
        val f2 = field("Time slot 2 (TS2)", s.ts2)

        // Returns null for an invalid entry: a part that is not a positive number, or more TGs than s.max.
        fun baca(e: EditText, slot: String): List<Int>? {
            val parts = e.text.toString().split(Regex("[,;\\s]+")).filter { it.isNotEmpty() }
            val tgs = parts.mapNotNull { it.toIntOrNull()?.takeIf { n -> n > 0 } }
            val salah = when {
                tgs.size < parts.size -> "$slot: isi hanya nomor TG."
                tgs.distinct().size > s.max -> "$slot: maksimal ${s.max} TG."
                else -> return tgs.distinct()
            }
            Toast.makeText(ctx, salah, Toast.LENGTH_SHORT).show()
            return null
        }

        val dlg = AlertDialog.Builder(ctx).setTitle("TG statis")
            .setView(box)
            .setPositiveButton("Simpan", null)
            .setNegativeButton("Batal", null)
            .create()
        // The Simpan listener is set again after show so that the dialog stays open when an entry
        // is wrong.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val ts1 = baca(f1, "TS1") ?: return@setOnClickListener
                val ts2 = baca(f2, "TS2") ?: return@setOnClickListener
                dlg.dismiss()
                onSave(ts1.joinToString(","), ts2.joinToString(","))
            }
        }
        dlg.show()
    }
}
