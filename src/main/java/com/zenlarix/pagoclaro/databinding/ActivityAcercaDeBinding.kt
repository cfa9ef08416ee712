/*
 * Inflates activity_acerca_de without a parent and looks up three views in its constructor, so a
 * layout that lacks any of these ids throws during inflate rather than on first use.
 */
package com.zenlarix.pagoclaro.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.zenlarix.pagoclaro.R

/** Enlace de vistas de activity_acerca_de.xml (el que generaría AGP con viewBinding). */
class ActivityAcercaDeBinding private constructor(val root: View) {
    val txtVersionApp: TextView = ViewCompat.requireViewById(root, R.id.txt_version_app)
    val btnGrupoWhatsapp: Button = ViewCompat.requireViewById(root, R.id.btn_grupo_whatsapp)
    val btnGrupoTelegram: Button = ViewCompat.requireViewById(root, R.id.btn_grupo_telegram)

    companion object {
        // This is the only way to build one, since the constructor is private; the caller passes
        // root to setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivityAcercaDeBinding(inflater.inflate(R.layout.activity_acerca_de, null, false))
    }
}
